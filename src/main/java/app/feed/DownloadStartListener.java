/*
 * Receives download starts from a tab's WebView and forwards them to MainActivity.startDownload
 * along with the tab they came from.
 */
package app.feed;

import android.webkit.DownloadListener;

import app.chundu.yug.MainActivity;

public final class DownloadStartListener implements DownloadListener {
    public final MainActivity activity;
    public final TabState tab;

    public DownloadStartListener(MainActivity mainActivity, TabState tabState) {
        this.activity = mainActivity;
        this.tab = tabState;
    }

    @Override // android.webkit.DownloadListener
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        // The content length is not passed on.
        this.activity.startDownload(this.tab, url, userAgent, contentDisposition, mimeType);
    }
}
