package app.secure;

import android.content.SharedPreferences;

/**
 * Keeps the AI server tokens in their own preferences file ("yug_secret"), apart from the
 * settings that backups and sync copy.
 */
public final class SecretStore {
    public final Object prefs;

    public SecretStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /** The stored value, or "" when there is none. */
    public String read(String key) {
        return ((SharedPreferences) prefs).getString(key, "");
    }

    /**
     * Stores value under key; "" or null removes the key. False when the write could not be
     * committed.
     */
    public boolean save(String key, String value) {
        SharedPreferences.Editor editor = ((SharedPreferences) prefs).edit();
        if (value == null || value.trim().isEmpty()) {
            editor.remove(key);
        } else {
            editor.putString(key, value.trim());
        }
        return editor.commit();
    }
}
