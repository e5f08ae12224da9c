// Stand-in for an EmojiCompat internal, the font-request metadata loader: only the members this app's classes use.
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

public final class p_2 {
    public final Context a;
    public final FontLoader c;
    /** Lock for h and f. */
    public final Object d = new Object();
    /** The font file's content URI. */
    public final Uri e;
    public Executor f;
    public EmojiSupport h;

    public p_2(Context a, FontLoader c, Uri e) {
        this.a = a;
        this.c = c;
        this.e = e;
    }

    /** Keeps the callback and runs the load on f, or on the calling thread when f is not set. */
    public void a(EmojiSupport callback) {
        Executor executor;
        synchronized (d) {
            h = callback;
            executor = f;
        }
        TaskRunnable load = new TaskRunnable(5, this);
        if (executor != null) executor.execute(load); else load.run();
    }

    /** Ends a load: the callback and executor are dropped. */
    public void b() {
        synchronized (d) {
            h = null;
            f = null;
        }
    }

    /** The font at e: result 0 when it opens, 1 when it does not. */
    public FontResult c() {
        try (ParcelFileDescriptor fd = a.getContentResolver().openFileDescriptor(e, "r")) {
            return new FontResult(e, fd == null ? 1 : 0);
        } catch (Exception ex) {
            return new FontResult(e, 1);
        }
    }
}
