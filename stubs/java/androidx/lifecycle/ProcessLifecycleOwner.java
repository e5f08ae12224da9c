// Stand-in for AndroidX Lifecycle's process lifecycle owner, whose counters and flags the library keeps private:
// only the members this app's classes use. The registry is the library's own.
package androidx.lifecycle;

public final class ProcessLifecycleOwner implements LifecycleOwner {
    /** Started and resumed activity counts. */
    public int startedCounter, resumedCounter;
    /** Whether ON_PAUSE and ON_STOP have been sent. */
    public boolean pauseSent, stopSent;
    public final LifecycleRegistry registry = new LifecycleRegistry(this);

    @Override
    public Lifecycle getLifecycle() {
        return registry;
    }
}
