// Stand-in for an EmojiCompat internal: the load callback that hands the result on and then stops the load's executor.
package androidx.emoji2.text;

import emoji.EmojiSupport;

import res.ThemeColorLists;

import java.util.concurrent.ThreadPoolExecutor;

public final class BackgroundLoaderCallback extends EmojiSupport {
    public final ThemeColorLists registration;
    public final ThreadPoolExecutor executor;

    public BackgroundLoaderCallback(ThemeColorLists registration, ThreadPoolExecutor executor) {
        this.registration = registration;
        this.executor = executor;
    }

    @Override
    public void onLoaded(MetadataRepo repo) {
        try { registration.onLoaded(repo); } finally { executor.shutdown(); }
    }

    @Override
    public void onFailed(Throwable t) {
        try { registration.onLoadFailed(t); } finally { executor.shutdown(); }
    }
}
