/*
 * Cleans up when a dialog closes: kind 0 destroys the WebView it hosted, and any other kind
 * reaches the main activity through an AppManager target and stops its language model client if
 * one exists.
 */
package app.feed;

import android.content.DialogInterface;
import android.webkit.WebView;

import app.chundu.yug.MainActivity;
import app.chundu.yug.YugLlm;

public final class DismissListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Object target;

    public DismissListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onDismiss(DialogInterface d) {
        switch (kind) {
            case 0:
                ((WebView) target).destroy();
                break;
            default:
                YugLlm llm = ((MainActivity) ((AppManager) target).activity).llmClient;
                // The client may not exist yet, and then nothing is stopped.
                if (llm != null) {
                    llm.stop();
                }
                break;
        }
    }
}
