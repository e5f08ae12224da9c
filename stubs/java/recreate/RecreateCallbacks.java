// Stand-in for AndroidX's activity-recreate lifecycle watcher: only what this app's classes use.
package recreate;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/** Watches the activity being recreated; token is the one being relaunched, activity is cleared once it is destroyed. */
public final class RecreateCallbacks implements Application.ActivityLifecycleCallbacks {
    public volatile Activity activity;
    public volatile Object token;

    public RecreateCallbacks(Activity activity) {
        this.activity = activity;
    }

    @Override public void onActivityDestroyed(Activity a) { if (a == activity) activity = null; }
    @Override public void onActivityCreated(Activity a, Bundle b) {}
    @Override public void onActivityStarted(Activity a) {}
    @Override public void onActivityResumed(Activity a) {}
    @Override public void onActivityPaused(Activity a) {}
    @Override public void onActivityStopped(Activity a) {}
    @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
}
