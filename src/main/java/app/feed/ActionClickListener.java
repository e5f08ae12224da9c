/*
 * Runs the choice from a confirmation dialog against the shared MainActivity state. The action
 * code is fixed when the listener is built, and the dialog's `which` argument is ignored. Each
 * branch works directly on activity fields: the home feed, the ad-block flag and preference, the
 * current tab, or the tab list.
 */
package app.feed;

import android.content.DialogInterface;

import app.chundu.yug.MainActivity;

public final class ActionClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public ActionClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Action codes: 0 refreshes the home feed if one exists, 1 turns ad blocking on and 2
        // turns it off. Any other code clears stored history and each tab's back/forward list.
        switch (action) {
            case 0: {
                FeedView overlay = activity.homeFeed;
                if (overlay != null) overlay.refresh();
                break;
            }
            case 1: {
                activity.adBlockEnabled = true;
                // The preference is written before applyAdBlockSetting runs, and the current tab
                // reloads last so its page loads again after the change. With no current tab,
                // nothing reloads.
                activity.prefs.edit().putBoolean("adblock", true).apply();
                activity.applyAdBlockSetting();
                if (activity.currentTab != null) activity.currentTab.webView.reload();
                break;
            }
            case 2: {
                activity.adBlockEnabled = false;
                activity.prefs.edit().putBoolean("adblock", false).apply();
                activity.applyAdBlockSetting();
                if (activity.currentTab != null) activity.currentTab.webView.reload();
                break;
            }
            default: {
                activity.prefs.edit().remove("history").apply();
                // Removing the stored "history" key does not touch the WebViews, so each tab's
                // back/forward list is cleared here as well.
                for (TabState t : activity.tabs) t.webView.clearHistory();
                activity.showToast("History cleared.");
                break;
            }
        }
    }
}
