/*
 * Batches the streamed text of one JavaScript call and delivers it to the page through the
 * activity's UI thread. append gathers chunks, and flush sends the buffered text as a
 * BridgeCallTask with mode 6. sendResult flushes before queuing the final JsCallbackTask, so the
 * last output reaches the page ahead of the completion call.
 */
package app.feed;

import app.chundu.yug.MainActivity;

public final class JsBatcher {
    public final JsBridge bridge;
    public final long callId;
    public final StringBuilder buffer;
    /**
     * Starting at zero makes the first append flush at once. Text appended later within 80 ms
     * waits for the next append or for sendResult.
     */
    public long lastFlushMillis = 0L;

    public JsBatcher(JsBridge bridge, long callId) {
        this.bridge = bridge;
        this.callId = callId;
        this.buffer = new StringBuilder();
    }

    // Buffers output and flushes it to the page at most every 80 ms.
    public final void append(String data) {
        this.buffer.append(data);
        long now = System.currentTimeMillis();
        if (now - this.lastFlushMillis > 80) {
            this.lastFlushMillis = now;
            this.flush();
        }
    }

    public final void sendResult(String result, String error) {
        this.flush();
        ((MainActivity) this.bridge.host.activity).runOnUiThread(new JsCallbackTask(this, this.callId, result, error));
    }

    public final void flush() {
        if (this.buffer.length() == 0) {
            return;
        }
        String data = this.buffer.toString();
        this.buffer.setLength(0);
        ((MainActivity) this.bridge.host.activity).runOnUiThread(new BridgeCallTask(this, this.callId, data, 6));
    }
}
