/*
 * Switches the owning FeedView to the section in value, rebuilds it with updateView, and then
 * scrolls the list back to the first row.
 */
package app.feed;

import android.view.View;

public final class QueryClickListener implements View.OnClickListener {
    public final FeedView owner;
    public final String value;

    public QueryClickListener(FeedView owner, String value) {
        this.owner = owner;
        this.value = value;
    }

    @Override
    public final void onClick(View v) {
        FeedView owner = this.owner;
        owner.section = value;
        owner.updateView();
        owner.listView.setSelection(0);
    }
}
