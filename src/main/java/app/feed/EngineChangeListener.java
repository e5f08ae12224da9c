package app.feed;

import android.widget.CompoundButton;

import app.chundu.yug.MainActivity;

/**
 * Writes the first entry of engines to the "engine" preference when this button becomes checked.
 * Unchecking writes nothing.
 */
public final class EngineChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final MainActivity activity;
    public final String[] engines;

    public EngineChangeListener(MainActivity activity, String[] engines) {
        this.activity = activity;
        this.engines = engines;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        MainActivity a = this.activity;
        if (checked) {
            a.prefs.edit().putString("engine", engines[0]).apply();
        }
    }
}
