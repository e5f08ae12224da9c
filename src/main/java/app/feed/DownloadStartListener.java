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
    public final void onDownloadStart(String str, String str2, String str3, String str4, long j) {
        this.activity.startDownload(this.tab, str, str2, str3, str4);
    }
}
