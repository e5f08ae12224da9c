/*
 * Keeps two sets of feed ids in step with one feed's switch. When the switch flips, the feed's id
 * is recorded only where the new state differs from that feed's default, and both sets are written
 * back to preferences as comma-joined strings.
 */
package app.feed;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.CompoundButton;

import java.util.HashSet;

public final class FeedToggleListener implements CompoundButton.OnCheckedChangeListener {

    public final HashSet onFeeds;
    public final HashSet offFeeds;
    public final FeedSource feed;
    public final SharedPreferences prefs;

    public FeedToggleListener(HashSet offFeeds, FeedSource feed, HashSet onFeeds, SharedPreferences prefs) {
        this.offFeeds = offFeeds;
        this.feed = feed;
        this.onFeeds = onFeeds;
        this.prefs = prefs;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        FeedSource feed = this.feed;
        String feedId = feed.id;
        // Both sets are cleared first, so the id ends in at most one set. For example, checked
        // with defaultOn true matches the default and leaves the id in neither set.
        this.offFeeds.remove(feedId);
        this.onFeeds.remove(feedId);
        boolean defaultOn = feed.defaultOn;
        if (isChecked && !defaultOn) {
            this.onFeeds.add(feedId);
        }
        if (!isChecked && defaultOn) {
            this.offFeeds.add(feedId);
        }
        this.prefs.edit()
                .putString("feedOff", TextUtils.join(",", this.offFeeds))
                .putString("feedOn", TextUtils.join(",", this.onFeeds))
                .apply();
    }
}
