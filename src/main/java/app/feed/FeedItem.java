package app.feed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One headline from a feed. source is the outlet's display name and id the key of the feed it
 * came from; extra holds the image URL, or null when there is none.
 */
public final class FeedItem {
    public String title;
    public String url;
    public String source;
    public String id;
    public String section;
    public String extra;
    public long timestamp;
    public boolean pinned;
    public int priority;

    /** Writes the keys that FeedParser.parseArticles reads back. */
    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("t", title).put("l", url).put("s", source).put("id", id)
                .put("sec", section).put("i", extra == null ? "" : extra).put("tm", timestamp).put("top", pinned);
    }
}
