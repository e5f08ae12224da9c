/*
 * Updates the find bar's match counter from a WebView's find results, but only for the tab
 * currently shown.
 */
package app.feed;

import android.webkit.WebView;

import app.chundu.yug.MainActivity;

public final class FindResultListener implements WebView.FindListener {
    public final MainActivity activity;
    public final TabState tab;

    public FindResultListener(MainActivity mainActivity, TabState tabState) {
        this.activity = mainActivity;
        this.tab = tabState;
    }

    @Override // android.webkit.WebView.FindListener
    public final void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting) {
        MainActivity mainActivity = this.activity;
        // Partial counts and results from background tabs are ignored.
        if (this.tab == mainActivity.currentTab && isDoneCounting) {
            // The ordinal is zero-based, so +1 is added. For example, ordinal 0 of 5 shows "1/5",
            // and no matches shows "0/0".
            mainActivity.matchCount.setText(numberOfMatches == 0 ? "0/0" : (activeMatchOrdinal + 1) + "/" + numberOfMatches);
        }
    }
}
