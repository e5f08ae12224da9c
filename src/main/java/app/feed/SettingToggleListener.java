/*
 * Saves a switch's state: kind 0 stores the httpsOnly preference, which the tab WebView client
 * reads on each main-frame http navigation, and any other kind updates the ad-block flag in memory
 * and in preferences, then reapplies it.
 */
package app.feed;

import android.widget.CompoundButton;

import app.chundu.yug.MainActivity;

public final class SettingToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final MainActivity activity;

    public SettingToggleListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton c, boolean checked) {
        MainActivity a = this.activity;
        switch (kind) {
            case 0:
                // Nothing else changes here; the new value takes effect on the next main-frame
                // http navigation.
                a.prefs.edit().putBoolean("httpsOnly", checked).apply();
                break;
            default:
                // The in-memory flag is set before applyAdBlockSetting so the refresh sees the
                // new value.
                a.adBlockEnabled = checked;
                a.prefs.edit().putBoolean("adblock", checked).apply();
                a.applyAdBlockSetting();
                break;
        }
    }
}
