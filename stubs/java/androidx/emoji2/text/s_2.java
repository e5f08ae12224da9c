// Stand-in for an EmojiCompat internal, the metadata repo: holds the emoji typeface and its metadata.
package androidx.emoji2.text;

import android.graphics.Typeface;

import java.nio.ByteBuffer;

public final class s_2 {
    public final Typeface typeface;
    public final ByteBuffer metadata;

    public s_2(Typeface typeface, ByteBuffer metadata) {
        this.typeface = typeface;
        this.metadata = metadata;
    }
}
