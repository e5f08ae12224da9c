/*
 * Exercises the account dialog, which SettingsMenuTask kind 20 opens, and covers sign-up, sign-in,
 * sync, backup, restore, export and publishing against one SyncServer that serves HTTPS on a free
 * port for the whole class. The helpers create accounts straight through ApiClient. signedIn
 * writes server and token into the activity's preferences so a phone counts as signed in without
 * the form. The dialog's view tree is walked to find fields and labels, and the tests then wait
 * for toasts. Every test shares the server and the counter n, so each one takes a fresh email from
 * mail() to keep the accounts apart.
 */
package app.chundu.yug;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import api.ApiClient;
import app.feed.ApiCallable;
import app.feed.ApiResponse;
import app.feed.JsBridge;
import app.feed.SettingsMenuTask;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import stubs.StubServer;
import stubs.SyncServer;

/**
 * Settings → "Account, Sync & Backup" and publishing, against the sync server stand-in. The
 * stand-in starts before the first test, with the JDK's TLS, so the app uses it too (no Conscrypt).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AccountTest {
    /**
     * Used for every account the tests create; the wrong-password test prefixes it to get a
     * password that fails.
     */
    static final String PW = "secret-pass";
    static SyncServer srv;
    static String url;
    /**
     * Shared by all tests and only ever increased, so each address is new on the shared server.
     */
    static int n;

    @BeforeClass public static void up() throws Exception {
        // Port 0 lets the system choose a free port, so url can only be built after start from
        // srv.port().
        srv = SyncServer.start(0);
        url = "https://127.0.0.1:" + srv.port();
    }

    @AfterClass public static void down() {
        srv.stop();
    }

    static String mail() {
        return "u" + (n++) + "@x.io";
    }

    /** A second device (or the phone before it stores the token) signed in to mail. */
    static ApiClient device(String mail, boolean create) {
        // An empty token starts the client signed out. The assert's message is the server's reply
        // body, so a failed sign-up or login shows the reason.
        ApiClient c = new ApiClient(url, "");
        assertTrue(c.authenticate(create ? "/api/signup" : "/api/login", mail, PW).body, c.isSignedIn());
        return c;
    }

    static void signedIn(MainActivity app, String mail) {
        // These are the keys BackupManager.apiClient reads. The token comes from a fresh login on
        // another client, and the phone then uses it as its own.
        app.prefs.edit().putString("server", url).putString("syncEmail", mail)
                .putString("syncToken", (String) device(mail, false).token).apply();
    }

    static JSONObject data(ApiClient c) {
        return c.request("GET", "/api/sync", null).json.optJSONObject("data");
    }

    static String urls(JSONArray a) {
        StringBuilder s = new StringBuilder();
        // An entry prints its "url" when it has one, else its "id", so one helper covers
        // bookmarks, history, apps and deletions; [{url:'a'},{id:'x'}] gives "a x".
        for (int i = 0; i < a.length(); i++) s.append(a.optJSONObject(i).optString(a.optJSONObject(i).has("url") ? "url" : "id")).append(' ');
        return s.toString().trim();
    }

    /** The stand-in's own HttpServer, to put a handler in front of /api/sync. */
    static HttpServer inner() throws Exception {
        // Reflection reads StubServer's private "server" field from srv. A test can then add a
        // context for /api/sync, pass exchanges on with srv.handle and remove the context
        // afterwards.
        Field f = StubServer.class.getDeclaredField("server");
        f.setAccessible(true);
        return (HttpServer) f.get(srv);
    }

    static AlertDialog account(MainActivity app) {
        new SettingsMenuTask(app, 20).run();
        return Ui.dialog();
    }

    static ArrayList<View> views(View v, ArrayList<View> out) {
        out.add(v);
        // Pre-order walk: a group is listed before its children, and children keep their layout
        // order, so callers can rely on the on-screen order.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    static ArrayList<View> views(AlertDialog d) {
        return views(d.getWindow().getDecorView(), new ArrayList<>());
    }

    /** The first text in d that starts with start, or null. */
    static TextView text(AlertDialog d, String start) {
        // The match is on the start of the text, so labels that carry more, such as "Signed in as
        // …", are found by their prefix.
        for (View v : views(d)) if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(start)) return (TextView) v;
        return null;
    }

    static void tap(AlertDialog d, String label) {
        // performClick returns true only when a click listener ran, so this also checks that the
        // label is wired to an action.
        assertTrue(text(d, label).performClick());
    }

    /** Fills the form (null keeps a field) and taps button. */
    static void form(AlertDialog d, String server, String mail, String pw, String button) {
        String[] in = {server, mail, pw};
        int i = 0;
        // EditTexts are filled as server, mail and password in view order. i advances for every
        // field, even one given null, so a null keeps its slot and that field's current text.
        for (View v : views(d)) if (v instanceof EditText && in[i++] != null) ((EditText) v).setText(in[i - 1]);
        tap(d, button);
    }

    static void toast(String text) {
        Ui.waitFor(() -> text.equals(Ui.toast()));
    }

    /**
     * An http URL has to be refused on the phone: hits counts requests that reach the local
     * HttpServer and must stay 0, the dialog stays open and no server is stored.
     */
    @Test public void plainHttpServerIsRefusedBeforeAnythingIsSent() throws Exception {
        MainActivity app = Ui.start();
        int[] hits = {0};
        HttpServer h = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        h.createContext("/", ex -> { hits[0]++; ex.close(); });
        h.start();
        try {
            AlertDialog d = account(app);
            form(d, "http://127.0.0.1:" + h.getAddress().getPort(), mail(), PW, "Create account");
            Ui.waitFor(() -> true);
            assertEquals("Enter a server URL starting with https://", Ui.toast());
            assertTrue(d.isShowing());
            assertEquals(0, hits[0]);
            assertEquals("", app.prefs.getString("server", ""));
        } finally {
            h.stop(0);
        }
    }

    @Test public void createAccountAndSignInKeepTheTokenAndSync() throws Exception {
        MainActivity app = Ui.start();
        // This bookmark exists before the account does, so finding it on the server afterwards
        // shows that creating an account also syncs up.
        app.saveJsonArray("bookmarks", new JSONArray("[{\"url\":\"https://phone/\",\"title\":\"P\"}]"));
        String m = mail();
        // The URL is given with a trailing slash, and the check on the stored server expects it
        // without one.
        form(account(app), url + "/", m, PW, "Create account");
        toast("Synced.");
        String tok = app.prefs.getString("syncToken", "");
        assertEquals("https://phone/", urls(data(new ApiClient(url, tok)).getJSONArray("bookmarks")));
        assertEquals(url, app.prefs.getString("server", ""));
        String status = text(account(app), "Signed in as").getText().toString();
        assertTrue(status, status.contains(m) && !status.contains("Last sync: never"));

        // Signing in on a fresh start keeps a new token; server and email stay filled in.
        app.prefs.edit().remove("syncToken").remove("lastSync").apply();
        form(account(app), null, null, PW, "Sign in");
        toast("Synced.");
        // The default is tok itself, so a missing key would fail here just as an unchanged token
        // would.
        assertNotEquals(tok, app.prefs.getString("syncToken", tok));
        assertTrue(app.prefs.getLong("lastSync", 0) > 0);
    }

    @Test public void wrongPasswordShowsTheServersMessage() {
        MainActivity app = Ui.start();
        String m = mail();
        device(m, true);
        form(account(app), url, m, "not-" + PW, "Sign in");
        toast("Wrong email or password.");
        assertFalse(app.prefs.contains("syncToken"));
    }

    /**
     * The server holds the other device's data and the phone holds overlapping data. The results
     * below check which side wins for each part and that one 409 is retried.
     */
    @Test public void syncNowMergesBothSidesRetryingOnceOn409() throws Exception {
        MainActivity app = Ui.start();
        String m = mail();
        ApiClient other = device(m, true);
        // org.json's parser accepts unquoted keys and single quotes, which keeps these documents
        // short.
        JSONObject theirs = new JSONObject("{bookmarks:[{url:'https://srv/'},{url:'https://phone/',title:'old'}],"
                + "history:[{url:'https://a/',t:1},{url:'https://c/',t:3}],apps:[{id:'srvapp',name:'Srv',t:5,html:'<p>srv</p>'}],"
                + "deletedApps:[{id:'gone',t:50}],settings:{engine:'srv',brainUrl:'https://b/',allowedSites:['news.example.org']}}");
        assertTrue(other.request("PUT", "/api/sync", new JSONObject().put("rev", 0).put("data", theirs)).isSuccess());
        app.saveJsonArray("bookmarks", new JSONArray("[{\"url\":\"https://phone/\",\"title\":\"new\"}]"));
        app.saveJsonArray("history", new JSONArray("[{url:'https://b/',t:2},{url:'https://d/',t:4}]"));
        app.appRunner.saveAppHtml("gone", "<p>x</p>");
        // The phone has app "gone" at t 40 with its HTML file, while the server's deletedApps
        // lists it at t 50, so the merge has to drop it.
        app.prefs.edit().putString("apps", "[{\"id\":\"gone\",\"name\":\"G\",\"t\":40}]").putString("engine", "phone").apply();
        signedIn(app, m);

        // The other device writes between the phone's GET and PUT, so the phone's first PUT gets 409.
        HttpServer hs = inner();
        int[] puts = {0};
        hs.createContext("/api/sync", ex -> {
            // Only the first PUT triggers the race. The other device's own PUT re-enters this
            // handler, but by then puts is already 1 and it goes straight on.
            if (ex.getRequestMethod().equals("PUT") && puts[0]++ == 0) {
                try {
                    // Writing with the current rev lets the other device's PUT succeed and move
                    // rev on, so the phone's PUT, handled next by srv.handle, is refused with 409.
                    long rev = other.request("GET", "/api/sync", null).json.getLong("rev");
                    theirs.getJSONArray("bookmarks").put(new JSONObject().put("url", "https://race/"));
                    other.request("PUT", "/api/sync", new JSONObject().put("rev", rev).put("data", theirs));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            srv.handle(ex);
        });
        try {
            tap(account(app), "Sync now");
            toast("Synced.");
        } finally {
            // The override is removed so later tests reach the server's own /api/sync handler.
            hs.removeContext("/api/sync");
        }
        // The count covers the phone's refused PUT, the other device's PUT from inside the handler
        // and the phone's retry.
        assertEquals(3, puts[0]);
        JSONArray bm = app.readJsonArray("bookmarks");
        assertEquals("https://phone/ https://srv/ https://race/", urls(bm));
        assertEquals("new", bm.getJSONObject(0).getString("title"));
        // Both sides' history interleaves by t: a 1, b 2, c 3, d 4.
        assertEquals("https://a/ https://b/ https://c/ https://d/", urls(app.readJsonArray("history")));
        assertEquals("[news.example.org]", app.allowedSites.toString());
        assertEquals("[\"news.example.org\"]", data(other).getJSONObject("settings").getJSONArray("allowedSites").toString());
        assertEquals("srvapp", urls(app.appRunner.loadApps()));
        assertEquals("<p>srv</p>", app.appRunner.readAppHtml("srvapp"));
        // An empty string means no file: restoreData deletes the HTML of any id in deletedApps
        // that the merged apps do not keep.
        assertEquals("", app.appRunner.readAppHtml("gone"));
        assertEquals("gone", urls(app.readJsonArray("deletedApps")));
        // Phone settings win, so engine stays "phone"; the phone had no brainUrl, so the server's
        // value is taken.
        assertEquals("phone", app.prefs.getString("engine", ""));
        assertEquals("https://b/", app.prefs.getString("brainUrl", ""));
        assertTrue(app.prefs.getLong("lastSync", 0) > 0);
        assertEquals(urls(bm), urls(data(other).getJSONArray("bookmarks")));
    }

    /**
     * "Back up now" uploads the phone's data. A separate login then reads the account's backup
     * list and the single backup's contents.
     */
    @Test public void backUpNowStoresThePhonesData() throws Exception {
        MainActivity app = Ui.start();
        String m = mail();
        device(m, true);
        signedIn(app, m);
        app.saveJsonArray("bookmarks", new JSONArray("[{\"url\":\"https://kept/\"}]"));
        tap(account(app), "Back up now");
        toast("Backup saved on your server (latest 3 are kept).");
        ApiClient c = device(m, false);
        JSONArray list = c.request("GET", "/api/backup", null).json.getJSONArray("backups");
        assertEquals(1, list.length());
        JSONObject d = c.request("GET", "/api/backup/" + list.getJSONObject(0).getString("id"), null).json.getJSONObject("data");
        assertEquals("https://kept/", urls(d.getJSONArray("bookmarks")));
    }

    /**
     * A restore passes through two dialogs, first a choice of backup and then a confirmation, and
     * the phone's data may only change after the positive button.
     */
    @Test public void restoreListsConfirmsAndReplacesTheData() throws Exception {
        MainActivity app = Ui.start();
        String m = mail();
        ApiClient c = device(m, true);
        c.request("POST", "/api/backup", new JSONObject("{data:{bookmarks:[{url:'https://old/'}],settings:{engine:'bk'}}}"));
        signedIn(app, m);
        app.saveJsonArray("bookmarks", new JSONArray("[{\"url\":\"https://now/\"}]"));
        AlertDialog acc = account(app);
        tap(acc, "Restore from a backup…");
        Ui.waitFor(() -> Ui.dialog() != acc);
        assertEquals("Restore which backup?", shadowOf(Ui.dialog()).getTitle());
        // Items end with their size in KB; a backup this small shows 0.
        assertTrue(shadowOf(Ui.dialog()).getItems()[0].toString().endsWith(" · 0 KB"));
        shadowOf(Ui.dialog()).clickOnItem(0);
        assertEquals("Replace this phone's data?", shadowOf(Ui.dialog()).getTitle());
        assertEquals("https://now/", urls(app.readJsonArray("bookmarks")));
        Ui.press(AlertDialog.BUTTON_POSITIVE);
        toast("Restored.");
        assertEquals("https://old/", urls(app.readJsonArray("bookmarks")));
        // engine is one of the settings a backup carries, so the backup's "bk" replaces the
        // phone's value.
        assertEquals("bk", app.prefs.getString("engine", ""));
    }

    @Test public void signOutDropsTheTokenWhenTheServerIsDown() throws Exception {
        MainActivity app = Ui.start();
        int port;
        // The socket closes at the end of the try, so nothing listens on port and the sign-out
        // call to the server fails.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        app.prefs.edit().putString("server", "https://127.0.0.1:" + port).putString("syncToken", "t0k").apply();
        tap(account(app), "Sign out");
        assertEquals("Signed out.", Ui.toast());
        // The token goes even though the server could not be reached, and the dialog then shows
        // the signed-out form.
        assertFalse(app.prefs.contains("syncToken"));
        AlertDialog d = account(app);
        assertNotNull(text(d, "Create account"));
        assertNull(text(d, "Sync now"));
    }

    @Test public void exportSharesABackupFileThroughTheFileProvider() throws Exception {
        MainActivity app = Ui.start();
        app.saveJsonArray("bookmarks", new JSONArray("[{\"url\":\"https://exp/\"}]"));
        tap(account(app), "Export backup file (offline)");
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The backup is shared as a content URI under the provider's share path, with read
        // permission granted to the receiving app.
        assertEquals("content://app.chundu.yug.files/share/yug-backup.json", uri.toString());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        String json = Files.readString(new File(app.getCacheDir(), "share/yug-backup.json").toPath());
        assertEquals("https://exp/", urls(new JSONObject(json).getJSONArray("bookmarks")));
    }

    @Test public void publishAppHandsItsAddressToThePage() throws Exception {
        MainActivity app = Ui.start();
        String m = mail();
        device(m, true);
        signedIn(app, m);
        app.appRunner.saveAppHtml("hello", "<h1>Hi</h1>");
        app.prefs.edit().putString("apps", "[{\"id\":\"hello\",\"name\":\"Hello App\"}]").apply();
        app.appRunner.showAppDialog("apps");
        WebView wv = (WebView) app.appRunner.webView;
        ((JsBridge) shadowOf(wv).getJavascriptInterface("Android")).publishApp("hello", 7);
        Ui.waitFor(() -> String.valueOf(shadowOf(wv).getLastEvaluatedJavascript()).startsWith("yugCb(7,"));
        String js = shadowOf(wv).getLastEvaluatedJavascript();
        // Cutting the six characters "yugCb(" and the closing parenthesis leaves the argument
        // list; inside brackets it parses as [7, ok, address].
        JSONArray a = new JSONArray("[" + js.substring(6, js.length() - 1) + "]");
        assertTrue(js, a.getBoolean(1));
        // The address sits under /p/ and begins with "hello-app-", derived from the name "Hello
        // App".
        assertTrue(a.getString(2), a.getString(2).startsWith(url + "/p/hello-app-"));
        assertEquals("<h1>Hi</h1>", new String(new URL(a.getString(2)).openStream().readAllBytes(), "UTF-8"));
    }

    @Test public void mergeRules() throws Exception {
        JSONArray local = new JSONArray("[{url:'a',n:1},{url:'b'},{url:'b',n:3}]"), remote = new JSONArray("[{url:'a',n:2},{url:'c'}]");
        // Local entries come first; for a repeated key the first copy wins, so local a (n 1) and
        // the first b stay, later b and remote a go, and new remote c is appended. A limit of 2
        // keeps "a b", and a null local side gives the remote list alone.
        assertEquals("[{\"url\":\"a\",\"n\":1},{\"url\":\"b\"},{\"url\":\"c\"}]", ApiClient.mergeArrays(local, remote, "url", 9).toString());
        assertEquals("a b", urls(ApiClient.mergeArrays(local, remote, "url", 2)));
        assertEquals("a c", urls(ApiClient.mergeArrays(null, remote, "url", 9)));

        // Through the stand-in: a deletion as new as the app or newer drops it; phone settings win.
        ApiClient c = device(mail(), true);
        // History comes out by time, and past 500 loses its oldest entries.
        JSONObject put = new JSONObject("{rev:0,data:{apps:[{id:'s',t:1}],deletedApps:[{id:'x',t:100},{id:'y',t:100},{id:'s',t:0}],"
                + "settings:{engine:'srv',feedOn:'f'}}}");
        // This fills the server's history with 500 entries, u0 to u499, at t 10 to 509.
        for (int i = 0; i < 500; i++) put.getJSONObject("data").append("history", new JSONObject().put("url", "u" + i).put("t", 10 + i));
        c.request("PUT", "/api/sync", put);
        JSONObject[] slot = new JSONObject[1];
        // Phone apps x at t 100 and y at t 101 meet deletions x 100, y 100 and s 0. x goes because
        // its deletion is as new; y and server app s (t 1) stay, phone's first.
        ApiResponse r = (ApiResponse) new ApiCallable(slot, c, new JSONObject("{apps:[{id:'x',t:100},{id:'y',t:101}],settings:{engine:'me'},"
                + "history:[{url:'new',t:900},{url:'old',t:1}]}")).call();
        assertTrue(r.isSuccess());
        JSONArray h = slot[0].getJSONArray("history");
        // 502 entries sorted by t are cut to 500 from the oldest end, so old (t 1) and u0 (t 10)
        // are dropped, u1 comes first and new (t 900) last.
        assertEquals("500 u1 new", h.length() + " " + h.getJSONObject(0).get("url") + " " + h.getJSONObject(499).get("url"));
        assertEquals("y s", urls(slot[0].getJSONArray("apps")));
        // The phone's engine replaces "srv", while feedOn, absent on the phone, keeps the server's
        // value.
        assertEquals("{\"engine\":\"me\",\"feedOn\":\"f\"}", slot[0].getJSONObject("settings").toString());
        // What ApiCallable leaves in slot[0] is exactly what the server stored.
        assertEquals(slot[0].toString(), data(c).toString());

        // No server data yet: the phone's data goes up unchanged. Signed out: the sync fails with the server's message.
        ApiClient d = device(mail(), true);
        JSONObject mine = new JSONObject("{bookmarks:[{url:'m'}]}");
        new ApiCallable(slot, d, mine).call();
        // With no server data the very same object is uploaded and handed back, with no merge.
        assertSame(mine, slot[0]);
        d.token = "";
        assertEquals("Sign in again.", ((ApiResponse) new ApiCallable(slot, d, mine).call()).body);
        // The failed call leaves slot[0] null, which tells the callback not to apply anything.
        assertNull(slot[0]);

        // A second 409 ends the sync with the conflict message.
        inner().createContext("/api/sync", ex -> {
            if (!ex.getRequestMethod().equals("PUT")) srv.handle(ex);
            else {
                ex.getRequestBody().readAllBytes();
                ex.sendResponseHeaders(409, -1);
                ex.close();
            }
        });
        try {
            assertEquals("Sync conflict, please try again.", ((ApiResponse) new ApiCallable(slot, c, mine).call()).body);
        } finally {
            inner().removeContext("/api/sync");
        }
    }
}
