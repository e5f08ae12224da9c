/*
 * Cancels the page's pending JsResult when its dialog is cancelled by back or an outside tap, so
 * the waiting alert or confirm call returns; both kinds do the same thing.
 */
package app.feed;

import android.content.DialogInterface;
import android.webkit.JsResult;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final int kind;
    public final JsResult result;

    public DialogCancelListener(JsResult result, int kind) {
        this.result = result;
        this.kind = kind;
    }

    @Override
    public void onCancel(DialogInterface d) {
        switch(kind) {
            case 0:
                result.cancel();
                break;
            default:
                result.cancel();
        }
    }
}
