package app.feed;

import android.webkit.WebView;

import org.json.JSONObject;

public final class CallbackRunnable implements Runnable {
    public final AppManager tabHolder;
    public final long callbackId;
    public final boolean success;
    public final String payload;

    public CallbackRunnable(AppManager tabHolder, long callbackId, boolean success, String payload) {
        this.tabHolder = tabHolder;
        this.callbackId = callbackId;
        this.success = success;
        this.payload = payload;
    }

    @Override
    public void run() {
        WebView webView = (WebView) tabHolder.webView;
        if (webView != null) {
            // quote turns payload into a valid JS string literal, and success prints as true or
            // false. The callback is dropped if the view is gone.
            webView.evaluateJavascript("yugCb(" + this.callbackId + "," + this.success + "," + JSONObject.quote(this.payload) + ")", null);
        }
    }
}
