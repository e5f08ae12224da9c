package backup;

import android.content.SharedPreferences;
import android.text.InputType;
import android.text.format.DateFormat;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import api.ApiClient;

import app.chundu.yug.MainActivity;
import app.feed.AppManager;
import app.feed.ApiCallable;
import app.feed.ClickActionListener;
import app.feed.JobRunnable;
import app.feed.ResultCallback;
import app.feed.SyncResultCallback;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account, sync and backup: builds the data the server keeps, applies what comes back, and runs
 * the server calls off the UI thread. prefs is the activity's "yug" preferences, which hold the
 * account keys syncToken, server, syncEmail and lastSync.
 */
public final class BackupManager {
    /** The plain settings that travel with a backup. The brain token lives in the "yug_secret"
     *  preferences and syncToken is per device, so neither is ever listed here. */
    private static final List<String> SETTINGS_KEYS = Arrays.asList("engine", "httpsOnly", "adblock", "feedOn", "feedOff", "brainUrl");

    public final Object activity;
    public final Object prefs;

    public BackupManager(MainActivity activity) {
        this.activity = activity;
        this.prefs = activity.prefs;
    }

    public ApiClient apiClient() {
        SharedPreferences p = (SharedPreferences) prefs;
        return new ApiClient(p.getString("server", ""), p.getString("syncToken", ""));
    }

    /** Merges this phone's data with the server's (ApiCallable mode 0), then applies the result. */
    public void syncNow() {
        ApiClient api = apiClient();
        MainActivity main = (MainActivity) activity;
        if (!api.isSignedIn()) {
            main.showToast("Sign in under Account, Sync & Backup first.");
            return;
        }
        JSONObject data;
        try {
            data = buildBackup();
        } catch (Exception e) {
            main.showToast("Couldn't read local data.");
            return;
        }
        // ApiCallable leaves the merged data in slot[0] for SyncResultCallback.
        JSONObject[] slot = new JSONObject[1];
        runAsync(new ApiCallable(slot, api, data), new SyncResultCallback(this, slot, 1));
    }

    /** Bookmarks, history, apps with their HTML, deleted apps and the plain settings. */
    public JSONObject buildBackup() throws JSONException {
        MainActivity main = (MainActivity) activity;
        AppManager apps = main.appRunner;
        JSONArray appList = apps.loadApps();
        for (int i = 0; i < appList.length(); i++) {
            JSONObject app = appList.getJSONObject(i);
            app.put("html", apps.readAppHtml(app.optString("id")));
        }
        JSONObject settings = new JSONObject();
        Map<String, ?> stored = ((SharedPreferences) prefs).getAll();
        for (String key : SETTINGS_KEYS) {
            Object value = stored.get(key);
            if (value instanceof Boolean || value instanceof String) settings.put(key, value);
        }
        // The allowed sites are read from the activity, which saves them in its own form; a device
        // that never saved the list sends none, so it cannot wipe the other devices' list.
        if (main.allowedSites != null && stored.containsKey("allowedSites")) settings.put("allowedSites", new JSONArray(main.allowedSites));
        return new JSONObject()
                .put("bookmarks", main.readJsonArray("bookmarks"))
                .put("history", main.readJsonArray("history"))
                .put("apps", appList)
                .put("deletedApps", main.readJsonArray("deletedApps"))
                .put("settings", settings);
    }

    /** Replaces this phone's data with a backup or a merged sync document; absent parts are kept. */
    public void restoreData(JSONObject data) throws JSONException, IOException {
        MainActivity main = (MainActivity) activity;
        AppManager appManager = main.appRunner;
        SharedPreferences.Editor edit = ((SharedPreferences) prefs).edit();
        String[] lists = {"bookmarks", "history", "deletedApps"};
        for (String key : lists) {
            JSONArray list = data.optJSONArray(key);
            if (list != null) main.saveJsonArray(key, list);
        }
        JSONArray apps = data.optJSONArray("apps");
        if (apps != null) {
            // The shelf keeps names only; each app's HTML goes to its own file.
            JSONArray shelf = new JSONArray();
            HashSet<String> kept = new HashSet<>();
            for (int i = 0; i < apps.length(); i++) {
                JSONObject app = apps.optJSONObject(i);
                if (app == null || !AppManager.isValidAppId(app.optString("id"))) continue;
                JSONObject entry = new JSONObject(app.toString());
                String html = (String) entry.remove("html");
                if (html != null && !html.isEmpty()) appManager.saveAppHtml(entry.getString("id"), html);
                kept.add(entry.getString("id"));
                shelf.put(entry);
            }
            edit.putString("apps", shelf.toString());
            // Files of apps deleted elsewhere go too, so the viewer cannot open them.
            JSONArray deleted = data.optJSONArray("deletedApps") != null ? data.optJSONArray("deletedApps") : main.readJsonArray("deletedApps");
            for (int i = 0; i < deleted.length(); i++) {
                String id = deleted.optJSONObject(i) == null ? "" : deleted.optJSONObject(i).optString("id");
                if (AppManager.isValidAppId(id) && !kept.contains(id)) new File(new File(main.getFilesDir(), "apps"), id + ".html").delete();
            }
        }
        JSONObject settings = data.optJSONObject("settings");
        boolean adblock = main.adBlockEnabled;
        if (settings != null) {
            Iterator<String> keys = settings.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!SETTINGS_KEYS.contains(key)) continue;
                Object value = settings.get(key);
                if (value instanceof Boolean) edit.putBoolean(key, (Boolean) value);
                else edit.putString(key, String.valueOf(value));
            }
            if (settings.opt("adblock") instanceof Boolean) adblock = settings.getBoolean("adblock");
        }
        edit.apply();
        JSONArray sites = settings == null ? null : settings.optJSONArray("allowedSites");
        if (sites != null && main.allowedSites != null) {
            Set<String> set = main.allowedSites;
            set.clear();
            for (int i = 0; i < sites.length(); i++) set.add(sites.getString(i));
            main.saveAllowedSites();
        }
        // The blocker's state lives in the activity; a restored switch is applied to it.
        if (adblock != main.adBlockEnabled) {
            main.adBlockEnabled = adblock;
            main.applyAdBlockSetting();
        }
        main.refreshViews();
    }

    /** Runs callable on a worker thread and hands its ApiResponse to cb on the UI thread. */
    public void runAsync(Callable callable, ResultCallback cb) {
        new Thread(new JobRunnable(this, callable, cb, 2)).start();
    }

    public void addButton(LinearLayout layout, String label, Runnable action) {
        Button button = new Button((MainActivity) activity);
        button.setText(label);
        button.setAllCaps(false);
        button.setOnClickListener(new ClickActionListener(0, action));
        layout.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /** inputType is a text variation (URI, email, password); the text class is added here. */
    public EditText addInputField(LinearLayout layout, String hint, int inputType) {
        EditText field = new EditText((MainActivity) activity);
        field.setHint(hint);
        field.setSingleLine(true);
        field.setInputType(InputType.TYPE_CLASS_TEXT | inputType);
        layout.addView(field, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return field;
    }

    /** "never" for 0, otherwise the date and time in the device's format. */
    public String formatTime(long ms) {
        if (ms == 0L) return "never";
        MainActivity main = (MainActivity) activity;
        Date date = new Date(ms);
        return DateFormat.getMediumDateFormat(main).format(date) + " " + DateFormat.getTimeFormat(main).format(date);
    }
}
