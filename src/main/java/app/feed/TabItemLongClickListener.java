/*
 * On a long press of a feed row, shows a menu dialog titled with the entry's title. It offers
 * Open, Open in new tab, Summarize and Share rows, each backed by a DialogActionRunnable with its
 * own code.
 */
package app.feed;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import app.chundu.yug.MainActivity;
import app.chundu.yug.R;

public final class TabItemLongClickListener implements AdapterView.OnItemLongClickListener {
    public final FeedView owner;

    public TabItemLongClickListener(FeedView owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onItemLongClick(AdapterView p, View v, int pos, long id) {
        final FeedView owner = this.owner;
        // Returning true for out-of-range rows consumes the long press without showing anything.
        if (pos >= owner.visible.size()) return true;
        final FeedItem entry = owner.visible.get(pos);
        final MainActivity activity = owner.activity;
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        AlertDialog menu = new AlertDialog.Builder(activity).setTitle(entry.title).setView(box)
                .setNegativeButton("Close", null).create();
        box.addView(activity.createMenuRow(R.drawable.ic_open, "Open", new DialogActionRunnable(owner, menu, entry, 1)));
        box.addView(activity.createMenuRow(R.drawable.ic_carousel_info, "Open in new tab", new DialogActionRunnable(owner, menu, entry, 2)));
        box.addView(activity.createMenuRow(R.drawable.ic_ai, "Summarize with Yug AI", new DialogActionRunnable(owner, menu, entry, 3)));
        box.addView(activity.createMenuRow(R.drawable.ic_share, "Share", new DialogActionRunnable(owner, menu, entry, 0)));
        menu.show();
        // Returning true marks the long press as handled.
        return true;
    }
}
