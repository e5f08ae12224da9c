// Stand-in for AndroidX's activity-recreate posted steps: only the forms this app's classes build.
package recreate;

import android.app.Application;

/** Kind 0 records the relaunched token in the callbacks; kind 1 unregisters the callbacks from the application. */
public final class RecreateTask implements Runnable {
    public final int kind;
    public final Object a;
    public final Object b;

    public RecreateTask(RecreateCallbacks callbacks, int kind, Object token) {
        this.kind = kind; this.a = callbacks; this.b = token;
    }

    // The flag only tells this form apart; callers pass false.
    public RecreateTask(Application application, RecreateCallbacks callbacks, int kind, boolean flag) {
        this.kind = kind; this.a = application; this.b = callbacks;
    }

    @Override
    public void run() {
        if (kind == 0) ((RecreateCallbacks) a).token = b;
        else ((Application) a).unregisterActivityLifecycleCallbacks((RecreateCallbacks) b);
    }
}
