/*
 * Reads a tab's visible text on the UI thread and hands it to the page's callback cb through a
 * kind-0 PageReadRunnable, which decodes the quoted script result.
 */
package app.feed;

import app.chundu.yug.MainActivity;

/** Reads the text of the tab at index, as PageReadRunnable kind 0 does for the current tab. */
public final class TabTextRunnable implements Runnable {
    public final int index;
    public final long cb;
    public final JsBridge bridge;

    public TabTextRunnable(int index, long cb, JsBridge bridge) {
        this.index = index;
        this.cb = cb;
        this.bridge = bridge;
    }

    @Override
    public final void run() {
        MainActivity activity = (MainActivity) bridge.host.activity;
        // An index of 3 with three tabs open, a negative index, or a tab with no WebView is
        // refused here.
        if (index < 0 || index >= activity.tabs.size() || activity.tabs.get(index).webView == null) {
            bridge.host.postToUi(cb, false, "No such tab.");
            return;
        }
        activity.tabs.get(index).webView.evaluateJavascript(PageReadRunnable.PAGE_TEXT_JS, new PageReadRunnable(0, cb, bridge));
    }
}
