package app.feed;

import java.util.Comparator;

/**
 * Orders FeedItems. Kind 1 puts the higher priority first and breaks ties newest first; every
 * other kind orders newest first, so undated items (timestamp 0) come last.
 */
public final class SortComparator implements Comparator<Object> {
    public final int kind;

    public SortComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object a, Object b) {
        FeedItem x = (FeedItem) a;
        FeedItem y = (FeedItem) b;
        if (kind == 1 && x.priority != y.priority) {
            return Integer.compare(y.priority, x.priority);
        }
        return Long.compare(y.timestamp, x.timestamp);
    }
}
