// Stand-in for AndroidX's activity-recreate reflection table: only the members this app's classes read.
// Each member is null where this platform does not have it.
package recreate;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public final class RecreateReflection {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final Class threadClass = find();
    public static final Field threadField = field("mMainThread");
    public static final Field tokenField = field("mToken");
    public static final Method stopMethod = method("performStopActivity", IBinder.class, boolean.class, String.class);
    public static final Method stopMethodLegacy = method("performStopActivity", IBinder.class, boolean.class);
    /**
     * Here requestRelaunchActivity is looked up on every platform, whereas AndroidX's
     * ActivityRecreator resolves it only on API 26 and 27 and leaves it null on all others.
     */
    public static final Method relaunchMethod = method("requestRelaunchActivity", IBinder.class, List.class, List.class,
            int.class, boolean.class, Configuration.class, Configuration.class, boolean.class, boolean.class);

    private static Class find() {
        try { return Class.forName("android.app.ActivityThread"); } catch (Throwable t) { return null; }
    }

    private static Field field(String name) {
        try { Field f = Activity.class.getDeclaredField(name); f.setAccessible(true); return f; } catch (Throwable t) { return null; }
    }

    private static Method method(String name, Class... types) {
        try { Method m = threadClass.getDeclaredMethod(name, types); m.setAccessible(true); return m; } catch (Throwable t) { return null; }
    }
}
