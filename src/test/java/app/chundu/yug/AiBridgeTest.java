/*
 * Drives the AI dialog's bridge under Robolectric. Before each test, open() opens the dialog
 * through the settings menu. Each test then calls JsBridge methods the way the page would and
 * checks the script the bridge evaluates back into the dialog's web view. Late answers arrive as
 * yugCb(id, ok, text) calls, which cb() waits for and unpacks, while yc() builds the exact call
 * expected for answers given at once. Page tools are answered by handing a value to a tab's script
 * callback, form scripts run in Rhino against a small fake DOM, and relays are checked against
 * local HTTPS servers.
 */
package app.chundu.yug;

import static org.junit.Assert.*;
import static java.nio.charset.StandardCharsets.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.*;
import android.content.pm.*;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.*;

import app.feed.*;

import com.sun.net.httpserver.*;

import java.io.*;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.*;

import javax.net.ssl.*;

import org.json.*;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;

import stubs.BrainServer;

/** The AI dialog: its page, mini apps, page and browser tools, the AI server relay, web tools. */
@RunWith(RobolectricTestRunner.class)
public class AiBridgeTest {
    /**
     * Only this https address on this host is served by the dialog's client; the same path over
     * http or on another host gets no response.
     */
    static final String AI = "https://appassets.androidplatform.net/assets/ai/index.html";
    MainActivity a;
    WebView dw;
    JsBridge b;
    /**
     * Every request URI the server from web() receives is added here. The list is synchronized
     * because the server's handler thread writes to it while the test thread reads it.
     */
    final List<String> asked = Collections.synchronizedList(new ArrayList<>());

    /** Opens the AI dialog as the menu's "Yug AI chat" row does; b is the bridge its page sees. */
    @Before
    public void open() {
        a = Ui.start();
        // Running menu row 13 opens the dialog, which also sets appRunner's web view and dialog,
        // so both fields below are read only after this call.
        new SettingsMenuTask(a, 13).run();
        dw = (WebView) a.appRunner.webView;
        // The bridge is the object registered on the dialog's web view under the name the page
        // calls, "Android".
        b = (JsBridge) shadowOf(dw).getJavascriptInterface("Android");
    }

    /**
     * A main-frame GET with a gesture and no headers; the clients under test read only the address
     * from it.
     */
    static WebResourceRequest req(String u) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(u); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /**
     * The exact script the bridge evaluates to answer callback id. For example, yc(5, false, "x")
     * gives yugCb(5,false,"x"), with quote() escaping the text as a JSON string.
     */
    static String yc(long id, boolean ok, String s) { return "yugCb(" + id + "," + ok + "," + JSONObject.quote(s) + ")"; }

    /**
     * Only the last evaluated script is kept, so each check has to come before the next call that
     * runs a script in the same view.
     */
    String js(WebView v) { return shadowOf(v).getLastEvaluatedJavascript(); }

    /** Waits for the page's callback id and returns what it was given. */
    String cb(long id, boolean ok) throws Exception {
        // The prefix fixes both the id and the ok flag; the wait matches on the id alone, so a
        // wrong flag fails the assertion below with the actual script as its message.
        String p = "yugCb(" + id + "," + ok + ",";
        Ui.waitFor(() -> js(dw).startsWith("yugCb(" + id + ","));
        assertTrue(js(dw), js(dw).startsWith(p));
        // Drops the prefix and the closing parenthesis and parses what is left as a JSON string,
        // so yugCb(21,true,"a\nb") yields a, a newline, then b.
        return (String) new JSONTokener(js(dw).substring(p.length(), js(dw).length() - 1)).nextValue();
    }

    /** The current tab's script result handed back, as the page would. */
    void tabAnswers(String value) { shadowOf(a.currentTab.webView).getLastEvaluatedJavascriptCallback().onReceiveValue(value); }

    static WebView viewer() {
        Dialog d = ShadowDialog.getLatestDialog();
        // The viewer is the second child of the first view inside the dialog's content, so this
        // depends on that layout order.
        return (WebView) ((ViewGroup) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
    }

    @Test
    public void dialogServesItsPageAndBlocksOtherAddresses() throws Exception {
        assertEquals(AI, shadowOf(dw).getLastLoadedUrl());
        assertTrue(((Dialog) a.appRunner.dialog).isShowing());
        // Each entry carries a menu row number and a section name, so "13chat" runs row 13 and
        // expects yugShow("chat").
        for (String m : "2apps 1page 3code 21model 13chat".split(" ")) {
            new SettingsMenuTask(a, Integer.parseInt(m.replaceAll("\\D", ""))).run();
            assertEquals("window.yugShow&&yugShow(\"" + m.replaceAll("\\d", "") + "\")", js(dw));
        }
        // Switching sections reuses the same dialog web view rather than opening a new one.
        assertSame(dw, a.appRunner.webView);
        WebViewClient c = shadowOf(dw).getWebViewClient();
        WebResourceResponse r = c.shouldInterceptRequest(dw, req(AI));
        assertEquals("text/html", r.getMimeType());
        // The served page must define the global hooks the bridge calls back into and must call
        // the bridge's relay and submit methods.
        String page = new String(r.getData().readAllBytes(), UTF_8);
        for (String f : new String[]{"window.yugShow=", "window.yugCb=", "window.yugDone=", "window.yugChunk=", "A.brainCall(", "A.formSubmit("})
            assertTrue(f, page.contains(f));
        assertNull(c.shouldInterceptRequest(dw, req("https://example.org/assets/ai/index.html")));
        assertNull(c.shouldInterceptRequest(dw, req("http://appassets.androidplatform.net/assets/ai/index.html")));
        // A missing file under the AI folder still gets a response, but one with no data, so the
        // page's load fails instead of reaching the network.
        assertNull(c.shouldInterceptRequest(dw, req(AI.replace("index.html", "none.js"))).getData());
        // A false answer lets the dialog load the address itself, while true keeps it out of the
        // dialog, even for a bundled example page.
        assertFalse(c.shouldOverrideUrlLoading(dw, req(AI + "#x")));
        assertTrue(c.shouldOverrideUrlLoading(dw, req("https://example.org/")));
        assertTrue(c.shouldOverrideUrlLoading(dw, req("https://appassets.androidplatform.net/assets/examples/todo.html")));
        // When loading finishes, the chat section is shown; this call uses single quotes, unlike
        // the menu's calls.
        c.onPageFinished(dw, AI);
        assertEquals("window.yugShow&&yugShow('chat')", js(dw));
        b.close();
        assertFalse(((Dialog) a.appRunner.dialog).isShowing());
    }

    @Test
    public void builtInAppsAreSeededAndADeletedOneStaysDeleted() throws Exception {
        JSONArray apps = new JSONArray(b.listApps());
        // The three built-in apps are seeded in this order on first listing.
        assertEquals("[\"calculator\",\"todo\",\"notes\"]", ids(apps));
        // A seeded app's HTML is exactly the bundled example file.
        assertEquals(new String(a.getAssets().open("examples/todo.html").readAllBytes(), UTF_8), b.getApp("todo"));
        b.deleteApp("todo");
        assertEquals("[\"calculator\",\"notes\"]", ids(new JSONArray(b.listApps())));
        b.deleteApp("calculator");
        b.deleteApp("notes");
        // An emptied shelf is seeded again, but without the apps the user deleted.
        assertEquals("[]", b.listApps());
    }

    /**
     * Reduces a listing to its ids in order, so listings can be compared as one string.
     */
    static String ids(JSONArray apps) {
        JSONArray o = new JSONArray();
        for (int i = 0; i < apps.length(); i++) o.put(apps.optJSONObject(i).optString("id"));
        return o.toString();
    }

    @Test
    public void savedAppRunsInViewerWhoseWebLinksOpenTabs() throws Exception {
        b.saveApp("my-app", "Mine", "<h1>Hi</h1>");
        // Saving again under the same id with empty HTML renames the app but keeps the HTML saved
        // before.
        b.saveApp("my-app", "Mine 2", "");
        assertTrue(b.listApps().contains("{\"id\":\"my-app\",\"name\":\"Mine 2\""));
        assertEquals("<h1>Hi</h1>", b.getApp("my-app"));
        b.runApp("my-app");
        WebView v = viewer();
        // Each app runs under its own base address built from its id, under the .invalid domain.
        assertEquals("https://my-app.apps.yug.invalid/", shadowOf(v).getLastLoadDataWithBaseURL().baseUrl);
        assertEquals("<h1>Hi</h1>", shadowOf(v).getLastLoadDataWithBaseURL().data);
        Dialog d = ShadowDialog.getLatestDialog();
        // A mailto link is refused, and the viewer stays open.
        assertTrue(shadowOf(v).getWebViewClient().shouldOverrideUrlLoading(v, req("mailto:x@example.org")));
        assertTrue(d.isShowing());
        // An https link closes the viewer and opens in a new tab, which makes two tabs.
        assertTrue(shadowOf(v).getWebViewClient().shouldOverrideUrlLoading(v, req("https://example.org/more")));
        assertFalse(d.isShowing());
        assertEquals(2, a.tabs.size());
        assertEquals("https://example.org/more", shadowOf(a.currentTab.webView).getLastLoadedUrl());
    }

    void fox() { b.saveApp("fox", "Fox", "<p>fox</p>"); }

    @Test
    public void deleteRemovesFileEntryAndDisablesShortcut() throws Exception {
        fox();
        b.pinApp("fox");
        b.deleteApp("fox");
        assertFalse(new File(a.getFilesDir(), "apps/fox.html").exists());
        assertFalse(b.listApps().contains("\"fox\""));
        // Deletion is recorded in the deletedApps preference as a JSON array of entries holding
        // the id, which keeps the app from being seeded again.
        assertEquals("fox", new JSONArray(a.prefs.getString("deletedApps", "")).getJSONObject(0).getString("id"));
        ShortcutManager sm = a.getSystemService(ShortcutManager.class);
        ShortcutInfo s = sm.getPinnedShortcuts().get(0);
        // The pinned shortcut is disabled, so asking to pin it again throws.
        assertThrows(IllegalArgumentException.class, () -> sm.requestPinShortcut(s, null));
        b.runApp("fox");
        assertEquals("This app no longer exists.", Ui.toast());
    }

    @Test
    public void pinnedShortcutOpensTheAppInMainActivity() throws Exception {
        fox();
        b.pinApp("fox");
        ShortcutInfo s = a.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0);
        // Shortcut ids are "app-" followed by the app id, and the label is the app's name.
        assertEquals("app-fox", s.getId());
        assertEquals("Fox", s.getShortLabel().toString());
        // Starting a fresh activity with the shortcut's intent runs the app straight into a
        // viewer.
        Robolectric.buildActivity(MainActivity.class, s.getIntent()).setup();
        assertEquals("<p>fox</p>", shadowOf(viewer()).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void shareSendsTheAppAndCopyFillsTheClipboard() throws Exception {
        fox();
        b.shareApp("fox");
        // Sharing starts a chooser; the send intent itself travels as the chooser's EXTRA_INTENT.
        Intent sent = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("<p>fox</p>", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Fox", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        b.copy("an answer");
        assertEquals("an answer", a.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied.", Ui.toast());
    }

    @Test
    public void pageToolsRunInTheCurrentTab() throws Exception {
        // The home screen is no page: nothing is read from its about:blank.
        b.pageText(0);
        // With no page open, callback 0 fails at once and nothing is evaluated in the tab.
        assertEquals(yc(0, false, "No page is open."), js(dw));
        b.formFill("{}", 0);
        assertNull(js(a.currentTab.webView));
        a.openUrl("https://x.org/", false);
        b.pageText(1);
        // The text is read by a script run in the current tab; its JSON-quoted result, given back
        // below, reaches the page unquoted.
        assertTrue(js(a.currentTab.webView).contains("document.body.innerText"));
        tabAnswers(JSONObject.quote("T\nhttps://x.org/\n\nBody"));
        assertEquals(yc(1, true, "T\nhttps://x.org/\n\nBody"), js(dw));

        // The tab's scripts run on a form's fields, and the list goes through the page's own fields().
        Context cx = Context.enter();
        // Level -1 runs Rhino in interpreted mode.
        cx.setOptimizationLevel(-1);
        Scriptable s = cx.initStandardObjects();
        String html = new String(a.getAssets().open("ai/index.html").readAllBytes(), UTF_8);
        // The fake DOM has six fields: a text field, two checkboxes, a pair of radios named ship
        // and a password. $() keeps one object per id, and the page's own code from fields() up to
        // apps() is evaluated against it.
        cx.evaluateString(s, "function Event(){}var el=[{name:'q',type:'text',value:'cats'},{name:'ok',type:'checkbox',value:'on',checked:true},"
                + "{name:'news',type:'checkbox',value:'on',checked:false},{name:'ship',type:'radio',value:'std',checked:true},"
                + "{name:'ship',type:'radio',value:'express',checked:false},{name:'pw',type:'password',value:'pw1'}],box={};"
                + "el.forEach(function(x){x.dispatchEvent=Event});function $(i){return box[i]=box[i]||{}}function J(t){return JSON.parse(t)}"
                + "function text(t){return t}var document={querySelectorAll:function(){return el},"
                + "getElementsByName:function(n){return el.filter(function(x){return x.name==n})}};"
                + html.substring(html.indexOf("function fields("), html.indexOf("function apps(")), "page", 1, null);
        b.formFields(2);
        // The tab script is run in the same fake DOM, and its listing is handed back as the tab's
        // answer.
        String listed = (String) cx.evaluateString(s, js(a.currentTab.webView), "tab", 1, null);
        tabAnswers(JSONObject.quote(listed));
        assertEquals(yc(2, true, listed), js(dw));
        // fields(true, listing) writes the form JSON into $('form').value. Here the password is
        // left out, an unchecked checkbox gives "", and the radio group gives its checked value.
        cx.evaluateString(s, "fields(true," + JSONObject.quote(listed) + ")", "page", 1, null);
        String form = (String) cx.evaluateString(s, "$('form').value", "page", 1, null);
        assertEquals("{\"q\":\"cats\",\"ok\":true,\"news\":\"\",\"ship\":\"std\"}", new JSONObject(form).toString());
        // Reads each field's current state, checked flags for checkboxes and radios and values
        // otherwise, as one comma list.
        String state = "el.map(function(x){return x.type=='checkbox'||x.type=='radio'?x.checked:x.value}).join()";
        b.formFill(form, 3);
        // Filling the same values returns 5 and leaves every field as it was.
        assertEquals("5", Context.toString(cx.evaluateString(s, js(a.currentTab.webView), "tab", 1, null)));
        assertEquals("cats,true,false,true,false,pw1", cx.evaluateString(s, state, "page", 1, null));
        tabAnswers("5");
        assertEquals(yc(3, true, "5"), js(dw));
        // Naming only ship changes just the radios, moving the check from std to express; the
        // other fields keep their state.
        b.formFill("{\"ship\":\"express\"}", 3);
        cx.evaluateString(s, js(a.currentTab.webView), "tab", 1, null);
        assertEquals("cats,true,false,false,true,pw1", cx.evaluateString(s, state, "page", 1, null));
        // Pairs with Context.enter() on this thread.
        Context.exit();
        b.formSubmit(4);
        assertTrue(js(a.currentTab.webView).contains("requestSubmit"));
        tabAnswers("\"Submitted.\"");
        assertEquals(yc(4, true, "Submitted."), js(dw));
        // Text that is not a JSON object fails at once, before any tab script runs.
        b.formFill("not json", 5);
        assertEquals(yc(5, false, "The fields must be a JSON object."), js(dw));
    }

    @Test
    public void tabsListOpenSwitchAndText() throws Exception {
        // tabOpen and tabSwitch return "" on success and an error message otherwise; the new tab
        // becomes the active one.
        assertEquals("", b.tabOpen("https://example.org/"));
        JSONArray t = new JSONArray(b.tabsList());
        assertEquals(2, t.length());
        assertTrue(t.getJSONObject(1).getBoolean("active"));
        assertEquals("https://example.org/", t.getJSONObject(1).getString("url"));
        assertEquals("", b.tabSwitch(0));
        assertSame(a.tabs.get(0), a.currentTab);
        b.tabText(1, 6);
        // Text is read from the tab at index 1 even though tab 0 is current, so the answer comes
        // from that tab's own callback.
        shadowOf(a.tabs.get(1).webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"Example\"");
        assertEquals(yc(6, true, "Example"), js(dw));
        assertEquals("Only http(s) addresses can be opened.", b.tabOpen("ftp://example.org/"));
        assertEquals("No such tab.", b.tabSwitch(2));
        // Index 5 does not exist, so callback 7 fails at once.
        b.tabText(5, 7);
        assertEquals(yc(7, false, "No such tab."), js(dw));
    }

    @Test
    public void historyAndBookmarks() throws Exception {
        WebView w = a.currentTab.webView;
        // History is recorded from each finished page load in a tab.
        for (String u : new String[]{"https://a.org/", "https://b.org/"}) shadowOf(w).getWebViewClient().onPageFinished(w, u);
        JSONArray h = new JSONArray(b.historyList(10));
        // The newest entry is listed first, and the argument caps the count, so a limit of 1 gives
        // one entry.
        assertEquals("https://b.org/", h.getJSONObject(0).getString("url"));
        assertEquals(2, h.length());
        assertEquals(1, new JSONArray(b.historyList(1)).length());
        b.historyRemove("https://b.org/", 8);
        assertEquals(yc(8, true, ""), js(dw));
        assertFalse(b.historyList(10).contains("b.org"));
        assertEquals("", b.bookmarkAdd("https://c.org/", "C"));
        // A second bookmark for the same address is refused, whatever the title, and a non-web
        // address is refused too.
        assertEquals("Already bookmarked.", b.bookmarkAdd("https://c.org/", "C again"));
        assertEquals("Not a web address.", b.bookmarkAdd("ftp://c.org/", ""));
        // The listing escapes slashes in the URL as org.json does.
        assertEquals("[{\"title\":\"C\",\"url\":\"https:\\/\\/c.org\\/\"}]", b.bookmarksList());
        b.bookmarkRemove("https://c.org/", 9);
        assertEquals(yc(9, true, ""), js(dw));
        assertEquals("[]", b.bookmarksList());
    }

    /** Two pinned headlines from two feeds on the home screen. */
    void news() {
        a.homeFeed.items.clear();
        for (String t : new String[]{"Red fox habitat shrinking|Daily", "Stock markets fall|Times"}) {
            FeedItem f = new FeedItem();
            // Each string holds title|source; the source doubles as the item's id and the end of
            // its URL.
            f.title = t.split("\\|")[0]; f.source = f.id = t.split("\\|")[1]; f.pinned = true;
            f.url = "https://news.example/" + f.id;
            f.timestamp = System.currentTimeMillis();
            a.homeFeed.items.add(f);
        }
    }

    @Test
    public void feedHeadlinesAndOpenUrl() throws Exception {
        news();
        JSONArray h = new JSONArray(b.feedHeadlines(1));
        assertEquals(1, h.length());
        // With a limit of 1, either headline may come back, so the title is only matched against
        // both.
        assertTrue(h.getJSONObject(0).getString("title").matches("Red fox habitat shrinking|Stock markets fall"));
        assertEquals(2, new JSONArray(b.feedHeadlines(10)).length());
        WebView w = a.currentTab.webView;
        // Neither an http address nor a javascript: address is loaded into the current tab.
        b.openUrl("http://example.org/");
        b.openUrl("javascript:alert(1)");
        assertNull(shadowOf(w).getLastLoadedUrl());
        // An https address loads in the current tab and closes the dialog.
        b.openUrl("https://example.org/a");
        assertEquals("https://example.org/a", shadowOf(w).getLastLoadedUrl());
        assertFalse(((Dialog) a.appRunner.dialog).isShowing());
    }

    @Test
    public void aiServerSettingsKeepTheTokenApart() {
        // Only https server addresses are accepted.
        assertEquals("The server address must start with https://", b.brainSave("http://my.server/api", "tok", ""));
        // Address and token are trimmed, and a trailing slash is dropped from the address.
        assertEquals("", b.brainSave(" https://my.server:8443/api/ ", " tok ", "hf"));
        assertEquals("https://my.server:8443/api", b.brainUrl());
        // The token and the second key go to the separate yug_secret preferences and never appear
        // among the app's ordinary preferences.
        assertEquals("tok", a.getSharedPreferences("yug_secret", 0).getString("brainTok", ""));
        assertEquals("hf", a.getSharedPreferences("yug_secret", 0).getString("brainHf", ""));
        assertFalse(a.prefs.getAll().containsValue("tok"));
        assertTrue(b.brainHasToken());
        // Forgetting restores the default address and empties the secret preferences.
        b.brainForget();
        assertEquals("https://brain.example/api", b.brainUrl());
        assertTrue(a.getSharedPreferences("yug_secret", 0).getAll().isEmpty());
        // An empty token counts as none, and a null second key is accepted.
        b.brainSave("https://my.server", "", null);
        assertFalse(b.brainHasToken());
    }

    @Test
    public void brainAndImageCallsRelayWithTheToken() throws Exception {
        BrainServer s = BrainServer.start(0, "tok");
        try {
            // The relay's address is the local server's port plus a path prefix that the relay
            // keeps in front of each call.
            b.brainSave("https://127.0.0.1:" + s.port() + "/api", "tok", "hf");
            b.brainCall("/v1/chat/completions", "{\"messages\":[{\"role\":\"user\",\"content\":\"hello there\"}]}", 10);
            assertEquals("You said: \"hello there\" (2 words).", new JSONObject(cb(10, true)).getJSONArray("choices")
                    .getJSONObject(0).getJSONObject("message").getString("content"));
            // Image generation returns JSON holding the prompt and a URL; fetching that URL with
            // GET returns the image as Base64 text.
            b.imageCall("POST", "/v1/images/generations", "{\"prompt\":\"a red fox\"}", 11);
            JSONObject img = new JSONObject(cb(11, true));
            assertEquals("a red fox", img.getString("prompt"));
            b.imageCall("GET", img.getString("url"), "", 12);
            String png = cb(12, true);
            assertTrue(png.startsWith("iVBOR"));
            // The first image the app inserts into the media store is written to o.
            ByteArrayOutputStream o = store(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
            assertEquals("Saved to Pictures/Yug/fox.png", b.imageSave("fox", png));
            assertArrayEquals(Base64.decode(png, 0), o.toByteArray());
            b.brainCall("/health", "", 13);
            assertTrue(new JSONObject(cb(13, true)).getBoolean("hf"));
            // A wrong token gets the server's 401 passed back as a failure whose text starts with
            // HTTP 401.
            b.brainSave("https://127.0.0.1:" + s.port(), "wrong", "");
            b.brainCall("/health", "", 14);
            assertTrue(cb(14, false).startsWith("HTTP 401: "));
        } finally {
            s.stop();
        }
    }

    @Test
    public void relayRefusesOtherPathsAndMissingToken() throws Exception {
        b.brainSave("https://my.server/api", "tok", "");
        // A path off the relay's allowed list fails with BAD_PATH before any request is made, as
        // does an image path that climbs out with "..".
        b.brainCall("/v1/models", "", 14);
        assertEquals(yc(14, false, "BAD_PATH"), js(dw));
        b.imageCall("GET", "/v1/images/../../admin", "", 15);
        assertEquals(yc(15, false, "BAD_PATH"), js(dw));
        // After forgetting, the default server is set again, so the call fails for another reason
        // than NOT_SET.
        b.brainForget();
        b.brainCall("/health", "", 18);
        assertNotEquals("NOT_SET", cb(18, false));
        // A saved address with an empty token fails both relays with NOT_SET.
        b.brainSave("https://my.server/api", "", "");
        b.brainCall("/health", "", 16);
        assertEquals(yc(16, false, "NOT_SET"), js(dw));
        b.imageCall("GET", "/v1/images", "", 17);
        assertEquals(yc(17, false, "NOT_SET"), js(dw));
    }

    /** What the app writes to the n-th item Robolectric's media store hands out under base. */
    ByteArrayOutputStream store(Uri base, int n) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // The output stream is bound to base/n, so n must match the order in which the app inserts
        // items.
        shadowOf(a.getContentResolver()).registerOutputStream(Uri.parse(base + "/" + n), o);
        return o;
    }

    @Test
    public void mediaSavesAcceptOnlyPngAndMp4() {
        // p starts like a PNG file and m like an MP4 file; each save must refuse the other's
        // bytes.
        byte[] p = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0}, m = "\0\0\0\30ftypisom\0\0".getBytes(ISO_8859_1);
        String png = Base64.encodeToString(p, 0), mp4 = Base64.encodeToString(m, 0);
        ByteArrayOutputStream i = store(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), v = store(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 2);
        assertEquals("Not a PNG image", b.imageSave("x", mp4));
        assertEquals("Not an MP4 video", b.videoSave("x", png));
        // The file name keeps only the name's letters, so "my pic!" is saved as mypic.png, and the
        // decoded bytes are written unchanged.
        assertEquals("Saved to Pictures/Yug/mypic.png", b.imageSave("my pic!", png));
        assertArrayEquals(p, i.toByteArray());
        assertTrue(b.videoSave("clip", mp4).matches("Saved to .*/clip\\.mp4"));
        assertArrayEquals(m, v.toByteArray());
    }

    /** Stands in for html.duckduckgo.com and en.wikipedia.org (both 127.0.0.1 through the hosts file) on port 443. */
    HttpsServer web() throws Exception {
        char[] pw = "yugstub".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // The key store is read from the build's target folder with the same password used below.
        try (FileInputStream in = new FileInputStream("target/stub-keystore.p12")) { ks.load(in, pw); }
        KeyManagerFactory k = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        k.init(ks, pw);
        SSLContext c = SSLContext.getInstance("TLS");
        c.init(k.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(c));
        s.createContext("/", ex -> {
            String p = ex.getRequestURI().getPath(), q = ex.getRequestURI().getRawQuery(), body = null;
            asked.add(ex.getRequestURI().toString());
            // The search page has three results: a redirect link whose uddg parameter holds the
            // real address, an ad link, and a plain http link, each followed by its snippet.
            if (p.equals("/html/")) body = "<a class=\"result__a\" href=\"//duckduckgo.com/l/?uddg=https%3A%2F%2Fen.wikipedia.org%2Fpage%2Fone&rut=1\">Fox <b>page</b></a>"
                    + "<a class=\"result__snippet\" href=\"#\">Foxes &amp; dens</a><a class=\"result__a\" href=\"https://html.duckduckgo.com/y.js?ad=1\">Ad</a>"
                    + "<a class=\"result__snippet\">Buy</a><a class=\"result__a\" href=\"http://en.wikipedia.org/plain\">Plain</a><a class=\"result__snippet\">Old</a>";
            else if (p.equals("/w/api.php")) body = q.contains("list=search") ? "{\"query\":{\"search\":[{\"title\":\"Red fox\"}]}}"
                    : "{\"query\":{\"pages\":[{\"extract\":\"The red fox is the largest true fox. Its habitat is wide.\"}]}}";
            else if (p.equals("/page/one")) body = "<html><body><nav>Menu</nav><p>The red fox habitat spans forests. Cats sleep.</p></body></html>";
            byte[] o = body == null ? new byte[0] : body.getBytes(UTF_8);
            // A length of -1 sends no body, which is used for the empty 404 reply.
            ex.sendResponseHeaders(body == null ? 404 : 200, o.length == 0 ? -1 : o.length);
            ex.getResponseBody().write(o);
            ex.close();
        });
        s.start();
        return s;
    }

    @Test
    public void webSearchJoinsWebWikipediaAndHeadlines() throws Exception {
        news();
        HttpsServer s = web();
        try {
            b.webSearch("red fox habitat", 20);
            JSONArray r = new JSONArray(cb(20, true));
            // Only three results come back: the redirect result with its decoded address, one
            // Wikipedia result, and one matching headline. Neither the ad link nor the plain http
            // link appears.
            assertEquals(3, r.length());
            assertEquals("https://en.wikipedia.org/page/one", r.getJSONObject(0).getString("url"));
            assertEquals("Fox page", r.getJSONObject(0).getString("title"));
            // The text joins the snippet, with its entity decoded, to the linked page's text, and
            // the nav menu is left out.
            assertEquals("Foxes & dens The red fox habitat spans forests. Cats sleep.", r.getJSONObject(0).getString("text"));
            assertEquals("Red fox \u2013 Wikipedia", r.getJSONObject(1).getString("title"));
            assertEquals("https://en.wikipedia.org/wiki/Red_fox", r.getJSONObject(1).getString("url"));
            assertTrue(r.getJSONObject(1).getString("text").startsWith("The red fox is the largest true fox. Its habitat is wide. \u2026 "));
            // Only the headline containing the query's words is included, labelled with its
            // source.
            assertEquals("Headline (Daily): Red fox habitat shrinking", r.getJSONObject(2).getString("text"));
            // The query is sent form-encoded, with spaces as plus signs.
            assertTrue(asked.contains("/html/?q=red+fox+habitat"));
        } finally {
            s.stop(0);
        }
    }

    @Test
    public void fetchTextReadsHttpsPagesOnly() throws Exception {
        HttpsServer s = web();
        try {
            b.fetchText("https://en.wikipedia.org/page/one", 21);
            // The page's text comes back without its nav menu.
            assertEquals("The red fox habitat spans forests. Cats sleep.", cb(21, true));
            b.fetchText("https://en.wikipedia.org/nothing", 22);
            assertEquals("HTTP 404", cb(22, false));
            b.fetchText("http://en.wikipedia.org/page/one", 23);
            // A non-https address fails at once, without a request.
            assertEquals(yc(23, false, "Only https:// pages can be read."), js(dw));
        } finally {
            s.stop(0);
        }
    }

    @Test
    public void bridgeRulesForIdsAndShortcuts() throws Exception {
        // Ids with path parts or dots are refused, so nothing is saved and reading such an id
        // gives "".
        b.saveApp("../x", "Bad", "<p>x</p>");
        b.saveApp("a.b", "Bad", "<p>x</p>");
        assertFalse(a.prefs.getString("apps", "[]").contains("Bad"));
        assertEquals("", b.getApp("../x"));
        b.pinApp("none");
        assertEquals("This app no longer exists.", Ui.toast());
        fox();
        ShortcutManager sm = a.getSystemService(ShortcutManager.class);
        // When the launcher cannot pin shortcuts, the user is told so instead.
        shadowOf(sm).setIsRequestPinShortcutSupported(false);
        b.pinApp("fox");
        assertEquals("Your launcher can't pin shortcuts.", Ui.toast());
        shadowOf(sm).setIsRequestPinShortcutSupported(true);
        b.pinApp("fox");
        b.deleteApp("fox");
        // Saved again, the app can be pinned again under the id its deletion disabled.
        fox();
        // Pinning the app again after it is saved re-enables the disabled shortcut, so asking to
        // pin it no longer throws.
        b.pinApp("fox");
        sm.requestPinShortcut(sm.getPinnedShortcuts().get(0), null);
        b.shareApp("none");
        assertEquals("This app no longer exists.", Ui.toast());
    }
}
