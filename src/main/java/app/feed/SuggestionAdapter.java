/*
 * Supplies a filterable list of suggestions whose items are string triples of title, url and tag.
 * SuggestionFilter builds the items on the Filter's worker thread and swaps them in through
 * publishResults. Each row shows the title over the url, with a star icon for bookmark matches and
 * a history icon otherwise.
 */
package app.feed;

import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import app.chundu.yug.MainActivity;
import app.chundu.yug.R;

import java.util.ArrayList;

public final class SuggestionAdapter extends BaseAdapter implements Filterable {
    /**
     * Only SuggestionFilter.publishResults replaces this list, and each element is a String[] of
     * length three.
     */
    public final ArrayList items = new ArrayList<>();
    public final MainActivity activity;

    public SuggestionAdapter(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the url, element 1, which the filter's convertResultToString turns into the text
        // that is filled in when a suggestion is chosen.
        return ((String[]) this.items.get(i))[1];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public Filter getFilter() {
        return new SuggestionFilter(this);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused only if it is a TextView; padding, line limit, text, icon and
        // tint are all set again, so a reused row keeps no look from its earlier item.
        TextView tv = convertView instanceof TextView ? (TextView) convertView : new TextView(this.activity);
        MainActivity ac = this.activity;
        tv.setPadding(ac.dp(14), ac.dp(10), ac.dp(14), ac.dp(10));
        tv.setMaxLines(2);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        String[] it = (String[]) this.items.get(position);
        tv.setText(it[0] + "\n" + it[1]);
        // The tag is "b" for bookmark matches and null for history matches, so a non-null tag gets
        // the star icon.
        tv.setCompoundDrawablesRelativeWithIntrinsicBounds(it[2] != null ? R.drawable.ic_menu_star : R.drawable.ic_menu_recent_history, 0, 0, 0);
        tv.setCompoundDrawablePadding(this.activity.dp(14));
        tv.setCompoundDrawableTintList(ColorStateList.valueOf(this.activity.textColor));
        return tv;
    }
}
