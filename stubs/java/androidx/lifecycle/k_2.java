// Stand-in for AndroidX Lifecycle's event enum: only the events this app's classes dispatch.
package androidx.lifecycle;

public enum k_2 {
    ON_PAUSE, ON_STOP
}
