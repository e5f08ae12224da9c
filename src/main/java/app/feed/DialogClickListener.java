/*
 * Handles a dialog button press according to kind: kinds 0 and 2 confirm a script dialog's
 * JsResult, kind 1 cancels it, and any other kind runs target as a Runnable.
 */
package app.feed;

import android.content.DialogInterface;
import android.webkit.JsResult;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    /**
     * The runtime type of target must match kind, or the cast in onClick throws
     * ClassCastException.
     */
    public final Object target;

    public DialogClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(DialogInterface d, int which) {
        switch (kind) {
            case 0:
                ((JsResult) target).confirm();
                break;
            case 1:
                ((JsResult) target).cancel();
                break;
            case 2:
                ((JsResult) target).confirm();
                break;
            default:
                ((Runnable) target).run();
                break;
        }
    }
}
