/*
 * Wraps the three RoleManager calls for the browser role: whether the device offers it, whether
 * this app holds it, and the intent asking the user to grant it.
 */
package app.compat;

import android.app.role.RoleManager;
import android.content.Intent;

/** The browser role calls, kept apart because RoleManager needs API 29. */
public final class RoleHelper {
    public static boolean isRoleAvailable(RoleManager roleManager) {
        return roleManager.isRoleAvailable(RoleManager.ROLE_BROWSER);
    }

    public static boolean isDefaultBrowser(RoleManager roleManager) {
        return roleManager.isRoleHeld(RoleManager.ROLE_BROWSER);
    }

    /**
     * Only builds the intent; the caller must start it for the request to appear.
     */
    public static Intent createRequestIntent(RoleManager roleManager) {
        return roleManager.createRequestRoleIntent(RoleManager.ROLE_BROWSER);
    }
}
