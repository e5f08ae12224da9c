package app.feed;

import android.view.KeyEvent;
import android.widget.TextView;

import app.chundu.yug.MainActivity;

public final class UrlEditorActionListener implements TextView.OnEditorActionListener {
    public final MainActivity activity;

    public UrlEditorActionListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.widget.TextView.OnEditorActionListener
    public final boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        // Any editor action (Go, Enter) navigates with the bar's current text; an Enter key
        // navigates on its key down only. Returning true consumes the event.
        MainActivity mainActivity = this.activity;
        if (keyEvent == null || keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            mainActivity.navigateTo(mainActivity.urlBar.getText().toString());
        }
        return true;
    }
}
