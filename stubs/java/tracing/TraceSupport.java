// Stand-in for AndroidX's trace helper: only the member this app's classes read.
package tracing;

import android.os.Build;

public final class TraceSupport {
    /** The platform API level the trace sections run on. */
    public static final int level = Build.VERSION.SDK_INT;
}
