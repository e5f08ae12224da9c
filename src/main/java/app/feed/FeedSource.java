package app.feed;

/**
 * A public news feed. id is the key kept in the feedOn and feedOff preferences and copied into
 * each FeedItem; name is the display name. top marks a top-stories feed, whose first items are
 * pinned, and defaultOn a feed that is enabled until the user turns it off.
 */
public final class FeedSource {
    public final String id;
    public final String section;
    public final String name;
    public String url;
    public final boolean top;
    public final boolean defaultOn;

    public FeedSource(String id, String section, String name, String url, boolean top, boolean defaultOn) {
        this.id = id;
        this.section = section;
        this.name = name;
        this.url = url;
        this.top = top;
        this.defaultOn = defaultOn;
    }
}
