/*
 * Drives MainActivity the way a user would, through the address bar, toolbar buttons picked by
 * index, menu rows and dialog rows picked by their text, and checks what the front tab's WebView
 * was asked to load. It also checks the dialogs, toasts and JSON lists saved in preferences. The
 * WebView is a Robolectric shadow that loads nothing. So each test calls the WebViewClient and
 * WebChromeClient callbacks itself, in the order a real page would fire them. A second Ui.start
 * within a test builds a new activity over the same stored state, which is how restarts are
 * checked.
 */
package app.chundu.yug;

import static android.app.AlertDialog.BUTTON_NEUTRAL;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static android.view.View.GONE;
import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.feed.FindResultListener;
import app.feed.SuggestionAdapter;
import app.feed.TabState;
import app.feed.ToolbarClickListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The browser's jobs, driven from MainActivity's toolbar, menu and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    /** Types text into the address bar, presses Go and returns what the front tab loaded. */
    static String go(MainActivity a, String text) {
        // Pressing Go is simulated with IME_ACTION_GO on the bar itself. The result is then read
        // back from the shadow, so input that loads nothing returns the URL from the previous
        // load.
        a.urlBar.setText(text);
        a.urlBar.onEditorAction(EditorInfo.IME_ACTION_GO);
        return url(a);
    }

    static String url(MainActivity a) {
        // The shadow keeps the URL of the last loadUrl call. It stays null until something is
        // loaded, which the linked-intent check relies on.
        return shadowOf(a.currentTab.webView).getLastLoadedUrl();
    }

    /**
     * This is the client the activity set on the tab's WebView. Calling its callbacks directly
     * stands in for the page events a real WebView would send.
     */
    static WebViewClient client(TabState t) {
        return shadowOf(t.webView).getWebViewClient();
    }

    /**
     * The index alone picks the action. As these tests use it, 0 is site info, 2 Home, 3 the tabs
     * dialog, 4 the menu, 5 the blocking info, 7 and 8 the previous and next match, and 9 closes
     * find.
     */
    static void tool(MainActivity a, int button) {
        new ToolbarClickListener(a, button).onClick(a.tabCount);
    }

    static List<View> find(View v, String text) {
        List<View> out = new ArrayList<>();
        // A TextView is matched on its text, and any other view on its content description, by
        // substring.
        CharSequence s = v instanceof TextView ? ((TextView) v).getText() : v.getContentDescription();
        if (s != null && s.toString().contains(text)) out.add(v);
        // The search is depth-first and pre-order, so matches come back in on-screen document
        // order; click's n index counts in that order.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            out.addAll(find(((ViewGroup) v).getChildAt(i), text));
        }
        return out;
    }

    static List<View> inDialog(String text) {
        // Only the most recent dialog's decor view is searched, so text left in earlier dialogs
        // cannot match.
        return find(Ui.dialog().getWindow().getDecorView(), text);
    }

    /** Clicks the n-th view of the latest dialog showing text, or the row holding it. */
    static void click(String text, int n) {
        View v = inDialog(text).get(n);
        while (!v.hasOnClickListeners() && !(v instanceof CompoundButton)) v = (View) v.getParent();
        // The walk climbs from the matched label to the first ancestor that has a click listener
        // or is a CompoundButton. A label inside a row therefore clicks the row, while a switch or
        // radio is toggled itself. Idling the main looper then runs the work the click posted, so
        // the dialog's new state can be checked.
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the toolbar's Menu and taps the row labelled label. */
    static void menu(MainActivity a, String label) {
        tool(a, 4);
        // The menu is a popup window with no dialog to search. It is taken as the last view added
        // to the window manager, and the parent of the first label match is clicked as its row.
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(a.getSystemService(Context.WINDOW_SERVICE))).getViews();
        ((View) find(views.get(views.size() - 1), label).get(0).getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String title() {
        // This reads the title of the most recent dialog.
        return shadowOf(Ui.dialog()).getTitle().toString();
    }

    static String message() {
        // The message is read from the platform's android.R.id.message view of the latest dialog.
        return ((TextView) Ui.dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** A page's link to url: true when the app takes it over instead of the WebView. */
    static boolean link(MainActivity a, final String url, final boolean main) {
        // The request mimics a user tap: a GET with a gesture, not a redirect, and no headers.
        // main chooses between a main-frame request and a subframe one. A true result means the
        // app stopped the WebView from loading the link, to prompt or to hand it to another app.
        return client(a.currentTab).shouldOverrideUrlLoading(a.currentTab.webView, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return main; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        });
    }

    /** Records the WebView calls a page-less WebView keeps no trace of. */
    static class RecWebView extends WebView {
        /**
         * Each overridden call is logged as a short string in call order. Tests compare the list's
         * toString, for example "[next, previous, clear]". The base WebView work is not run for
         * these calls.
         */
        final List<String> calls = new ArrayList<>();
        RecWebView(Context c) { super(c); }
        @Override public void findAllAsync(String s) { calls.add("find " + s); }
        @Override public void findNext(boolean forward) { calls.add(forward ? "next" : "previous"); }
        @Override public void clearMatches() { calls.add("clear"); }
        @Override public void stopLoading() { calls.add("stop"); }
    }

    static JSONArray pages(String prefix, int n) throws Exception {
        JSONArray a = new JSONArray();
        // Entries are put in index order 0 to n-1 with titles T0, T1 and so on. Since history
        // appends, the last entry counts as the newest.
        for (int i = 0; i < n; i++) a.put(new JSONObject().put("title", "T" + i).put("url", prefix + i));
        return a;
    }

    @Test
    public void typedAddressLoadsInCurrentTab() {
        MainActivity a = Ui.start();
        TabState tab = a.currentTab;
        assertEquals("https://example.com/news", go(a, "example.com/news"));
        assertEquals("https://example.com/news", a.urlBar.getText().toString());
        assertFalse(tab.localPage);
        assertEquals(GONE, a.homeFeed.getVisibility());
        // An explicit non-web scheme is kept as typed, and host:port is taken as an address, not a
        // search.
        assertEquals("ftp://files.example/x", go(a, "ftp://files.example/x"));
        assertEquals("https://localhost:8080", go(a, "localhost:8080"));
        // The input is trimmed, and text with spaces becomes a search: spaces turn into + and &
        // into %26. A single word with no dot is searched too.
        assertEquals("https://www.google.com/search?q=red+panda+%26+fox", go(a, "  red panda & fox "));
        assertEquals("https://www.google.com/search?q=weather", go(a, "weather"));
        // Blank input loads nothing, so the last URL is still the previous search.
        go(a, "   ");
        assertEquals("https://www.google.com/search?q=weather", url(a));
        assertTrue(a.tabs.size() == 1 && tab == a.currentTab);
    }

    @Test
    public void suggestionsComeFromBookmarksThenHistoryAndPickedOneLoads() throws Exception {
        MainActivity a = Ui.start();
        // There are 3 bookmarks and 12 history entries. History holds 10 matching pages, then one
        // entry repeating the URL of bookmark 1, then one that does not contain the query.
        a.saveJsonArray("bookmarks", pages("https://bm.example/", 3));
        JSONArray h = pages("https://h.example/", 10);
        h.put(new JSONObject().put("title", "again").put("url", "https://bm.example/1"));
        h.put(new JSONObject().put("title", "Other").put("url", "https://zzz.test/"));
        a.saveJsonArray("history", h);
        a.urlBar.requestFocus();
        a.urlBar.setText("example");
        SuggestionAdapter s = (SuggestionAdapter) a.urlBar.getAdapter();
        // Filtering finishes asynchronously, so the test waits until the adapter has rows.
        Ui.waitFor(() -> s.getCount() > 0);
        // The 8 rows are the 3 bookmarks in stored order, then history newest first (h9 down to
        // h5). The repeated bookmark URL is not listed twice, and the list stops at 8.
        assertEquals(8, s.getCount());
        String[] want = {"bm.example/0", "bm.example/1", "bm.example/2", "h.example/9", "h.example/8",
                "h.example/7", "h.example/6", "h.example/5"};
        for (int i = 0; i < 8; i++) assertEquals("https://" + want[i], s.getItem(i));
        a.urlBar.setText("t1");
        // "t1" appears in neither URL, only in the title T1. So both matches come from titles,
        // whatever the letter case.
        Ui.waitFor(() -> s.getCount() == 2);
        assertEquals("https://bm.example/1", s.getItem(0));
        assertEquals("https://h.example/1", s.getItem(1));
        // Position 1 loads the history row in the current tab.
        a.urlBar.getOnItemClickListener().onItemClick(null, null, 1, 1);
        assertEquals("https://h.example/1", url(a));
    }

    @Test
    public void tabsOpenSwitchCloseAndComeBackAfterRestart() {
        MainActivity a = Ui.start();
        go(a, "one.example");
        // A new tab opens on the local start page and shows the home feed. The tab counter then
        // shows 3 once the incognito tab is added.
        menu(a, "New tab");
        assertEquals(2, a.tabs.size());
        assertTrue(a.currentTab.localPage);
        assertEquals(VISIBLE, a.homeFeed.getVisibility());
        go(a, "two.example");
        menu(a, "New incognito tab");
        assertTrue(a.currentTab.incognito);
        assertEquals(VISIBLE, a.incognitoBanner.getVisibility());
        assertEquals("3", a.tabCount.getText().toString());
        go(a, "secret.example");
        tool(a, 3);
        // Picking a row in the tabs dialog switches tabs. The other tabs' WebViews are set to
        // GONE, and the bar shows the chosen tab's URL.
        click("one.example", 0);
        assertTrue(a.currentTab == a.tabs.get(0));
        assertEquals(GONE, a.tabs.get(2).webView.getVisibility());
        assertEquals("https://one.example", a.urlBar.getText().toString());
        tool(a, 3);
        // The dialog's positive button adds a tab, which makes the fourth.
        Ui.press(BUTTON_POSITIVE);
        assertEquals(4, a.tabs.size());
        go(a, "three.example");
        tool(a, 3);
        // The second Remove belongs to tab index 1. Removing it also takes its WebView out of
        // webContainer, so the child count matches the tab count. The dialog stays open.
        click("Remove", 1);
        assertEquals(3, a.tabs.size());
        assertEquals(3, a.webContainer.getChildCount());
        assertTrue(Ui.dialog().isShowing() && title().equals("Tabs"));

        // The new activity restores 2 of the 3 tabs, the two normal ones, and the front tab is the
        // last one typed into; the incognito tab is not restored.
        MainActivity b = Ui.start();
        assertEquals(2, b.tabs.size());
        assertEquals("https://one.example", shadowOf(b.tabs.get(0).webView).getLastLoadedUrl());
        assertEquals("https://three.example", url(b));
    }

    @Test
    public void closingTheLastIncognitoTabKeepsNormalSitesCookies() {
        MainActivity a = Ui.start();
        CookieManager cm = CookieManager.getInstance();
        // The cookie is set while only a normal tab exists.
        cm.setCookie("https://site.example", "k=v");
        menu(a, "New incognito tab");
        tool(a, 3);
        // Remove index 1 is the incognito tab. Closing it leaves the normal tab's cookie in place.
        click("Remove", 1);
        assertEquals("k=v", cm.getCookie("https://site.example"));
        menu(a, "New incognito tab");
        menu(a, "New incognito tab");
        tool(a, 3);
        // Two removals at index 0 close the normal tab and then the first incognito tab, leaving a
        // single incognito tab in front.
        click("Remove", 0);
        click("Remove", 0);
        assertTrue(a.tabs.size() == 1 && a.currentTab.incognito);
        assertTrue(a.incognitoBanner.getText().toString().endsWith("cookies with normal tabs, and they are kept; closing the last incognito tab clears sites' web storage."));
        // Closing that last tab leaves the app with one fresh normal tab, and the cookie is still
        // there.
        click("Remove", 0);
        assertEquals("k=v", cm.getCookie("https://site.example"));
        assertEquals(1, a.tabs.size());
        assertFalse(a.currentTab.incognito);
    }

    @Test
    public void pageLoadsHttpsAndAsksBeforeHttp() {
        MainActivity a = Ui.start();
        // https main-frame links go straight to the WebView.
        assertFalse(link(a, "https://safe.example/", true));
        // A plain-http main-frame link is held back behind a prompt. The positive button loads the
        // same path and query over https.
        assertTrue(link(a, "http://plain.example/a?q=1", true));
        assertEquals("Not a secure connection", title());
        Ui.press(BUTTON_POSITIVE);
        assertEquals("https://plain.example/a?q=1", url(a));
        assertTrue(link(a, "http://plain.example/b", true));
        // The neutral button loads the http address as it is. A later http link to that host then
        // passes through without a prompt.
        Ui.press(BUTTON_NEUTRAL);
        assertEquals("http://plain.example/b", url(a));
        assertFalse(link(a, "http://plain.example/c", true));
        // Subframe requests are never prompted.
        assertFalse(link(a, "http://frame.example/", false));
        // Typed http addresses get the same prompt.
        go(a, "http://typed.example/");
        assertEquals("Not a secure connection", title());
        Ui.press(BUTTON_POSITIVE);
        assertEquals("https://typed.example/", url(a));
        // With httpsOnly turned off, http links load without asking.
        a.prefs.edit().putBoolean("httpsOnly", false).apply();
        assertFalse(link(a, "http://other.example/", true));

        // Non-web schemes are handed to other apps as ACTION_VIEW with the BROWSABLE category.
        assertTrue(link(a, "mailto:me@example.com", true));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " mailto:me@example.com", i.getAction() + " " + i.getDataString());
        assertTrue(i.hasCategory(Intent.CATEGORY_BROWSABLE));
        // With activities checked, a start that no app can resolve fails, and the app shows a
        // toast.
        shadowOf(a.getApplication()).checkActivities(true);
        assertTrue(link(a, "market://details?id=x", true));
        assertEquals("No app can open this link.", Ui.toast());
        // No app resolves this intent: link, so its percent-encoded fallback URL is decoded and
        // loaded in the tab.
        link(a, "intent://x#Intent;scheme=zz;component=evil/.A;"
                + "S.browser_fallback_url=https%3A%2F%2Ffallback.example%2F;end", true);
        assertEquals("https://fallback.example/", url(a));

        // A link from another app opens once: a rotation keeps every tab, a recreation does not reopen it.
        a.prefs.edit().putBoolean("httpsOnly", true).apply();
        // The activity is launched with an outside http link. Nothing loads until the prompt is
        // answered; the prompt's message names the host.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://link.example/p"))).setup();
        MainActivity b = c.get();
        assertNull(url(b));
        assertTrue(message().startsWith("link.example is asking"));
        Ui.press(BUTTON_NEUTRAL);
        assertEquals("http://link.example/p", url(b));
        menu(b, "New incognito tab");
        // The dialog count is recorded so the recreation below can be shown to open no new prompt.
        int shown = ShadowDialog.getShownDialogs().size();
        // Width and height are swapped to mimic a real rotation to landscape.
        Configuration land = new Configuration(b.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        land.screenWidthDp = land.screenHeightDp;
        land.screenHeightDp = b.getResources().getConfiguration().screenWidthDp;
        // The activity handles the change itself, so the same instance stays and keeps all 3 tabs,
        // incognito one in front.
        assertSame(b, c.configurationChange(land).get());
        assertEquals(3, b.tabs.size());
        assertTrue(b.currentTab.incognito);
        // A full recreation keeps the 2 normal tabs and drops the incognito one.
        assertEquals(2, c.recreate().get().tabs.size());
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void badCertificateIsRefusedAndProgressAndTitleFollowTheFrontTab() {
        MainActivity a = Ui.start();
        TabState back = a.currentTab;
        // The second tab comes to the front, leaving the first in the background.
        a.createTab(null, false);
        TabState front = a.currentTab;
        final boolean[] cancelled = {false, false};
        // A null SslError is enough here. Each certificate error is cancelled, but only the front
        // tab's error shows a toast.
        client(back).onReceivedSslError(back.webView, new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
        }, null);
        assertTrue(cancelled[0]);
        assertNull(Ui.toast());
        client(front).onReceivedSslError(front.webView, new SslErrorHandler() {
            @Override public void cancel() { cancelled[1] = true; }
        }, null);
        assertTrue(cancelled[1]);
        assertEquals("Blocked: this site's security certificate is not valid.", Ui.toast());

        // A page start on the front tab shows the progress bar and turns the reload button into
        // Stop.
        client(front).onPageStarted(front.webView, "https://news.example/a", null);
        assertEquals(VISIBLE, a.progressBar.getVisibility());
        assertEquals("Stop", a.reloadButton.getContentDescription());
        shadowOf(front.webView).getWebChromeClient().onProgressChanged(front.webView, 40);
        // Progress from a background tab is ignored, so the bar stays at 40.
        shadowOf(back.webView).getWebChromeClient().onProgressChanged(back.webView, 90);
        assertEquals(40, a.progressBar.getProgress());
        // The background tab is left in the loading state on purpose; the switch at the end relies
        // on it.
        client(back).onPageStarted(back.webView, "https://bg.example/", null);
        shadowOf(back.webView).getWebChromeClient().onReceivedTitle(back.webView, "Background");
        // The title of a background tab is still stored on its TabState.
        assertEquals("Background", back.title);
        // A page finish hides the bar, restores Reload and puts the final URL in the bar.
        client(front).onPageFinished(front.webView, "https://news.example/a");
        assertEquals(INVISIBLE, a.progressBar.getVisibility());
        assertEquals("Reload", a.reloadButton.getContentDescription());
        assertEquals("https://news.example/a", a.urlBar.getText().toString());
        // Switching to the tab that is still loading shows the progress bar again.
        a.switchToTab(back);
        assertEquals(VISIBLE, a.progressBar.getVisibility());
    }

    @Test
    public void historyRecordsEachWebPageOnce() throws Exception {
        MainActivity a = Ui.start();
        TabState t = a.currentTab;
        WebViewClient c = client(t);
        c.onPageFinished(t.webView, "https://a.example/");
        // The same URL twice in a row is stored once, and about:blank is skipped. Five finishes
        // give [a, b, a]: only an immediate repeat is dropped.
        c.onPageFinished(t.webView, "https://a.example/");
        c.onPageFinished(t.webView, "about:blank");
        c.onPageFinished(t.webView, "https://b.example/");
        c.onPageFinished(t.webView, "https://a.example/");
        JSONArray h = a.readJsonArray("history");
        assertEquals(3, h.length());
        assertEquals("https://b.example/", h.getJSONObject(1).getString("url"));
        menu(a, "New incognito tab");
        // Pages finished in incognito tabs are not recorded.
        client(a.currentTab).onPageFinished(a.currentTab.webView, "https://secret.example/");
        assertEquals(3, a.readJsonArray("history").length());
        // With history full at 500, one more entry pushes out the oldest (p0). The count stays
        // 500, and the new page is last.
        a.saveJsonArray("history", pages("https://p.example/", 500));
        c.onPageFinished(t.webView, "https://new.example/");
        h = a.readJsonArray("history");
        assertEquals(500, h.length());
        assertEquals("https://p.example/1", h.getJSONObject(0).getString("url"));
        assertEquals("https://new.example/", h.getJSONObject(499).getString("url"));
    }

    @Test
    public void historyListOpensNewestFirstAndClears() throws Exception {
        MainActivity a = Ui.start();
        // The list is opened from a new blank tab, so the loaded URL can only come from the row
        // tapped.
        a.createTab(null, false);
        a.saveJsonArray("history", pages("https://h.example/", 3));
        menu(a, "History");
        List<View> rows = inDialog("https://h.example/");
        assertEquals(3, rows.size());
        // Rows list the newest entry first, as the title, a newline, then the URL; T2 was saved
        // last.
        assertTrue(((TextView) rows.get(0)).getText().toString().startsWith("T2\n"));
        click("h.example/1", 0);
        assertEquals("https://h.example/1", url(a));
        menu(a, "History");
        // The first positive button asks for confirmation, and the second clears. That removes the
        // preferences key and calls clearHistory on every tab's WebView.
        Ui.press(BUTTON_POSITIVE);
        assertEquals("Clear history?", title());
        Ui.press(BUTTON_POSITIVE);
        assertEquals("History cleared.", Ui.toast());
        assertFalse(a.prefs.contains("history"));
        for (TabState t : a.tabs) assertTrue(shadowOf(t.webView).wasClearHistoryCalled());
    }

    @Test
    public void bookmarksAreAddedListedOpenedAndDeleted() throws Exception {
        MainActivity a = Ui.start();
        menu(a, "Add bookmark");
        // Bookmarking is refused on the start page.
        assertEquals("Open a web page first.", Ui.toast());
        go(a, "one.example");
        // The title comes from WebChromeClient and is stored as the bookmark's label.
        shadowOf(a.currentTab.webView).getWebChromeClient().onReceivedTitle(null, "One");
        menu(a, "Add bookmark");
        assertEquals("Bookmarked.", Ui.toast());
        menu(a, "Add bookmark");
        assertEquals("Already bookmarked.", Ui.toast());
        // A URL with a fragment counts as a different bookmark from its base page.
        go(a, "two.example/#x");
        menu(a, "Add bookmark");
        menu(a, "New incognito tab");
        go(a, "three.example");
        menu(a, "Add bookmark");
        assertEquals("Bookmarks are not saved from incognito tabs.", Ui.toast());
        // Only 2 are saved: the repeat and the incognito attempt added nothing.
        assertEquals(2, a.readJsonArray("bookmarks").length());
        menu(a, "Bookmarks");
        // Rows show the title and URL separated by a newline, and tapping one loads it.
        click("One\nhttps://one.example", 0);
        assertEquals("https://one.example", url(a));
        menu(a, "Bookmarks");
        // Removing the first row leaves the fragment bookmark and redraws the list with that one
        // row.
        click("Remove", 0);
        JSONArray b = a.readJsonArray("bookmarks");
        assertEquals(1, b.length());
        assertEquals("https://two.example/#x", b.getJSONObject(0).getString("url"));
        assertEquals(1, inDialog("https://").size());
    }

    @Test
    public void findInPageCountsMovesAndClears() {
        MainActivity a = Ui.start();
        TabState t = a.currentTab;
        menu(a, "Find in page");
        assertEquals(VISIBLE, a.findBar.getVisibility());
        // The recording WebView replaces the tab's own, so the find calls can be seen.
        RecWebView w = new RecWebView(a);
        t.webView = w;
        // Typing in the find field starts a search right away.
        a.findInput.setText("cat");
        assertEquals("[find cat]", w.calls.toString());
        FindResultListener r = new FindResultListener(a, t);
        // While counting is unfinished, the count stays empty.
        r.onFindResultReceived(0, 3, false);
        assertEquals("", a.matchCount.getText().toString());
        // The match index is 0-based, so index 1 of 3 shows as "2/3".
        r.onFindResultReceived(1, 3, true);
        assertEquals("2/3", a.matchCount.getText().toString());
        // Results that belong to another tab are ignored.
        new FindResultListener(a, new TabState()).onFindResultReceived(0, 9, true);
        assertEquals("2/3", a.matchCount.getText().toString());
        r.onFindResultReceived(0, 0, true);
        assertEquals("0/0", a.matchCount.getText().toString());
        w.calls.clear();
        // Next, previous, then close; closing clears the matches and hides the bar.
        tool(a, 8);
        tool(a, 7);
        tool(a, 9);
        assertEquals("[next, previous, clear]", w.calls.toString());
        assertEquals(GONE, a.findBar.getVisibility());
    }

    @Test
    public void desktopSiteShareSiteInfoAndNavigation() {
        MainActivity a = Ui.start();
        tool(a, 0);
        // Site info on the start page gives a fixed message.
        assertEquals("This is Yug's start page.", message());
        menu(a, "Share page");
        assertEquals("Open a web page first.", Ui.toast());
        go(a, "shop.example/item");
        shadowOf(a.currentTab.webView).getWebChromeClient().onReceivedTitle(null, "Item");
        tool(a, 0);
        assertEquals("Connection is secure (HTTPS).\nshop.example", message());
        menu(a, "Share page");
        // Share starts a chooser that wraps the SEND intent, with the URL as text and the page
        // title as subject.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://shop.example/item", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Item", share.getStringExtra(Intent.EXTRA_SUBJECT));

        menu(a, "Desktop site");
        assertEquals("Desktop site on", Ui.toast());
        // Desktop mode swaps in a desktop user agent and reloads the page once.
        assertTrue(a.currentTab.webView.getSettings().getUserAgentString().contains("X11; Linux"));
        assertEquals(1, shadowOf(a.currentTab.webView).getReloadInvocations());
        // While the mode is on, the menu label ends with two spaces and a check mark.
        menu(a, "Desktop site  ✓");
        assertEquals("Desktop site off", Ui.toast());
        // String.valueOf guards against a null user agent once the default is restored.
        assertFalse(String.valueOf(a.currentTab.webView.getSettings().getUserAgentString()).contains("X11"));

        a.prefs.edit().putBoolean("httpsOnly", false).apply();
        go(a, "http://old.example/");
        tool(a, 0);
        // For http pages, site info names the host in its warning.
        assertTrue(message().startsWith("Connection is NOT secure (HTTP). Information you send to old.example"));

        TabState t = a.currentTab;
        WebViewClient c = client(t);
        RecWebView w = new RecWebView(a);
        t.webView = w;
        // The shadow history gives back and forward somewhere to move.
        shadowOf(w).pushEntryToHistory("https://p.example/1");
        shadowOf(w).pushEntryToHistory("http://old.example/");
        a.backButton.performClick();
        assertEquals("https://p.example/1", w.getUrl());
        a.forwardButton.performClick();
        assertEquals("http://old.example/", w.getUrl());
        // When the tab is not loading, the reload button reloads.
        a.reloadButton.performClick();
        assertEquals(1, shadowOf(w).getReloadInvocations());
        // While loading, the same button stops the page, and the reload count stays at 1.
        t.loading = true;
        a.reloadButton.performClick();
        assertEquals("[stop]", w.calls.toString());
        assertEquals(1, shadowOf(w).getReloadInvocations());
        // Home loads a start page in the tab; the WebView reports each page as it starts.
        c.onPageStarted(w, w.getUrl(), null);
        // Home is only marked as local once the start page reports its page start.
        tool(a, 2);
        c.onPageStarted(w, w.getUrl(), null);
        shadowOf(w).pushEntryToHistory(w.getUrl());
        assertTrue(t.localPage);
        assertEquals("", a.urlBar.getText().toString());
        assertEquals(VISIBLE, a.homeFeed.getVisibility());
        tool(a, 0);
        assertEquals("This is Yug's start page.", message());
        tool(a, 5);
        // Both info buttons refuse on the start page.
        assertEquals("Open a website to see what Yug blocks.", message());
        menu(a, "Add bookmark");
        assertEquals("Open a web page first.", Ui.toast());
        menu(a, "Share page");
        // Share starts no activity on the start page.
        assertNull(shadowOf(a).getNextStartedActivity());
        // Back leaves the start page for the http page and hides the feed.
        a.backButton.performClick();
        c.onPageStarted(w, w.getUrl(), null);
        assertEquals("http://old.example/", w.getUrl());
        assertEquals(GONE, a.homeFeed.getVisibility());
    }

    @Test
    public void downloadsAskThenGoToDownloadManager() {
        MainActivity a = Ui.start();
        CookieManager.getInstance().setCookie("https://files.example/", "sid=1");
        go(a, "files.example");
        // The filename comes from the Content-Disposition header, and the prompt shows it as its
        // message.
        shadowOf(a.currentTab.webView).getDownloadListener().onDownloadStart("https://files.example/r.pdf",
                "Agent/1", "attachment; filename=\"report.pdf\"", "application/pdf", 10);
        assertEquals("report.pdf", message());
        // Confirming sends a DownloadManager request with the URL and MIME type. It carries the
        // site's cookie from CookieManager and the page's user agent.
        Ui.press(BUTTON_POSITIVE);
        assertEquals("Downloading report.pdf", Ui.toast());
        DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request r = shadowOf(dm).getRequest(0);
        assertEquals("https://files.example/r.pdf", shadowOf(r).getUri().toString());
        assertEquals("application/pdf", shadowOf(r).getMimeType());
        assertEquals("[Pair{Cookie sid=1}, Pair{User-Agent Agent/1}]", shadowOf(r).getRequestHeaders().toString());
        menu(a, "New incognito tab");
        // An incognito download sends only the user agent, without cookies, and a null
        // Content-Disposition still gives a prompt.
        shadowOf(a.currentTab.webView).getDownloadListener().onDownloadStart("https://files.example/b.zip",
                "Agent/2", null, "application/zip", 10);
        Ui.press(BUTTON_POSITIVE);
        assertEquals("[Pair{User-Agent Agent/2}]", shadowOf(shadowOf(dm).getRequest(1)).getRequestHeaders().toString());

        menu(a, "Downloads");
        // Downloads opens the system downloads view.
        assertEquals("android.intent.action.VIEW_DOWNLOADS", shadowOf(a).getNextStartedActivity().getAction());
        // With activities checked, no app resolves the intent, so a toast shows instead.
        shadowOf(a.getApplication()).checkActivities(true);
        menu(a, "Downloads");
        assertEquals("No downloads app found on this phone.", Ui.toast());
    }

    @Test
    public void settingsAreSavedAndActOnTheBrowser() {
        MainActivity a = Ui.start();
        menu(a, "Settings & About");
        // Picking an engine saves its id at once, and later searches use that engine's query URL.
        click("Bing", 0);
        assertEquals("bing", a.prefs.getString("engine", null));
        assertEquals("https://www.bing.com/search?q=yug+browser", go(a, "yug browser"));
        menu(a, "Settings & About");
        click("DuckDuckGo", 0);
        assertEquals("https://duckduckgo.com/?q=yug", go(a, "yug"));
        menu(a, "Settings & About");
        // The radio for the saved engine is checked when settings reopen.
        assertTrue(((CompoundButton) inDialog("DuckDuckGo").get(0)).isChecked());
        // Tapping the switch row turns httpsOnly off, so typed http loads directly.
        click("HTTPS-only mode", 0);
        assertFalse(a.prefs.getBoolean("httpsOnly", true));
        assertEquals("http://plain.example/", go(a, "http://plain.example/"));

        CookieManager.getInstance().setCookie("https://site.example", "k=v");
        menu(a, "Settings & About");
        // Clearing removes all cookies and clears the current WebView's cache.
        click("Clear cookies, cache & site data", 0);
        assertEquals("Cookies, cache and site data cleared.", Ui.toast());
        assertNull(CookieManager.getInstance().getCookie("https://site.example"));
        assertTrue(shadowOf(a.currentTab.webView).wasClearCacheCalled());

        menu(a, "Settings & About");
        click("Open-source licences", 0);
        assertEquals("Open-source licences", title());
        assertTrue(message().contains("MIT License"));

        menu(a, "Settings & About");
        // While the browser role is not available, the general default-apps settings screen opens.
        click("Set Yug as default browser", 0);
        assertEquals("android.settings.MANAGE_DEFAULT_APPS_SETTINGS", shadowOf(a).getNextStartedActivity().getAction());
        android.app.role.RoleManager rm = a.getSystemService(android.app.role.RoleManager.class);
        shadowOf(rm).addAvailableRole("android.app.role.BROWSER");
        // Once the role is available but not held, a role request is started for a result.
        click("Set Yug as default browser", 0);
        Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("android.app.role.action.REQUEST_ROLE", i.getAction());
        assertEquals("android.app.role.BROWSER", i.getStringExtra(Intent.EXTRA_ROLE_NAME));
        shadowOf(rm).addHeldRole("android.app.role.BROWSER");
        // When the role is already held, only a toast is shown.
        click("Set Yug as default browser", 0);
        assertEquals("Yug is already your default browser.", Ui.toast());
    }
}
