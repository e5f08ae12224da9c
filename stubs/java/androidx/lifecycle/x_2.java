// Stand-in for AndroidX Lifecycle's process lifecycle owner: only the members this app's classes use.
package androidx.lifecycle;

public final class x_2 {
    /** Started and resumed activity counts. */
    public int a, b;
    /** Whether ON_PAUSE and ON_STOP have been sent. */
    public boolean c, d;
    public final s_2 f = new s_2();
}
