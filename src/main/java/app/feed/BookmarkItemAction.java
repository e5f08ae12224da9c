/*
 * Acts on a chosen entry of the saved bookmark array: kind 0 opens that entry's url in the current
 * tab, and any other kind deletes it, saves the array under "bookmarks" and redraws the bookmark
 * list.
 */
package app.feed;

import app.chundu.yug.MainActivity;

import org.json.JSONArray;

public final class BookmarkItemAction implements IndexCallback {
    public final int kind;
    public final MainActivity activity;
    public final JSONArray bookmarks;

    public BookmarkItemAction(MainActivity activity, JSONArray bookmarks, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.bookmarks = bookmarks;
    }

    @Override
    public void select(int index) {
        JSONArray b = this.bookmarks;
        MainActivity a = this.activity;
        switch (kind) {
            case 0:
                a.currentTab.webView.loadUrl(b.optJSONObject(index).optString("url"));
                break;
            default:
                // The index must point into this same array instance, because removing it shifts
                // every later entry down by one.
                b.remove(index);
                a.saveJsonArray("bookmarks", b);
                a.showBookmarks();
                break;
        }
    }
}
