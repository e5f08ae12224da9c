/*
 * Handles a tap on a row in a list dialog: it closes the dialog, then passes the row's position to
 * an IndexCallback.
 */
package app.feed;

import android.app.AlertDialog;
import android.view.View;

public final class DismissAndSelectListener implements View.OnClickListener {
    public final int kind;
    public final AlertDialog dialog;
    public final IndexCallback listener;
    public final int position;

    /**
     * The kind argument comes last, after the position.
     */
    public DismissAndSelectListener(AlertDialog alertDialog, IndexCallback indexCallback, int i, int i2) {
        this.kind = i2;
        this.dialog = alertDialog;
        this.listener = indexCallback;
        this.position = i;
    }

    @Override
    public final void onClick(View view) {
        int i = this.position;
        IndexCallback indexCallback = this.listener;
        AlertDialog alertDialog = this.dialog;
        // Both branches dismiss first and then call select, so whatever select shows opens after
        // this dialog has closed.
        switch (this.kind) {
            case 0:
                alertDialog.dismiss();
                indexCallback.select(i);
                return;
            default:
                alertDialog.dismiss();
                indexCallback.select(i);
                return;
        }
    }
}
