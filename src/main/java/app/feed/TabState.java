/*
 * Holds the mutable state of one browser tab, shared by its WebView clients and the activity. The
 * volatile fields are also read or written in shouldInterceptRequest, which WebView calls on a
 * background thread.
 */
package app.feed;

import android.webkit.WebView;

public final class TabState {
    public WebView webView;
    public String httpAllowedHost;
    public String title;
    public volatile String currentUrl;
    public volatile String currentHost;
    public volatile int blockedCount;
    public boolean incognito;
    public boolean desktopSite;
    public boolean summarizePending;
    public boolean localPage;
    public volatile boolean loading;
    public String lastUrl;
}
