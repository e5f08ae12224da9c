// Stand-in for an EmojiCompat internal, the font config: only the member this app's classes use.
package androidx.emoji2.text;

public final class q_2 {
    /** The metadata loader. */
    public final p_2 a;

    public q_2(p_2 a) {
        this.a = a;
    }
}
