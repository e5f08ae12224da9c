/*
 * Passes one tab's page events to the activity: load progress moves the shared progress bar only
 * while this tab is current, and each received title is stored on the tab, visible or not.
 */
package app.feed;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

import app.chundu.yug.MainActivity;

public final class TabChromeClient extends WebChromeClient {
    public final MainActivity activity;
    public final TabState tab;

    public TabChromeClient(MainActivity activity, TabState tab) {
        this.activity = activity;
        this.tab = tab;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        MainActivity a = this.activity;
        if (tab == a.currentTab) {
            a.progressBar.setProgress(newProgress);
        }
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        tab.title = title;
    }
}
