// Stand-in for AndroidX Lifecycle's registry: only the member this app's classes call.
package androidx.lifecycle;

public final class s_2 {
    /** The last event handled, null before any. */
    public volatile k_2 last;

    /** Handles a lifecycle event by recording it as the current one. */
    public void d(k_2 event) {
        last = event;
    }
}
