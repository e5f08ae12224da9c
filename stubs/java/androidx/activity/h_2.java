// Stand-in for an AndroidX Activity internal that holds a pending report: only the member this app's classes use.
package androidx.activity;

public final class h_2 {
    /** Runs once when reported; cleared afterwards. */
    public Runnable b;
}
