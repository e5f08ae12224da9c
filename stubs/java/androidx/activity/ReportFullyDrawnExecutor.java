// Stand-in for an AndroidX Activity internal, the executor of the pending fully-drawn report: only the member this
// app's classes use.
package androidx.activity;

public final class ReportFullyDrawnExecutor {
    /** Runs once when reported; cleared afterwards. */
    public Runnable runnable;
}
