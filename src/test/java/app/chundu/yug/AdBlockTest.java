/*
 * Checks the ad and tracker blocker: loading the bundled host list at start, YugWebViewClient
 * stopping third-party requests to listed hosts, the toolbar dialog's states, the Settings switch
 * and allow list, and AdBlocker.load's line rules. A helper opens a URL in the current tab and
 * calls onPageStarted itself, so the client knows which page it serves. Requests go to
 * shouldInterceptRequest on a separate thread. A blocked request has to come back as a 403 with an
 * empty body, and null means it went through.
 */
package app.chundu.yug;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.widget.Switch;
import android.widget.TextView;

import app.feed.SettingsMenuTask;
import app.feed.YugWebViewClient;

import core.AdBlocker;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ad and tracker blocker: its list, the requests it stops, its dialog, Settings rows and allow list. */
@RunWith(RobolectricTestRunner.class)
public class AdBlockTest {
    /**
     * Its host, news.example.org, is what the dialog names and what the allow list stores.
     */
    static final String PAGE = "https://news.example.org/a";

    /**
     * how chooses between matching visible text and content description; the first match is
     * returned, or null.
     */
    static View find(View root, String s, int how) {
        ArrayList<View> out = new ArrayList<>();
        root.findViewsWithText(out, s, how);
        return out.isEmpty() ? null : out.get(0);
    }

    static View inDialog(String s) {
        return find(Ui.dialog().getWindow().getDecorView(), s, View.FIND_VIEWS_WITH_TEXT);
    }

    static MainActivity loaded() {
        MainActivity a = Ui.start();
        // The list loads after start in the background, so tests wait until adBlocker is set
        // before checking requests.
        Ui.waitFor(() -> a.adBlocker != null);
        return a;
    }

    static YugWebViewClient page(MainActivity a, String url) {
        a.openUrl(url, false);
        YugWebViewClient c = (YugWebViewClient) shadowOf(a.currentTab.webView).getWebViewClient();
        // Calling onPageStarted gives the client the page URL that decides what is third-party and
        // when the tab's blocked count starts again.
        c.onPageStarted(a.currentTab.webView, url, null);
        return c;
    }

    /** Asks the tab's client about a request off the UI thread, as the WebView does. */
    static WebResourceResponse get(MainActivity a, String url, boolean main) throws Exception {
        YugWebViewClient c = (YugWebViewClient) shadowOf(a.currentTab.webView).getWebViewClient();
        // Only the URL and the main-frame flag vary; every other field is a fixed plain GET.
        WebResourceRequest r = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return main; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        WebResourceResponse[] out = new WebResourceResponse[1];
        // join makes the result visible here and keeps the call off the UI thread, as the
        // WebView's own calls are.
        Thread t = new Thread(() -> out[0] = c.shouldInterceptRequest(a.currentTab.webView, r));
        t.start();
        t.join();
        return out[0];
    }

    static boolean blocked(MainActivity a, String url) throws Exception {
        WebResourceResponse r = get(a, url, false);
        if (r == null) return false;
        assertEquals(403, r.getStatusCode());
        // read returning -1 at once proves the blocked response carries no bytes.
        assertEquals(-1, r.getData().read());
        return true;
    }

    /** Opens the toolbar's blocker dialog and checks its message and buttons. */
    static AlertDialog blockerDialog(MainActivity a, String msg, String pos) {
        // The toolbar button has no text, so it is found by its content description.
        find(a.getWindow().getDecorView(), "Ad & tracker blocker", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION).performClick();
        AlertDialog d = Ui.dialog();
        assertEquals("Ad & tracker blocker", shadowOf(d).getTitle().toString());
        assertEquals(msg, shadowOf(d).getMessage().toString());
        assertEquals(pos, d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Turn blocker off", d.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        return d;
    }

    static TextView settingsRow(MainActivity a, String start) {
        new SettingsMenuTask(a, 4).run();
        return (TextView) inDialog(start);
    }

    @Test
    public void listLoadsAtStartAndSettingsCountsIt() {
        MainActivity a = Ui.start();
        assertTrue(a.adBlockEnabled);
        Ui.waitFor(() -> a.adBlocker != null);
        HashSet<?> hosts = (HashSet<?>) a.adBlocker.entries;
        // The bundled list holds 48 hosts, and the Settings row shows that count.
        assertEquals(48, hosts.size());
        assertTrue(hosts.containsAll(Arrays.asList("doubleclick.net", "pagead2.googlesyndication.com")));
        TextView row = settingsRow(a, "Block ads & trackers");
        assertEquals("Block ads & trackers (48 domains)", row.getText().toString());
        // The switch is the third child of the row's parent.
        assertTrue(((Switch) ((ViewGroup) row.getParent()).getChildAt(2)).isChecked());
    }

    @Test
    public void thirdPartyListedHostsGetEmpty403AndCount() throws Exception {
        MainActivity a = loaded();
        page(a, PAGE);
        assertTrue(blocked(a, "https://doubleclick.net/ad.js"));
        // Host matching ignores case, and a subdomain of a listed host is blocked too, so
        // stats.g.DoubleClick.net matches doubleclick.net.
        assertTrue(blocked(a, "https://stats.g.DoubleClick.net/p.gif"));
        assertEquals(2, a.currentTab.blockedCount);
        Ui.waitFor(() -> a.blockedCount.getText().toString().equals("2"));
        assertFalse(blocked(a, "https://cdn.example.org/app.js"));
        // A main-frame request is never blocked, even to a listed host.
        assertNull(get(a, "https://doubleclick.net/", true));
        // When the page itself is on a listed host, its own requests pass; the new host also
        // resets the count to 0 and clears the toolbar badge.
        page(a, "https://ads.yahoo.com/");
        assertEquals(0, a.currentTab.blockedCount);
        assertFalse(blocked(a, "https://ads.yahoo.com/pixel.gif"));
        assertEquals("", a.blockedCount.getText().toString());
    }

    @Test
    public void toolbarDialogAllowsBlocksAndTurnsOff() throws Exception {
        MainActivity a = loaded();
        page(a, PAGE);
        int reloads = shadowOf(a.currentTab.webView).getReloadInvocations();
        assertTrue(blocked(a, "https://doubleclick.net/ad.js"));
        blockerDialog(a, "1 ad/tracker request blocked on news.example.org.", "Allow on this site");
        Ui.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.allowedSites.contains("news.example.org"));
        assertEquals(reloads + 1, shadowOf(a.currentTab.webView).getReloadInvocations());
        assertFalse(blocked(a, "https://doubleclick.net/ad.js"));

        blockerDialog(a, "Ads and trackers are allowed on news.example.org.", "Block on this site");
        Ui.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.allowedSites.isEmpty());
        assertTrue(a.prefs.getStringSet("allowedSites", null).isEmpty());
        assertEquals(reloads + 2, shadowOf(a.currentTab.webView).getReloadInvocations());
        assertTrue(blocked(a, "https://doubleclick.net/ad.js"));

        // No onPageStarted runs in between, so the count keeps the block from before the allow and
        // the one just made: 2.
        blockerDialog(a, "2 ad/tracker requests blocked on news.example.org.", "Allow on this site");
        // The neutral button turns blocking off everywhere: the switch is stored as false, the tab
        // reloads and the badge clears.
        Ui.press(AlertDialog.BUTTON_NEUTRAL);
        assertFalse(a.adBlockEnabled);
        assertFalse(a.prefs.getBoolean("adblock", true));
        assertEquals(reloads + 3, shadowOf(a.currentTab.webView).getReloadInvocations());
        assertFalse(blocked(a, "https://doubleclick.net/ad.js"));
        assertEquals("", a.blockedCount.getText().toString());

        blockerDialog(a, "The blocker is off.", "Turn on");
        Ui.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.adBlockEnabled && a.prefs.getBoolean("adblock", false));
        assertEquals(reloads + 4, shadowOf(a.currentTab.webView).getReloadInvocations());
        assertTrue(blocked(a, "https://doubleclick.net/ad.js"));

        new SettingsMenuTask(a, 0).run();
        // After SettingsMenuTask kind 0 runs, the dialog has no site to act on and its positive
        // button text is empty.
        blockerDialog(a, "Open a website to see what Yug blocks.", "");
    }

    @Test
    public void settingsSwitchTurnsBlockerOnAndOff() throws Exception {
        // With the switch stored off before start, the activity never loads the list, so adBlocker
        // stays null.
        RuntimeEnvironment.getApplication().getSharedPreferences("yug", 0).edit().putBoolean("adblock", false).commit();
        MainActivity a = Ui.start();
        assertNull(a.adBlocker);
        TextView row = settingsRow(a, "Block ads & trackers");
        // The row says loading while the list is null; turning the switch on starts the load.
        assertEquals("Block ads & trackers (loading…)", row.getText().toString());
        ((View) row.getParent()).performClick();
        assertTrue(a.adBlockEnabled && a.prefs.getBoolean("adblock", false));
        Ui.waitFor(() -> a.adBlocker != null);
        page(a, PAGE);
        assertTrue(blocked(a, "https://doubleclick.net/ad.js"));

        row = settingsRow(a, "Block ads & trackers");
        assertEquals("Block ads & trackers (48 domains)", row.getText().toString());
        ((View) row.getParent()).performClick();
        assertFalse(a.adBlockEnabled || a.prefs.getBoolean("adblock", true));
        assertFalse(blocked(a, "https://doubleclick.net/ad.js"));
    }

    @Test
    public void allowedSitesSurviveRestartAndListRemovesOne() throws Exception {
        MainActivity a = loaded();
        page(a, PAGE);
        // No request has been checked on this page yet, so the dialog reports 0.
        blockerDialog(a, "0 ad/tracker requests blocked on news.example.org.", "Allow on this site");
        Ui.press(AlertDialog.BUTTON_POSITIVE);
        page(a, "https://blog.example.net/");
        blockerDialog(a, "0 ad/tracker requests blocked on blog.example.net.", "Allow on this site");
        Ui.press(AlertDialog.BUTTON_POSITIVE);

        // A second activity reads the allow list back from preferences.
        MainActivity b = loaded();
        assertEquals(new HashSet<>(Arrays.asList("news.example.org", "blog.example.net")), b.allowedSites);
        page(b, PAGE);
        assertFalse(blocked(b, "https://doubleclick.net/ad.js"));
        ((View) settingsRow(b, "Sites allowed to show ads (2)").getParent()).performClick();
        AlertDialog list = Ui.dialog();
        assertEquals("Sites allowed to show ads", shadowOf(list).getTitle().toString());
        ViewGroup rows = (ViewGroup) ((ViewGroup) inDialog("blog.example.net").getParent()).getParent();
        // blog.example.net is the first row and news.example.org the second.
        assertEquals("news.example.org", ((TextView) ((ViewGroup) rows.getChildAt(1)).getChildAt(0)).getText().toString());
        // Removing a site closes the list and saves the rest at once; the dialog shown afterwards
        // lists only news.example.org.
        find(rows.getChildAt(0), "Remove", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION).performClick();
        assertFalse(list.isShowing());
        assertEquals(new HashSet<>(Arrays.asList("news.example.org")), b.prefs.getStringSet("allowedSites", null));
        assertNotNull(inDialog("news.example.org"));
        assertNull(inDialog("blog.example.net"));
        assertFalse(blocked(b, "https://doubleclick.net/ad.js"));
        page(b, "https://blog.example.net/");
        assertTrue(blocked(b, "https://doubleclick.net/ad.js"));
    }

    @Test
    public void listFormatAndHostMatchingRules() throws Exception {
        AdBlocker l = AdBlocker.load(new ByteArrayInputStream(
                "# c\n0.0.0.0 Ads.X.com # t\n127.0.0.1 localhost\n0.0.0.0 0.0.0.0\nbare.org\n\n".getBytes("UTF-8")));
        assertEquals(new HashSet<>(Arrays.asList("ads.x.com", "bare.org")), l.entries);

        MainActivity a = loaded();
        page(a, "https://doubleclick.net/");
        // On doubleclick.net a listed subdomain is still blocked, while the page's own host, in
        // any case, is first-party and passes.
        assertTrue(blocked(a, "https://ad.doubleclick.net/x.js"));
        assertFalse(blocked(a, "https://DoubleClick.net/x.js"));
        // A trailing dot on the host still matches, yahoo.com does not match its listed child
        // ads.yahoo.com, a single label such as "net" matches nothing, and data: URLs pass.
        assertTrue(blocked(a, "https://quantserve.com./q.js"));
        assertFalse(blocked(a, "https://yahoo.com/y.js"));
        assertFalse(blocked(a, "https://net/"));
        assertFalse(blocked(a, "data:text/plain,x"));
        page(a, "https://doubleclick.net/next");
        // Moving within the same host keeps the count, so the two blocks above remain.
        assertEquals(2, a.currentTab.blockedCount);
    }
}
