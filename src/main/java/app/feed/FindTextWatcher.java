/*
 * Searches the current tab's page for the whole field text through findAllAsync on every text
 * change; the before and after hooks do nothing.
 */
package app.feed;

import android.text.Editable;
import android.text.TextWatcher;

import app.chundu.yug.MainActivity;

public final class FindTextWatcher implements TextWatcher {
    public final MainActivity activity;

    public FindTextWatcher(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // empty
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        TabState t = activity.currentTab;
        // No tab may be current yet, and then the search is skipped.
        if (t != null) {
            t.webView.findAllAsync(s.toString());
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // empty
    }
}
