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
        String str = feed.id;
        this.offFeeds.remove(str);
        this.onFeeds.remove(str);
        boolean z = feed.defaultOn;
        if (isChecked && !z) {
            this.onFeeds.add(str);
        }
        if (!isChecked && z) {
            this.offFeeds.add(str);
        }
        this.prefs.edit()
                .putString("feedOff", TextUtils.join(",", this.offFeeds))
                .putString("feedOn", TextUtils.join(",", this.onFeeds))
                .apply();
    }
}
