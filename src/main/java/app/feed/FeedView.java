/*
 * Builds a headline screen from a row of section tabs, a status line and a pull-to-refresh list,
 * and fills its article list from feed-cache.json in the app files directory when it is
 * constructed. updateView is the path from state to screen: it restyles the tabs for the current
 * section, keeps only articles from enabled sources, fills visible for that section and tells the
 * adapter to redraw. refresh starts a FeedRefreshTask on a new thread and uses the refreshing flag
 * to stop a second one from starting. The adapter reads visible, refreshing and section from this
 * view, and loads thumbnails through its executor, bitmap cache and pending-URL set.
 */
package app.feed;

import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.chundu.yug.MainActivity;
import app.chundu.yug.R;

import listeners.RefreshListener;
import tasks.FeedRefreshTask;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class FeedView extends LinearLayout {
    public final MainActivity activity;
    public final SharedPreferences prefs;
    /**
     * Id of the selected tab, compared with the SECTIONS ids and the tab tags; "top" makes
     * updateView pick stories automatically.
     */
    public String section = "top";
    /**
     * All loaded articles, before any filtering by source or section.
     */
    public ArrayList<FeedItem> items = new ArrayList<>();
    /**
     * The rows the list shows; updateView replaces it with a new list on each call, and the
     * adapter indexes rows into it.
     */
    public ArrayList<FeedItem> visible = new ArrayList<>();
    public final LinearLayout tabBar;
    public final TextView statusView;
    public final SwipeRefreshLayout refreshLayout;
    public final ListView listView;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * The default sizeOf counts entries, so the cache holds at most 60 bitmaps, keyed by image
     * URL.
     */
    public final LruCache<String, Bitmap> thumbnails = new LruCache<>(60);
    /**
     * The adapter adds a URL here before it submits the download, and a URL already in the set is
     * not submitted again.
     */
    public final Set<String> pendingImages = Collections.synchronizedSet(new HashSet<>());
    public final HeadlineAdapter adapter;
    public long lastUpdated;
    /**
     * Set by refresh to block overlapping refreshes; the adapter also reads it to choose its
     * empty-list message.
     */
    public boolean refreshing;
    /**
     * Result of the last pickTopStories call, reused while cacheKey still matches.
     */
    public ArrayList<FeedItem> topCache;
    public String cacheKey;

    /**
     * Pairs of section id and tab label, in tab order; tab i uses icon SECTION_ICONS[i], so both
     * arrays must keep the same length and order.
     */
    public static final String[][] SECTIONS = {
            {"top", "Important"}, {"news", "News"}, {"tech", "Tech"}, {"edu", "Education"}};
    // Drawable resource ids of the section tab icons.
    public static final int[] SECTION_ICONS = {
            R.drawable.ic_top_stories, R.drawable.ic_newspaper, R.drawable.ic_memory, R.drawable.ic_school};

    public FeedView(MainActivity context) {
        super(context);
        this.adapter = new HeadlineAdapter(this);
        this.activity = context;
        prefs = context.prefs;
        setOrientation(VERTICAL);
        setBackgroundColor(context.backgroundColor);
        setClickable(true);

        HorizontalScrollView scroller = new HorizontalScrollView(context);
        scroller.setHorizontalScrollBarEnabled(false);
        tabBar = new LinearLayout(context);
        tabBar.setPadding(context.dp(8), context.dp(6), context.dp(8), context.dp(2));
        scroller.addView(tabBar);
        addView(scroller);
        // Each tab is tagged with its section id, which updateView compares with section to
        // highlight the active tab.
        for (int i = 0; i < SECTIONS.length; i++) {
            final String id = SECTIONS[i][0];
            TextView tab = new TextView(context);
            tab.setText(SECTIONS[i][1]);
            tab.setTextSize(14);
            tab.setGravity(Gravity.CENTER_VERTICAL);
            tab.setCompoundDrawablesRelativeWithIntrinsicBounds(SECTION_ICONS[i], 0, 0, 0);
            tab.setCompoundDrawablePadding(context.dp(6));
            tab.setPadding(context.dp(12), 0, context.dp(14), 0);
            tab.setMinHeight(context.dp(40));
            tab.setTag(id);
            tab.setContentDescription(SECTIONS[i][1] + " stories");
            tab.setOnClickListener(new QueryClickListener(this, id));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, context.dp(40));
            lp.rightMargin = context.dp(6);
            tabBar.addView(tab, lp);
        }

        statusView = new TextView(context);
        statusView.setTextSize(12);
        statusView.setTextColor(0xFF888888);
        statusView.setPadding(context.dp(16), context.dp(4), context.dp(16), context.dp(4));
        addView(statusView);

        refreshLayout = new SwipeRefreshLayout(context);
        refreshLayout.setColorSchemeColors(0xFF3F2AC4, 0xFF00B4BE);
        listView = new ListView(context);
        listView.setDivider(null);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new TabItemClickListener(this, context));
        listView.setOnItemLongClickListener(new TabItemLongClickListener(this));
        TextView footer = new TextView(context);
        footer.setText("Headlines come straight from each publisher's public feed. Yug adds no tracking.\n"
                + "\u00A9 2026 Acme Labs. All rights reserved.");
        footer.setTextSize(11);
        footer.setTextColor(0xFF888888);
        footer.setGravity(Gravity.CENTER);
        footer.setPadding(context.dp(16), context.dp(16), context.dp(16), context.dp(24));
        // Passing false makes the footer unselectable, so taps on it do not reach the item click
        // listener.
        listView.addFooterView(footer, null, false);
        refreshLayout.addView(listView);
        refreshLayout.setOnRefreshListener(new RefreshListener(this));
        // Zero height with weight 1 gives the refresh layout all the height left below the tabs
        // and the status line.
        addView(refreshLayout, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // Show the last refresh immediately on launch.
        try {
            File cacheFile = new File(context.getFilesDir(), "feed-cache.json");
            if (cacheFile.exists()) {
                // The buffer is sized to the file length, and the loop keeps reading because a
                // single read may return fewer bytes than asked.
                byte[] bytes = new byte[(int) cacheFile.length()];
                try (FileInputStream in = new FileInputStream(cacheFile)) {
                    int offset = 0;
                    while (offset < bytes.length) {
                        int read = in.read(bytes, offset, bytes.length - offset);
                        if (read < 0) break;
                        offset += read;
                    }
                }
                JSONObject cache = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                // A missing "at" yields 0, which updateView treats as no known update time and
                // leaves out of the status line.
                lastUpdated = cache.optLong("at");
                items = FeedParser.parseArticles(cache.optJSONArray("items"));
            }
        } catch (Exception ignored) {
            // An unreadable cache leaves the list empty until the next refresh.
        }
        // Runs even when no cache was read, so the tabs get styled and the list shows its
        // empty-state row.
        updateView();
    }

    /**
     * Reads the comma-separated feedOn and feedOff preferences; a source is enabled when it is
     * listed in feedOn, or when it is on by default and not listed in feedOff. Because feedOn is
     * checked first, a source listed in both is enabled.
     */
    public final HashSet<String> enabledSourceIds() {
        HashSet<String> off = new HashSet<>(Arrays.asList(prefs.getString("feedOff", "").split(",")));
        HashSet<String> on = new HashSet<>(Arrays.asList(prefs.getString("feedOn", "").split(",")));
        HashSet<String> enabled = new HashSet<>();
        for (FeedSource source : FeedParser.SOURCES) {
            if (on.contains(source.id) || (source.defaultOn && !off.contains(source.id))) {
                enabled.add(source.id);
            }
        }
        return enabled;
    }

    public final void refresh() {
        // Only one refresh runs at a time; further calls return at once until refreshing is
        // cleared.
        if (refreshing) return;
        refreshing = true;
        refreshLayout.setRefreshing(true);
        statusView.setText("Updating headlines\u2026");
        // The enabled ids are read here on the calling thread and passed to the task as a set.
        HashSet<String> enabled = enabledSourceIds();
        new Thread(new FeedRefreshTask(this, 1, enabled)).start();
    }

    /**
     * Rebuilds visible from items for the current section and rewrites the status text; call it
     * after items, section or the source preferences change.
     */
    public final void updateView() {
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            TextView tab = (TextView) tabBar.getChildAt(i);
            boolean active = section.equals(tab.getTag());
            GradientDrawable pill = new GradientDrawable();
            pill.setCornerRadius(activity.dp(20));
            // The active tab gets a filled pill in an accent chosen by dark mode, and the others
            // use the surface color.
            pill.setColor(active ? Color.parseColor(activity.darkMode ? "#3A2F8A" : "#E3DEFF") : activity.surfaceColor);
            tab.setBackground(pill);
            tab.setTextColor(active ? Color.parseColor(activity.darkMode ? "#FFFFFF" : "#2A1B9A") : activity.textColor);
            tab.setTypeface(active ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            tab.setCompoundDrawableTintList(ColorStateList.valueOf(
                    active ? Color.parseColor(activity.darkMode ? "#B9AEFF" : "#3F2AC4") : activity.textColor));
            tab.setSelected(active);
        }
        HashSet<String> enabled = enabledSourceIds();
        ArrayList<FeedItem> enabledItems = new ArrayList<>();
        for (FeedItem article : items) {
            // Articles are kept when article.id matches an enabled source id.
            if (enabled.contains(article.id)) enabledItems.add(article);
        }
        String text;
        if (section.equals("top")) {
            // The memo key joins the article count, the first and last URLs, and currentTimeMillis
            // divided by 600000, a value that advances once every ten minutes. Top stories are
            // recomputed when any part changes, so a change inside the list that keeps its size
            // and both ends reuses the old picks until the next ten-minute step.
            String key = enabledItems.size() + "|"
                    + (enabledItems.isEmpty() ? "" :
                    enabledItems.get(0).url + enabledItems.get(enabledItems.size() - 1).url)
                    + "|" + (System.currentTimeMillis() / 600000);
            if (!key.equals(cacheKey) || topCache == null) {
                topCache = FeedParser.pickTopStories(enabledItems, System.currentTimeMillis());
                cacheKey = key;
            }
            // The list is copied so that later changes to visible do not alter the cached picks.
            visible = new ArrayList<>(topCache);
        } else {
            visible = new ArrayList<>();
            HashSet<String> seen = new HashSet<>();
            for (FeedItem article : enabledItems) {
                // seen.add returns false for a URL already taken, so only the first article with
                // each URL is kept.
                if (article.section.equals(section) && seen.add(article.url)) visible.add(article);
            }
            visible.sort(new SortComparator(2));
            // The cap is applied after sorting, so the 150 articles kept are the first in
            // SortComparator(2) order.
            if (visible.size() > 150) visible = new ArrayList<>(visible.subList(0, 150));
        }
        // For example, a last refresh five minutes ago gives the prefix "Updated 5 min ago · ".
        String updated = lastUpdated != 0 ? "Updated " + formatAge(lastUpdated) + " \u00B7 " : "";
        if (section.equals("top")) {
            text = updated + "Picked automatically: stories carried by several sources or at the top of top-stories feeds. This is a rough guess, not an editor's choice.";
        } else {
            text = updated + visible.size() + " headlines \u00B7 Pull down to refresh \u00B7 Long-press for more";
        }
        statusView.setText(text);
        adapter.notifyDataSetChanged();
    }

    /**
     * Formats the age of a millisecond timestamp in whole minutes: under 1 is "just now", under 60
     * is minutes, under 2880 (48 h) is hours, and anything older is days. For example, 90 minutes
     * gives "1 h ago" and 3000 minutes gives "2 d ago"; a future time gives a negative delta and
     * so "just now", and a time of 0 or less gives an empty string.
     */
    public static String formatAge(long time) {
        if (time <= 0) return "";
        long delta = (System.currentTimeMillis() - time) / 60000;
        if (delta < 1) return "just now";
        if (delta < 60) return delta + " min ago";
        if (delta < 60 * 48) return delta / 60 + " h ago";
        return delta / 1440 + " d ago";
    }
}
