package tasks;

import android.widget.PopupWindow;

import app.feed.ApiResponse;
import app.feed.DeferredTask;
import app.feed.FeedItem;
import app.feed.FeedParser;
import app.feed.FeedSource;
import app.feed.FeedView;
import app.feed.JobRunnable;
import app.feed.ResultCallback;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.Future;

/**
 * Runs one of three jobs chosen by kind: 1 fetches every enabled feed of a FeedView off the UI
 * thread, 2 dismisses a PopupWindow and then runs the chosen row, and 4 hands an ApiResponse to a
 * ResultCallback.
 */
public final class FeedRefreshTask implements Runnable {
    public final Object target;
    public final int kind;
    public final Object payload;

    public FeedRefreshTask(Object target, int kind, Object payload) {
        this.target = target;
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1: {
                FeedView feed = (FeedView) target;
                HashSet<String> enabled = (HashSet<String>) payload;
                // The sources are fetched in parallel on the feed's pool; a source that fails is
                // named in the status line and the others still count.
                ArrayList<FeedSource> sources = new ArrayList<>();
                ArrayList<Future<Object>> jobs = new ArrayList<>();
                for (FeedSource source : FeedParser.SOURCES) {
                    if (!enabled.contains(source.id)) continue;
                    sources.add(source);
                    jobs.add(feed.executor.submit(new DeferredTask(2, source)));
                }
                ArrayList<FeedItem> items = new ArrayList<>();
                ArrayList<String> failed = new ArrayList<>();
                for (int i = 0; i < jobs.size(); i++) {
                    try {
                        items.addAll((ArrayList<FeedItem>) jobs.get(i).get());
                    } catch (Exception e) {
                        failed.add(sources.get(i).name);
                    }
                }
                feed.handler.post(new JobRunnable(feed, items, failed, 1));
                return;
            }
            case 2:
                ((PopupWindow) target).dismiss();
                ((Runnable) payload).run();
                return;
            default:
                ((ResultCallback) target).onResult((ApiResponse) payload);
                return;
        }
    }
}
