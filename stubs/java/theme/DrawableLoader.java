// Stand-in for AppCompat's drawable manager: only the members this app's classes call.
package theme;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

public final class DrawableLoader {
    public Drawable getDrawable(Context c, int id) {
        return c.getDrawable(id);
    }

    public static PorterDuffColorFilter getColorFilter(int color, PorterDuff.Mode mode) {
        return new PorterDuffColorFilter(color, mode);
    }
}
