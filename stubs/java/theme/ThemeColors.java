// Stand-in for AppCompat's theme colour helpers: only the members this app's classes call.
package theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.TypedValue;

public final class ThemeColors {
    public static final int[] STATE_PRESSED = {android.R.attr.state_pressed};
    public static final int[] STATE_FOCUSED = {android.R.attr.state_focused};
    public static final int[] STATE_DISABLED = {-android.R.attr.state_enabled};
    public static final int[] STATE_CHECKED = {android.R.attr.state_checked};
    // Matches any state, so placed last it is the plain enabled case.
    public static final int[] STATE_ENABLED = {};

    /** The colour a theme attribute holds, or 0 when the theme does not set it. */
    public static int resolveColor(Context c, int attr) {
        ColorStateList list = resolveColorStateList(c, attr);
        return list == null ? 0 : list.getDefaultColor();
    }

    /** The attribute's colour at the theme's disabled alpha (0.5 when the theme gives none). */
    public static int resolveAltColor(Context c, int attr) {
        TypedValue v = new TypedValue();
        float alpha = c.getTheme().resolveAttribute(android.R.attr.disabledAlpha, v, true) ? v.getFloat() : 0.5f;
        int color = resolveColor(c, attr);
        return (Math.round((color >>> 24) * alpha) << 24) | (color & 0xFFFFFF);
    }

    /** A colour list or plain colour from a theme attribute; null when the theme does not set it. */
    public static ColorStateList resolveColorStateList(Context c, int attr) {
        TypedValue v = new TypedValue();
        if (!c.getTheme().resolveAttribute(attr, v, true)) return null;
        if (v.type >= TypedValue.TYPE_FIRST_COLOR_INT && v.type <= TypedValue.TYPE_LAST_COLOR_INT) return ColorStateList.valueOf(v.data);
        return v.resourceId != 0 ? c.getColorStateList(v.resourceId) : null;
    }
}
