/*
 * Checks the home feed against feed documents served by a local HttpServer (and an HttpsServer for
 * images) on 127.0.0.1. The server answers each path from the docs map and counts requests in
 * hits. use points chosen sources at that server and writes the on and off preferences. cache
 * writes a saved feed file before start, and pull runs a refresh and waits for it to end.
 * FeedParser.SOURCES is static and its URLs are changed per test, so down restores them and stops
 * the servers after every test.
 */
package app.chundu.yug;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.*;

import app.feed.*;

import com.sun.net.httpserver.*;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.*;

import listeners.RefreshListener;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The home feed, its refresh from feed servers on 127.0.0.1, thumbnails, taps and its source settings. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {
    /**
     * The original source URLs are copied once, because use overwrites the static SOURCES entries
     * and down must put them back.
     */
    static final String[] URLS = new String[FeedParser.SOURCES.length];
    static {
        for (int i = 0; i < URLS.length; i++) URLS[i] = FeedParser.SOURCES[i].url;
    }
    /**
     * now is fixed per test, so item times set in minutes ago match the ages the feed shows.
     */
    final long now = System.currentTimeMillis();
    /**
     * Concurrent maps are used because the handler runs on server threads while the test thread
     * reads them.
     */
    final Map<String, byte[]> docs = new ConcurrentHashMap<>();
    final Map<String, Integer> hits = new ConcurrentHashMap<>();
    final HttpHandler serve = x -> {
        String p = x.getRequestURI().getPath();
        // The hit is counted before the lookup, so failed fetches are counted too.
        hits.merge(p, 1, Integer::sum);
        byte[] b = docs.get(p);
        // An unknown path gets a 500 with no body (length -1), which makes that source fail to
        // refresh.
        x.sendResponseHeaders(b == null ? 500 : 200, b == null ? -1 : b.length);
        if (b != null) x.getResponseBody().write(b);
        x.close();
    };
    HttpServer http;
    HttpsServer https;
    MainActivity app;
    FeedView feed;

    @Before
    public void up() throws Exception {
        // Port 0 takes any free port; use reads the real port back from getAddress.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", serve);
        http.start();
    }

    @After
    public void down() {
        // Source URLs are restored before the servers stop, so the next test starts from the
        // defaults.
        for (int i = 0; i < URLS.length; i++) FeedParser.SOURCES[i].url = URLS[i];
        http.stop(0);
        if (https != null) https.stop(0);
    }

    static SharedPreferences prefs() {
        // This opens the preferences file named yug; mode 0 is MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences("yug", 0);
    }

    /** Points these sources at the test server and turns every other one off. */
    void use(String... ids) {
        ArrayList<String> off = new ArrayList<>();
        for (FeedSource s : FeedParser.SOURCES) {
            // The URL path is the source id, which is also the docs key that doc writes to.
            if (Arrays.asList(ids).contains(s.id)) s.url = "http://127.0.0.1:" + http.getAddress().getPort() + "/" + s.id;
            else off.add(s.id);
        }
        // commit writes at once, so the switches are in place before the activity starts.
        prefs().edit().putString("feedOff", String.join(",", off)).putString("feedOn", String.join(",", ids)).commit();
    }

    void start() {
        app = Ui.start();
        feed = app.homeFeed;
    }

    void pull() {
        // onRefresh starts the refresh in the background; the wait lasts until the feed clears its
        // refreshing flag.
        new RefreshListener(feed).onRefresh();
        Ui.waitFor(() -> !feed.refreshing);
    }

    void show(int section) {
        // Section indexes, from the tab check below: 0 Important, 1 News, 2 Tech, 3 Education.
        feed.tabBar.getChildAt(section).performClick();
    }

    String status() {
        return feed.statusView.getText().toString();
    }

    ArrayList<String> titles() {
        ArrayList<String> t = new ArrayList<>();
        for (FeedItem i : feed.visible) t.add(i.title);
        return t;
    }

    String meta(int pos) {
        // A fresh row is built for the position, and the text of its view tagged meta is read.
        return ((TextView) feed.adapter.getView(pos, null, feed.listView).findViewWithTag("meta")).getText().toString();
    }

    static File cacheFile() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "feed-cache.json");
    }

    static void cache(long at, FeedItem... items) throws Exception {
        JSONArray a = new JSONArray();
        for (FeedItem i : items) a.put(i.toJson());
        // The saved file is a JSON object with the save time in "at" and the items under "items".
        Files.write(cacheFile().toPath(), new JSONObject().put("at", at).put("items", a).toString().getBytes(UTF_8));
    }

    FeedItem it(String id, String title, int min, String img) {
        FeedItem i = new FeedItem();
        for (FeedSource s : FeedParser.SOURCES) if (s.id.equals(id)) { i.source = s.name; i.section = s.section; }
        i.id = id;
        i.title = title;
        // The title's hash makes URLs distinct per title. Port 1 is never fetched.
        i.url = "https://127.0.0.1:1/" + id + "/" + title.hashCode();
        i.timestamp = now - min * 60000L;
        i.imageUrl = img;
        return i;
    }

    void doc(String id, String body) {
        docs.put("/" + id, body.getBytes(UTF_8));
    }

    static String rss(String... items) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss><channel><title>Feed</title>" + String.join("", items) + "</channel></rss>";
    }

    String item(String title, int min, String more) {
        // pubDate is in the RFC 822 form with English day and month names, set min minutes before
        // now.
        return "<item><title>" + title + "</title><link>http://127.0.0.1:1/" + title.hashCode() + "</link><pubDate>"
                + new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH).format(new Date(now - min * 60000L))
                + "</pubDate>" + more + "</item>";
    }

    /** A row of a dialog or list: the parent of the TextView showing label. */
    static View row(View v, String label) {
        // This is a depth-first search for an exact text match, returning the first hit's parent,
        // or null when nothing matches.
        if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) return (View) v.getParent();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = row(((ViewGroup) v).getChildAt(i), label);
                if (r != null) return r;
            }
        }
        return null;
    }

    static View dialogView() {
        // This returns the content view set on the most recent dialog.
        return shadowOf(Ui.dialog()).getView();
    }

    @Test
    public void startShowsSectionTabsAndSavedHeadlines() throws Exception {
        // The cache was saved 150 minutes ago, which shows as "2 h ago" since hours round down.
        cache(now - 150 * 60000, it("bbc_world", "Saved older", 260, null), it("bbc_world", "Saved newer", 200, null));
        start();
        assertEquals(View.VISIBLE, feed.getVisibility());
        String tabs = "";
        for (int i = 0; i < feed.tabBar.getChildCount(); i++) tabs += ((TextView) feed.tabBar.getChildAt(i)).getText() + "|";
        assertEquals("Important|News|Tech|Education|", tabs);
        // The Important section's status says its stories are picked, not listed.
        assertTrue(status(), status().startsWith("Updated 2 h ago \u00B7 Picked automatically"));
        show(1);
        assertEquals("Updated 2 h ago \u00B7 2 headlines \u00B7 Pull down to refresh \u00B7 Long-press for more", status());
        // Items are listed newest first. The first row is 200 minutes old, which shows as "3 h
        // ago".
        assertEquals(Arrays.asList("Saved newer", "Saved older"), titles());
        assertEquals("BBC \u2013 World \u00B7 3 h ago", meta(0));
    }

    @Test
    public void pullToRefreshParsesRssAndAtomSavesAndNamesFailures() throws Exception {
        use("bbc_world", "verge", "ars");
        // The title's entities decode to markup, which is stripped, leaving "Rain & floods".
        // Images come from media:content, enclosure or an img in the description. The item with an
        // ftp link is dropped.
        doc("bbc_world", rss(
                item("&lt;b&gt;Rain&lt;/b&gt; &amp;amp; floods", 5, "<media:content url=\"http://127.0.0.1:1/r.jpg\" medium=\"image\"/>"),
                item("Budget vote", 60, "<enclosure url=\"https://127.0.0.1:1/b.jpg\" type=\"image/jpeg\"/>"),
                item("Old bridge", 3000, "<description>&lt;p&gt;&lt;img src=\"https://127.0.0.1:1/o.jpg?a=1&amp;amp;b=2\"&gt;</description>"),
                "<item><title>No web link</title><link>ftp://127.0.0.1/x</link></item>"));
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ENGLISH);
        // For Atom, the alternate link is chosen over self. The published date and media:thumbnail
        // are read.
        doc("verge", "<?xml version=\"1.0\"?><feed xmlns=\"http://www.w3.org/2005/Atom\"><title>V</title><entry><title>Chip launch</title>"
                + "<link rel=\"self\" href=\"https://127.0.0.1:1/self\"/><link rel=\"alternate\" href=\"http://127.0.0.1:1/chip\"/>"
                + "<published>" + iso.format(new Date(now - 30 * 60000)) + "</published>"
                + "<media:thumbnail url=\"https://127.0.0.1:1/c.jpg\"/></entry></feed>");
        start();
        show(1);
        new RefreshListener(feed).onRefresh();
        assertTrue(feed.refreshLayout.isRefreshing());
        assertEquals("Updating headlines\u2026", status());
        // The first refresh is still running, so this call fetches nothing more, as the single hit
        // shows.
        pull(); // a second pull while the first runs starts nothing more
        assertFalse(feed.refreshLayout.isRefreshing());
        assertEquals(1, (int) hits.get("/bbc_world"));
        // The third source has no document, gets a 500 and is named as unreachable. The first two
        // still update.
        assertEquals("Updated just now \u00B7 3 headlines \u00B7 Pull down to refresh \u00B7 Long-press for more"
                + " \u00B7 Couldn't reach: Ars Technica", status());
        assertEquals(Arrays.asList("Rain & floods", "Budget vote", "Old bridge"), titles());
        FeedItem rain = feed.visible.get(0);
        // The item's http link is stored as https.
        assertEquals("https://127.0.0.1:1/" + "&lt;b&gt;Rain&lt;/b&gt; &amp;amp; floods".hashCode(), rain.url);
        assertEquals("https://127.0.0.1:1/r.jpg", rain.imageUrl);
        assertEquals(now - 5 * 60000, rain.timestamp, 1000);
        assertEquals("https://127.0.0.1:1/b.jpg", feed.visible.get(1).imageUrl);
        assertEquals("https://127.0.0.1:1/o.jpg?a=1&b=2", feed.visible.get(2).imageUrl);
        // 3000 minutes is 50 hours, shown as "2 d ago".
        assertEquals("BBC \u2013 World \u00B7 2 d ago", meta(2));
        show(2);
        FeedItem chip = feed.visible.get(0);
        assertEquals(Arrays.asList("Chip launch", "https://127.0.0.1:1/chip", "https://127.0.0.1:1/c.jpg", "The Verge"),
                Arrays.asList(chip.title, chip.url, chip.imageUrl, chip.source));
        assertEquals(now - 30 * 60000, chip.timestamp, 1000);
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(cacheFile().toPath()), UTF_8));
        assertEquals(feed.lastUpdated, saved.getLong("at"));
        // All 4 items from both sources are saved with the refresh time, and a new activity loads
        // all 4.
        assertEquals(4, saved.getJSONArray("items").length());
        assertEquals(4, Ui.start().homeFeed.items.size());
    }

    @Test
    public void failedRefreshKeepsSavedHeadlinesOrSaysNoneCouldLoad() throws Exception {
        use("bbc_world");
        cache(now - 130 * 60000, it("bbc_world", "Saved", 140, null));
        start();
        pull();
        // When every source fails, the saved items stay. The status gives the cache's age (130
        // minutes is 2 h), and the file's time is not rewritten.
        assertEquals("Offline \u2013 showing saved headlines from 2 h ago.", status());
        assertEquals(1, feed.items.size());
        assertEquals(now - 130 * 60000, new JSONObject(new String(Files.readAllBytes(cacheFile().toPath()))).getLong("at"));

        assertTrue(cacheFile().delete());
        start();
        new RefreshListener(feed).onRefresh();
        // With no cache, the list shows a single loading row while the refresh runs.
        assertEquals("Loading headlines\u2026", ((TextView) feed.adapter.getView(0, null, feed.listView)).getText().toString());
        Ui.waitFor(() -> !feed.refreshing);
        assertEquals("Couldn't load headlines. Check your connection and pull down to retry.", status());
        assertEquals("No headlines yet. Pull down to refresh.", ((TextView) feed.adapter.getView(0, null, feed.listView)).getText().toString());
        // A refresh that loads nothing writes no cache file.
        assertFalse(cacheFile().exists());
    }

    @Test
    public void importantPicksCorroboratedAndPinnedStories() {
        use("guardian_world", "aljazeera", "bbc_world", "bbc_india", "hindu_top");
        String flood = "Monsoon floods submerge Chennai suburbs overnight", old = "Ancient temple restoration finishes early";
        // The flood story appears in four feeds. Two of the ids belong to one outlet, so that
        // counts as 3 sources.
        doc("guardian_world", rss(item(flood, 130, ""), item(old, 2400, "")));
        doc("aljazeera", rss(item(flood, 140, ""), item("Quiet festival draws small crowds", 5, "")));
        doc("bbc_world", rss(item(flood, 150, ""), item(old, 2410, "")));
        doc("bbc_india", rss(item(flood, 135, "")));
        doc("hindu_top", rss(item("Parliament passes railway budget", 200, "")));
        start();
        pull();
        assertTrue(status(), status().startsWith("Updated just now \u00B7 Picked automatically"));
        // Guardian, Al Jazeera and BBC (India and World being one outlet); the 40-hour-old story and a lone one are left out.
        assertEquals(Arrays.asList(flood, "Parliament passes railway budget"), titles());
        // The row uses the 130-minute copy, shown as 2 h, and adds the source count.
        assertEquals("The Guardian \u2013 World \u00B7 2 h ago \u00B7 in 3 sources", meta(0));
        // The other lone stories are left out, while the one from hindu_top is listed anyway.
        assertEquals("The Hindu \u2013 Top \u00B7 3 h ago", meta(1));
    }

    @Test
    public void sectionsListEnabledSourcesNewestFirstWithoutRepeatsUpTo150() throws Exception {
        FeedItem[] all = new FeedItem[163];
        // Item i is "Tech n" with n = 159 - i, published n minutes ago, so the titles run from
        // oldest to newest.
        for (int i = 0; i < 160; i++) all[i] = it("verge", "Tech " + (159 - i), 159 - i, null);
        all[160] = it("verge", "Repeat", -10, null);
        // The newest item repeats the URL of an earlier one and is dropped even though it is
        // newer.
        all[160].url = all[150].url;
        all[161] = it("ars", "Turned off", -20, null);
        all[162] = it("nasa", "Space", -30, null);
        cache(now - 90 * 60000, all);
        // The ars item is in a source switched off, and the nasa item belongs to another section.
        // Of the 160 Tech items, the 150 newest are shown.
        prefs().edit().putString("feedOff", "ars").commit();
        start();
        show(2);
        assertEquals(150, feed.visible.size());
        for (int k = 0; k < 150; k++) assertEquals("Tech " + k, feed.visible.get(k).title);
        assertTrue(status(), status().startsWith("Updated 1 h ago \u00B7 150 headlines"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real image decoding and downsampling
    public void thumbnailsAreFetchedOnceScaledCachedAndShownOnTheRowThatWantsThem() throws Exception {
        // The HTTPS image server uses a PKCS12 keystore from the build output with a fixed
        // password.
        KeyStore ks = KeyStore.getInstance("PKCS12");
        char[] pw = "yugstub".toCharArray();
        try (FileInputStream in = new FileInputStream("target/stub-keystore.p12")) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", serve);
        https.start();
        // There are 1000x800 and 300x200 PNGs, plus a path whose body is not an image.
        docs.put("/a.png", png(1000, 800));
        docs.put("/b.png", png(300, 200));
        docs.put("/bad.png", "not an image".getBytes(UTF_8));
        String base = "https://127.0.0.1:" + https.getAddress().getPort(), a = base + "/a.png", b = base + "/b.png";
        cache(now, it("bbc_world", "A", 1, a), it("bbc_world", "B", 2, b), it("bbc_world", "C", 3, base + "/bad.png"));
        start();
        show(1);
        View row = feed.adapter.getView(0, null, feed.listView);
        feed.adapter.getView(1, row, feed.listView); // the row is reused for B before A's image arrives
        View bad = feed.adapter.getView(2, null, feed.listView);
        // The wait lasts until no fetch is pending and B's bitmap is cached.
        Ui.waitFor(() -> feed.pendingImages.isEmpty() && feed.thumbnails.get(b) != null);
        // The reused row shows B at 300 wide, so A's late result was not put on a row that now
        // wants B.
        assertEquals(300, shown(row).getWidth());
        // A is stored downscaled to 250x200, a quarter on each side.
        assertEquals(Arrays.asList(250, 200), Arrays.asList(feed.thumbnails.get(a).getWidth(), feed.thumbnails.get(a).getHeight()));
        // An image that fails to decode hides the row's image view.
        assertEquals(View.GONE, bad.findViewWithTag("img").getVisibility());
        assertEquals(250, shown(feed.adapter.getView(0, null, feed.listView)).getWidth());
        assertTrue(feed.pendingImages.isEmpty());
        // Showing A again used the cached bitmap, so each image was fetched once.
        assertEquals(Arrays.asList(1, 1), Arrays.asList(hits.get("/a.png"), hits.get("/b.png")));
    }

    static byte[] png(int w, int h) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank ARGB_8888 bitmap of the given size is encoded as PNG at full quality.
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    static Bitmap shown(View row) {
        return ((BitmapDrawable) ((ImageView) row.findViewWithTag("img")).getDrawable()).getBitmap();
    }

    @Test
    public void tapOpensHeadlineInCurrentTab() throws Exception {
        FeedItem first = it("bbc_world", "First", 1, null), second = it("bbc_world", "Second", 2, null);
        cache(now, first, second);
        start();
        show(1);
        // A tap loads the story in the current tab, opens no new tab and hides the feed.
        feed.listView.performItemClick(feed.adapter.getView(1, null, feed.listView), 1, 1);
        assertEquals(1, app.tabs.size());
        assertEquals(second.url, shadowOf(app.currentTab.webView).getLastLoadedUrl());
        assertEquals(second.url, app.urlBar.getText().toString());
        assertEquals(View.GONE, feed.getVisibility());
    }

    void longPress(String action) {
        // A long press on row 0 opens the Story menu. Clicking the action's row must also dismiss
        // that menu.
        feed.listView.getOnItemLongClickListener().onItemLongClick(feed.listView, null, 0, 0);
        AlertDialog menu = Ui.dialog();
        assertEquals("Story", shadowOf(menu).getTitle().toString());
        row(dialogView(), action).performClick();
        assertFalse(menu.isShowing());
    }

    @Test
    public void longPressOpensOpensInNewTabSummarizesAndShares() throws Exception {
        FeedItem story = it("bbc_world", "Story", 1, null);
        cache(now, story);
        start();
        show(1);
        longPress("Open");
        assertEquals(story.url, shadowOf(app.currentTab.webView).getLastLoadedUrl());
        TabState first = app.currentTab;
        longPress("Open in new tab");
        assertEquals(2, app.tabs.size());
        assertTrue(app.currentTab != first);
        WebView wv = app.currentTab.webView;
        assertEquals(story.url, shadowOf(wv).getLastLoadedUrl());

        // showHomePage brings back the feed while the second tab stays in front.
        app.showHomePage();
        longPress("Summarize with Yug AI");
        // Summarize loads the story and marks the tab as pending. The summary dialog waits until
        // the page finishes.
        assertTrue(app.currentTab.summarizePending);
        assertEquals(story.url, shadowOf(wv).getLastLoadedUrl());
        assertNull(app.appRunner.dialog);
        // The page finish shows the dialog, asks its WebView to show the page view and shows a
        // toast.
        shadowOf(wv).getWebViewClient().onPageFinished(wv, story.url);
        assertTrue(((Dialog) app.appRunner.dialog).isShowing());
        assertEquals("window.yugShow&&yugShow(\"page\")", shadowOf((WebView) app.appRunner.webView).getLastEvaluatedJavascript());
        assertEquals("Tap Summarize to summarize this article.", Ui.toast());

        app.showHomePage();
        longPress("Share");
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Share sends the title and URL, separated by a newline, through a chooser.
        assertEquals("Story\n" + story.url, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    static Switch toggle(String source) {
        // In a source row, child 1 is the label and child 2 the Switch.
        return (Switch) ((LinearLayout) row(dialogView(), source)).getChildAt(2);
    }

    @Test
    public void feedSourceSwitchesAreSavedSurviveRestartAndFilterTheLists() {
        use("bbc_world", "guardian_world", "npr");
        // feedOn is emptied, so a source that is off by default shows unchecked. A source missing
        // from feedOff shows checked.
        prefs().edit().putString("feedOn", "").commit();
        for (String id : new String[] {"bbc_world", "guardian_world", "npr"}) doc(id, rss(item("Story from " + id, 5, "")));
        start();
        // Settings entry 4 opens the settings list, where the sources row lives.
        new SettingsMenuTask(app, 4).run();
        row(dialogView(), "Home feed sources").performClick();
        assertEquals("Home feed sources", shadowOf(Ui.dialog()).getTitle().toString());
        ArrayList<String> order = new ArrayList<>();
        ViewGroup list = (ViewGroup) ((ViewGroup) dialogView()).getChildAt(0);
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            // Section headers are plain TextViews and source rows are LinearLayouts labelled at
            // child 1. The 32 rows are 27 sources and 5 headers in section order.
            order.add(((TextView) (v instanceof LinearLayout ? ((LinearLayout) v).getChildAt(1) : v)).getText().toString());
        }
        assertEquals(32, order.size());
        assertEquals(Arrays.asList(0, 12, 13, 20, 21), Arrays.asList(order.indexOf("News \u2013 India & World"),
                order.indexOf("NPR \u2013 News"), order.indexOf("Tech"), order.indexOf("Mint \u2013 Technology"),
                order.indexOf("Education & Science")));
        assertEquals(Arrays.asList(false, true, false), Arrays.asList(toggle("NPR \u2013 News").isChecked(),
                toggle("The Guardian \u2013 World").isChecked(), toggle("The Verge").isChecked()));
        // Each row tap flips its switch and saves to feedOn or feedOff at once.
        row(dialogView(), "NPR \u2013 News").performClick();
        row(dialogView(), "The Guardian \u2013 World").performClick();
        assertTrue(prefs().getString("feedOn", "").contains("npr"));
        assertTrue(prefs().getString("feedOff", "").contains("guardian_world"));
        // Confirming starts a refresh that skips the source just turned off.
        Ui.press(AlertDialog.BUTTON_POSITIVE);
        Ui.waitFor(() -> !feed.refreshing);
        assertEquals(null, hits.get("/guardian_world"));
        show(1);
        assertEquals(Arrays.asList("Story from bbc_world", "Story from npr"), titles());

        start();
        // Entry 19 opens the sources list directly. The restarted app shows the saved switch
        // states.
        new SettingsMenuTask(app, 19).run();
        assertEquals(Arrays.asList(true, false), Arrays.asList(toggle("NPR \u2013 News").isChecked(),
                toggle("The Guardian \u2013 World").isChecked()));
        // Turning a source off filters the cached list without a refresh.
        row(dialogView(), "NPR \u2013 News").performClick();
        show(1);
        assertEquals(Arrays.asList("Story from bbc_world"), titles());
    }
}
