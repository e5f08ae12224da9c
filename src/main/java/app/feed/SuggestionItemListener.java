/*
 * Opens the address-bar suggestion the user tapped.
 */
package app.feed;

import android.view.View;
import android.widget.AdapterView;

import app.chundu.yug.MainActivity;

public final class SuggestionItemListener implements AdapterView.OnItemClickListener {
    public final MainActivity activity;

    public SuggestionItemListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.widget.AdapterView.OnItemClickListener
    public final void onItemClick(AdapterView adapterView, View view, int i, long j) {
        MainActivity mainActivity = this.activity;
        // Each suggestion row is a String[], and its element 1 is the address to open.
        String[] strArr = (String[]) ((SuggestionAdapter) mainActivity.urlBar.getAdapter()).items.get(i);
        mainActivity.navigateTo(strArr[1]);
    }
}
