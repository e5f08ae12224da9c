package app.feed;

import android.widget.CompoundButton;

import app.chundu.yug.MainActivity;

/**
 * Writes the first entry of engine, its key, to the "engine" preference when this button becomes
 * checked. Unchecking writes nothing.
 */
public final class EngineChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final MainActivity activity;
    public final String[] engine;

    public EngineChangeListener(MainActivity activity, String[] engine) {
        this.activity = activity;
        this.engine = engine;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        MainActivity a = this.activity;
        if (checked) {
            a.prefs.edit().putString("engine", engine[0]).apply();
        }
    }
}
