/*
 * Opens the URL of the tapped feed item through the activity, passing false as openUrl's second
 * argument.
 */
package app.feed;

import android.view.View;
import android.widget.AdapterView;

import app.chundu.yug.MainActivity;

public final class TabItemClickListener implements AdapterView.OnItemClickListener {
    public final FeedView owner;
    public final MainActivity activity;

    public TabItemClickListener(FeedView owner, MainActivity activity) {
        this.owner = owner;
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView p, View v, int pos, long id) {
        FeedView owner = this.owner;
        // Positions at or beyond the size of the visible list are ignored.
        if (pos >= owner.visible.size()) return;
        String url = owner.visible.get(pos).url;
        activity.openUrl(url, false);
    }
}
