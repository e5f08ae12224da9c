// Stand-in for EmojiCompat's font-request metadata loader: only the members this app's classes use.
// The load itself is the app's TaskRunnable kind 5.
package androidx.emoji2.text;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import app.feed.TaskRunnable;

import emoji.EmojiSupport;

import fontprovider.FontLoader;

import fontprovider.FontResult;

import java.util.concurrent.Executor;

public final class FontRequestMetadataLoader {
    public final Context context;
    public final FontLoader fontLoader;
    /** Lock for callback and executor. */
    public final Object lock = new Object();
    /** The font file's content URI. */
    public final Uri fontUri;
    public Executor executor;
    public EmojiSupport callback;

    public FontRequestMetadataLoader(Context context, FontLoader fontLoader, Uri fontUri) {
        this.context = context;
        this.fontLoader = fontLoader;
        this.fontUri = fontUri;
    }

    /** Keeps the callback and runs the load on executor, or on the calling thread when executor is not set. */
    public void load(EmojiSupport callback) {
        Executor executor;
        synchronized (lock) {
            this.callback = callback;
            executor = this.executor;
        }
        TaskRunnable load = new TaskRunnable(5, this);
        if (executor != null) executor.execute(load); else load.run();
    }

    /** Ends a load: the callback and executor are dropped. */
    public void cleanUp() {
        synchronized (lock) {
            callback = null;
            executor = null;
        }
    }

    /** The font at fontUri: result 0 when it opens, 1 when it does not. */
    public FontResult retrieveFontInfo() {
        try (ParcelFileDescriptor fd = context.getContentResolver().openFileDescriptor(fontUri, "r")) {
            return new FontResult(fontUri, fd == null ? 1 : 0);
        } catch (Exception ex) {
            return new FontResult(fontUri, 1);
        }
    }
}
