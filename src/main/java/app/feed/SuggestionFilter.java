/*
 * Builds up to eight suggestions by matching the typed text as a substring of urls or titles,
 * first from saved bookmarks in stored order and then from history newest first. Any url already
 * taken is skipped. performFiltering runs on the Filter's worker thread, and publishResults copies
 * the list into the adapter and notifies it.
 */
package app.feed;

import android.widget.Filter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SuggestionFilter extends Filter {
    public final SuggestionAdapter adapter;

    public SuggestionFilter(SuggestionAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public FilterResults performFiltering(CharSequence constraint) {
        ArrayList out = new ArrayList<>();
        // A null or empty query gives an empty list, which clears the suggestions.
        if (constraint != null && constraint.length() > 0) {
            String q = constraint.toString().toLowerCase();
            HashSet seen = new HashSet<>();
            SuggestionAdapter a = this.adapter;
            JSONArray bm = a.activity.readJsonArray("bookmarks");
            JSONArray hist = a.activity.readJsonArray("history");
            int i = 0;

            while (i < bm.length() && out.size() < 8) {
                addMatch(out, seen, bm.optJSONObject(i), q, "b");
                i++;
            }

            // History is walked from its end because visits are appended there, so the most recent
            // matches come first.
            int j = hist.length() - 1;
            while (j >= 0 && out.size() < 8) {
                addMatch(out, seen, hist.optJSONObject(j), q, null);
                j--;
            }
        }

        FilterResults r = new FilterResults();
        r.values = out;
        r.count = out.size();
        return r;
    }

    @Override
    public CharSequence convertResultToString(Object resultValue) {
        return (String) resultValue;
    }

    @Override
    public void publishResults(CharSequence constraint, FilterResults results) {
        this.adapter.items.clear();
        if (results.values != null) {
            this.adapter.items.addAll((List) results.values);
        }

        this.adapter.notifyDataSetChanged();
    }

    public static void addMatch(ArrayList out, HashSet seen, JSONObject obj, String q, String tag) {
        String url = obj.optString("url");
        String title = obj.optString("title");
        // The url is the duplicate key: when a query matches a bookmark and a history entry with
        // the same url, only the bookmark row appears, even if the titles differ.
        if (!seen.contains(url) && (url.toLowerCase().contains(q) || title.toLowerCase().contains(q))) {
            seen.add(url);
            out.add(new String[]{title, url, tag});
        }
    }
}
