/*
 * Handles taps on the browser's toolbar, overflow-menu and find-bar buttons. The action number
 * given at construction picks one of twelve branches, and nearly all of them act on MainActivity's
 * current tab. Branches that need a tab return quietly when there is none. The menu branch builds
 * a popup whose rows each run a SettingsMenuTask.
 */
package app.feed;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;

import tasks.FeedRefreshTask;

import app.chundu.yug.MainActivity;
import app.chundu.yug.R;

public final class ToolbarClickListener implements View.OnClickListener {
    /**
     * 0 is site info, 1 is stop or reload, 2 is home, 3 is tab list, 4 is the overflow menu, 5 is
     * the blocker dialog, 6 is the chat app, 7 and 8 are find previous and next, 9 closes find, 10
     * goes back, and any other value goes forward.
     */
    public final int action;
    public final MainActivity activity;

    public ToolbarClickListener(MainActivity mainActivity, int i) {
        this.action = i;
        this.activity = mainActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Only the menu branch uses this, as its row index.
        int i = 0;
        switch (this.action) {
            case 0:
                MainActivity mainActivity = this.activity;
                TabState tab = mainActivity.currentTab;
                if (tab != null) {
                    String url = tab.webView.getUrl();
                    String str = "This is Yug's start page.";
                    // A null address, or one not starting with "http", counts as the start page.
                    // The "http" check also matches https addresses, which the inner test then
                    // separates.
                    if (url != null && url.startsWith("http")) {
                        if (url.startsWith("https://")) {
                            StringBuilder sb = new StringBuilder("Connection is secure (HTTPS).\n");
                            sb.append(Uri.parse(url).getHost());
                            str = sb.toString();
                        } else {
                            str = "Connection is NOT secure (HTTP). Information you send to " + Uri.parse(url).getHost() + " could be read by others.";
                        }
                    }
                    new AlertDialog.Builder(mainActivity).setTitle("Site information").setMessage(str).setPositiveButton("OK", null).show();
                    return;
                }
                return;
            case 1:
                MainActivity mainActivity2 = this.activity;
                TabState tab2 = mainActivity2.currentTab;
                if (tab2 != null) {
                    // The button acts as a toggle: a tab that is still loading is stopped, and an
                    // idle one is reloaded.
                    boolean z = tab2.loading;
                    WebView webView = mainActivity2.currentTab.webView;
                    if (z) {
                        webView.stopLoading();
                        return;
                    } else {
                        webView.reload();
                        return;
                    }
                }
                return;
            case 2:
                this.activity.showHomePage();
                return;
            case 3:
                this.activity.showTabList();
                return;
            case 4:
                final MainActivity mainActivity3 = this.activity;
                mainActivity3.getClass();
                LinearLayout linearLayout = new LinearLayout(mainActivity3);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.setPadding(0, mainActivity3.dp(6), 0, mainActivity3.dp(6));
                ScrollView scrollView = new ScrollView(mainActivity3);
                scrollView.addView(linearLayout);
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setCornerRadius(mainActivity3.dp(14));
                // In dark mode the background is a fixed dark colour; otherwise it is white.
                gradientDrawable.setColor(mainActivity3.darkMode ? Color.parseColor("#262634") : Color.WHITE);
                scrollView.setBackground(gradientDrawable);
                // A focusable popup lets back and outside touches dismiss it.
                final PopupWindow popupWindow = new PopupWindow(scrollView, mainActivity3.dp(260), ViewGroup.LayoutParams.WRAP_CONTENT, true);
                popupWindow.setElevation(mainActivity3.dp(10));
                // Together with focusability, this lets a touch outside the popup close it.
                popupWindow.setOutsideTouchable(true);
                // Each row: icon resource, label, action run after the popup is dismissed
                Object[][] rows = {new Object[]{R.drawable.ic_new_tab, "New tab", new SettingsMenuTask(mainActivity3, 0)}, new Object[]{R.drawable.ic_incognito, "New incognito tab", new SettingsMenuTask(mainActivity3, 5)}, new Object[]{R.drawable.ic_bookmark_add, "Add bookmark", new SettingsMenuTask(mainActivity3, 6)}, new Object[]{R.drawable.ic_bookmarks, "Bookmarks", new SettingsMenuTask(mainActivity3, 7)}, new Object[]{R.drawable.ic_history, "History", new SettingsMenuTask(mainActivity3, 8)}, new Object[]{R.drawable.ic_download, "Downloads", new SettingsMenuTask(mainActivity3, 9)}, new Object[]{R.drawable.ic_share, "Share page", new SettingsMenuTask(mainActivity3, 10)}, new Object[]{R.drawable.ic_find, "Find in page", new SettingsMenuTask(mainActivity3, 11)}, new Object[]{R.drawable.ic_desktop, mainActivity3.currentTab != null && mainActivity3.currentTab.desktopSite ? "Desktop site  ✓" : "Desktop site", new SettingsMenuTask(mainActivity3, 12)}, new Object[]{R.drawable.ic_chat, "Yug AI chat", new SettingsMenuTask(mainActivity3, 13)}, new Object[]{R.drawable.ic_summarize, "AI: summarize / ask this page", new SettingsMenuTask(mainActivity3, 1)}, new Object[]{R.drawable.ic_apps, "My Apps & App Creator", new SettingsMenuTask(mainActivity3, 2)}, new Object[]{R.drawable.ic_code, "Code helper", new SettingsMenuTask(mainActivity3, 3)}, new Object[]{R.drawable.ic_settings, "Settings & About", new SettingsMenuTask(mainActivity3, 4)}};
                while (i < rows.length) {
                    Object[] row = rows[i];
                    // Each row's action is wrapped in a FeedRefreshTask that also holds the popup.
                    linearLayout.addView(mainActivity3.createMenuRow(((Integer) row[0]).intValue(), (String) row[1], new FeedRefreshTask(popupWindow, 2, (Runnable) row[2])));
                    i++;
                }
                // The popup sits 8dp from the end edge and 60dp above the bottom.
                popupWindow.showAtLocation(view, Gravity.BOTTOM | Gravity.END, mainActivity3.dp(8), mainActivity3.dp(60));
                return;
            case 5:
                final MainActivity mainActivity4 = this.activity;
                TabState tab3 = mainActivity4.currentTab;
                final String currentHost = tab3 == null ? null : tab3.currentHost;
                TabState tab4 = mainActivity4.currentTab;
                // Without a current tab, the blocked count is 0.
                int blocked = tab4 != null ? tab4.blockedCount : 0;
                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity4).setTitle("Ad & tracker blocker");
                // When blocking is off, only a turn-on button is offered. The neutral turn-off
                // button below is added in every case.
                if (!mainActivity4.adBlockEnabled) {
                    builder.setMessage("The blocker is off.").setPositiveButton("Turn on", new ActionClickListener(mainActivity4, 1));
                } else if (currentHost == null) {
                    builder.setMessage("Open a website to see what Yug blocks.");
                } else {
                    boolean allowed = mainActivity4.allowedSites.contains(currentHost);
                    // The host's presence in allowedSites decides both the message and the toggle
                    // button. The plural "s" is left off only when the count is 1, so 0 reads "0
                    // ad/tracker requests".
                    builder.setMessage(allowed ? "Ads and trackers are allowed on " + currentHost + "." : blocked + " ad/tracker request" + (blocked == 1 ? "" : "s") + " blocked on " + currentHost + ".").setPositiveButton(allowed ? "Block on this site" : "Allow on this site", new SiteAllowListener(mainActivity4, allowed, currentHost));
                }
                builder.setNeutralButton("Turn blocker off", new ActionClickListener(mainActivity4, 2)).setNegativeButton("Close", null).show();
                return;
            case 6:
                this.activity.appRunner.showAppDialog("chat");
                return;
            case 7:
                TabState tab5 = this.activity.currentTab;
                if (tab5 != null) {
                    // findNext(false) moves to the previous match, and true in the next branch
                    // moves to the following one.
                    tab5.webView.findNext(false);
                    return;
                }
                return;
            case 8:
                TabState tab6 = this.activity.currentTab;
                if (tab6 != null) {
                    tab6.webView.findNext(true);
                    return;
                }
                return;
            case 9:
                MainActivity mainActivity5 = this.activity;
                // The highlighted matches are cleared as well.
                mainActivity5.findBar.setVisibility(View.GONE);
                TabState tab7 = mainActivity5.currentTab;
                if (tab7 != null) {
                    tab7.webView.clearMatches();
                }
                // The keyboard is hidden even when there is no current tab.
                mainActivity5.hideKeyboard();
                return;
            case 10:
                MainActivity mainActivity6 = this.activity;
                TabState tab8 = mainActivity6.currentTab;
                // The back button does nothing when the tab has no history to go back to.
                if (tab8 == null || !tab8.webView.canGoBack()) {
                    return;
                }
                mainActivity6.currentTab.webView.goBack();
                return;
            default:
                MainActivity mainActivity7 = this.activity;
                TabState tab9 = mainActivity7.currentTab;
                // The forward button does nothing when the tab has no forward history.
                if (tab9 == null || !tab9.webView.canGoForward()) {
                    return;
                }
                mainActivity7.currentTab.webView.goForward();
                return;
        }
    }
}
