package app.feed;

import android.webkit.WebView;

import org.json.JSONObject;

/**
 * Delivers one streamed chunk of a generation to the AI dialog's page through yugChunk. kind 6 is
 * the only kind JsBatcher posts.
 */
public final class BridgeCallTask implements Runnable {
    public final JsBatcher batcher;
    public final long callId;
    public final String data;
    public final int kind;

    public BridgeCallTask(JsBatcher batcher, long callId, String data, int kind) {
        this.batcher = batcher;
        this.callId = callId;
        this.data = data;
        this.kind = kind;
    }

    @Override
    public final void run() {
        WebView webView = (WebView) batcher.bridge.host.webView;
        // The chunk is dropped when the dialog's view is gone.
        if (webView != null) webView.evaluateJavascript("yugChunk(" + callId + "," + JSONObject.quote(data) + ")", null);
    }
}
