/*
 * Reports the end of a bridge call to the page by calling yugDone with the call id, the result and
 * the error. Each string is quoted by JSONObject.quote as a JavaScript literal, and a missing
 * value becomes null. Nothing is sent when the host has no WebView.
 */
package app.feed;

import android.webkit.WebView;

import org.json.JSONObject;

public final class JsCallbackTask implements Runnable {
    public final JsBatcher owner;
    public final long callId;
    public final String result;
    public final String error;

    public JsCallbackTask(JsBatcher owner, long callId, String result, String error) {
        this.owner = owner;
        this.callId = callId;
        this.result = result;
        this.error = error;
    }

    @Override
    public final void run() {
        WebView webView = (WebView) this.owner.bridge.host.webView;
        if (webView != null) {
            webView.evaluateJavascript("yugDone(" + this.callId + "," + (this.result == null ? "null" : JSONObject.quote(this.result)) + "," + (this.error == null ? "null" : JSONObject.quote(this.error)) + ")", null);
        }
    }
}
