package app.feed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One headline from a feed. source is the outlet's display name and id the key of the feed it
 * came from; imageUrl is null when there is none.
 */
public final class FeedItem {
    public String title;
    public String url;
    public String source;
    public String id;
    public String section;
    public String imageUrl;
    public long timestamp;
    public boolean pinned;
    public int priority;

    /** Writes the keys that FeedParser.parseArticles reads back. */
    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("t", title).put("l", url).put("s", source).put("id", id)
                .put("sec", section).put("i", imageUrl == null ? "" : imageUrl).put("tm", timestamp).put("top", pinned);
    }
}
