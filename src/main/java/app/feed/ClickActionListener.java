/*
 * Turns a tap into one of three actions chosen by kind: 0 runs the target as a Runnable, 1 toggles
 * it as a Switch, and any other value dismisses it as a Dialog.
 */
package app.feed;

import android.app.Dialog;
import android.view.View;
import android.widget.Switch;

public final class ClickActionListener implements View.OnClickListener {
    public final int kind;
    /**
     * Its runtime type must match kind, or the cast in onClick throws ClassCastException.
     */
    public final Object target;

    public ClickActionListener(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void onClick(View view) {
        Object obj = this.target;
        switch (this.kind) {
            case 0:
                ((Runnable) obj).run();
                return;
            case 1:
                ((Switch) obj).toggle();
                return;
            default:
                ((Dialog) obj).dismiss();
                return;
        }
    }
}
