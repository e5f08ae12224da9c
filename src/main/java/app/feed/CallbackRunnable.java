/*
 * Sends a result back to page script by calling yugCb with the callback id, a success flag and the
 * payload as a quoted JavaScript string literal. The call goes to whatever WebView the host holds
 * when the runnable runs, and it is dropped when there is none.
 */
package app.feed;

import android.webkit.WebView;

import org.json.JSONObject;

public final class CallbackRunnable implements Runnable {
    public final AppManager host;
    public final long callbackId;
    public final boolean success;
    public final String payload;

    public CallbackRunnable(AppManager host, long callbackId, boolean success, String payload) {
        this.host = host;
        this.callbackId = callbackId;
        this.success = success;
        this.payload = payload;
    }

    @Override
    public void run() {
        WebView webView = (WebView) host.webView;
        if (webView != null) {
            webView.evaluateJavascript("yugCb(" + this.callbackId + "," + this.success + "," + JSONObject.quote(this.payload) + ")", null);
        }
    }
}
