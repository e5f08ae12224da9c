// Stand-in for AppCompat's activity delegate: only the member this app's classes call.
package ui;

import android.app.Activity;

public final class ActivityDelegate {
    public final Activity activity;

    public ActivityDelegate(Activity activity) {
        this.activity = activity;
    }

    /** Rebuilds the options menu of the delegate's activity. */
    public static void refresh(ActivityDelegate d) {
        d.activity.invalidateOptionsMenu();
    }
}
