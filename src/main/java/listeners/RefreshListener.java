package listeners;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.feed.FeedView;

/** Pull to refresh on the home feed starts a refresh of every enabled source. */
public final class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    public final FeedView feed;

    public RefreshListener(FeedView feed) {
        this.feed = feed;
    }

    @Override
    public void onRefresh() {
        feed.refresh();
    }
}
