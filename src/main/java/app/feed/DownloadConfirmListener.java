/*
 * Starts a file download through the system DownloadManager when the user confirms the download
 * dialog, using the URL, type, user agent and file name captured from the tab.
 */
package app.feed;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;

import app.chundu.yug.MainActivity;

public final class DownloadConfirmListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String fileName;
    public final String mimeType;
    public final TabState tab;
    public final String url;
    public final String userAgent;

    public DownloadConfirmListener(MainActivity mainActivity, String str, String str2, TabState tabState, String str3, String str4) {
        this.activity = mainActivity;
        this.url = str;
        this.mimeType = str2;
        this.tab = tabState;
        this.userAgent = str3;
        this.fileName = str4;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        String str = this.url;
        String str2 = this.mimeType;
        TabState tabState = this.tab;
        String str3 = this.userAgent;
        String str4 = this.fileName;
        MainActivity mainActivity = this.activity;
        mainActivity.getClass();
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(str));
            request.setMimeType(str2);
            // Cookies from the shared CookieManager are sent only for non-incognito tabs, and only
            // when a cookie exists for the URL.
            if (!tabState.incognito) {
                String cookie = CookieManager.getInstance().getCookie(str);
                if (cookie != null) {
                    request.addRequestHeader("Cookie", cookie);
                }
            }
            request.addRequestHeader("User-Agent", str3);
            request.setTitle(str4);
            // The system notification shows during the download and stays after it completes.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The file goes to the public Downloads folder under the given name.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, str4);
            ((DownloadManager) mainActivity.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
            mainActivity.showToast("Downloading " + str4);
        } catch (Exception e) {
            mainActivity.showToast("Download failed: " + e.getMessage());
        }
    }
}
