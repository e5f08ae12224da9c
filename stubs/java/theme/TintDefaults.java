// Stand-in for AppCompat's default tint mode: only the member this app's classes read.
package theme;

import android.graphics.PorterDuff;

public final class TintDefaults {
    public static final PorterDuff.Mode DEFAULT_MODE = PorterDuff.Mode.SRC_IN;
}
