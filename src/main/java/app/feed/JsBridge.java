/*
 * Gives page JavaScript access to the shelf of mini-apps, browser tabs and history, bookmarks, a
 * relay to a configurable brain server, media saving and a local language model. All state comes
 * through the AppManager host: its prefs, its secret store and its activity, whose tabs, homeFeed
 * and llmClient are read directly. Work that touches views is posted to the activity's UI thread,
 * and network work runs on a new Thread. Asynchronous answers go back either through host.postToUi
 * or through runnables that carry the caller's cb number. Preference keys such as apps,
 * deletedApps, brainUrl, active and the per-model dl_, err_ and ok_ entries hold the state that
 * later calls read back.
 */
package app.feed;

import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import app.chundu.yug.MainActivity;
import app.chundu.yug.YugLlm;
import app.secure.SecretStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JavaScript bridge exposed to the app's WebViews: mini-app storage, tabs, history, bookmarks,
 * the brain server relay, media saving and the on-device LLM.
 */
public final class JsBridge {

    /**
     * Every shared object is reached through this field: prefs, secretStore and activity, each
     * cast to its concrete type where it is used.
     */
    public final AppManager host;

    public JsBridge(AppManager host) {
        this.host = host;
    }

    @JavascriptInterface public String listApps() {
        // seedBuiltInApps runs before loadApps on every call, so whatever it adds is already in
        // the returned JSON.
        host.seedBuiltInApps();
        return host.loadApps().toString();
    }
    @JavascriptInterface public String getApp(String id) { return host.readAppHtml(id); }

    /**
     * Persists an app's HTML (when given) and its shelf entry.
     * {@code id} is validated before it ever touches a file path.
     */
    @JavascriptInterface public void saveApp(String id, String name, String html) {
        // An invalid id returns silently, with nothing reported back to the page.
        if (!AppManager.isValidAppId(id)) return;
        try {
            // A null or empty html keeps any stored file and only refreshes the shelf entry's name
            // and time.
            if (html != null && !html.isEmpty()) host.saveAppHtml(id, html);
            JSONArray apps = host.loadApps();
            long now = System.currentTimeMillis();
            boolean found = false;
            // Every entry with a matching id is updated, not just the first, so duplicate entries
            // all get the new name and t.
            for (int i = 0; i < apps.length(); i++) {
                if (id.equals(apps.getJSONObject(i).optString("id"))) {
                    apps.getJSONObject(i).put("name", name).put("t", now); found = true;
                }
            }
            // An id not yet on the shelf is appended at the end with the same fields.
            if (!found) apps.put(new JSONObject().put("id", id).put("name", name).put("t", now));
            ((SharedPreferences) host.prefs).edit().putString("apps", apps.toString()).apply();
        } catch (Exception ignored) {}
    }

    /** Publishes an app; the result comes back via callback. */
    @JavascriptInterface public void publishApp(String id, long cb) {
        // The id is checked before dispatch. The publish itself runs later on the UI thread, and
        // cb names the JavaScript callback that receives its result.
        if (!AppManager.isValidAppId(id)) return;
        ((MainActivity) host.activity).runOnUiThread(new BridgeActionRunnable(this, id, cb, 0));
    }

    @JavascriptInterface public void     pageText(long cb) {
        ((MainActivity) host.activity).runOnUiThread(new PageReadRunnable(0, cb, this));
    }
    /** Loads an https URL; other schemes are ignored. */
    @JavascriptInterface public void openUrl(String url) {
        if (url == null || !url.startsWith("https://")) return;
        ((MainActivity) host.activity).runOnUiThread(new UiActionRunnable(this, url, 2));
    }
    /**
     * shareApp, runApp, pinApp and copy differ only in the string and the integer passed to
     * UiActionRunnable. Together these decide what that runnable does on the UI thread.
     */
    @JavascriptInterface public void shareApp(String id){
        ((MainActivity) host.activity).runOnUiThread(new UiActionRunnable(this, id, 0));
    }
    @JavascriptInterface public void runApp(String id) {
        ((MainActivity) host.activity).runOnUiThread(new UiActionRunnable(this, id, 5));
    }
    @JavascriptInterface public void pinApp(String id) {
        ((MainActivity) host.activity).runOnUiThread(new UiActionRunnable(this, id, 3));
    }
    @JavascriptInterface public void copy(String t)  {
        ((MainActivity) host.activity).runOnUiThread(new UiActionRunnable(this, t, 1));
    }
    @JavascriptInterface public void close() {
        ((MainActivity) host.activity).runOnUiThread(new TaskRunnable(0, this));
    }

    /** Removes an app's file and shelf entry, records the deletion and disables its shortcut. */
    @JavascriptInterface public void deleteApp(String id) {
        if (!AppManager.isValidAppId(id)) return;   // slug only — id is used in a file path + shortcut id
        MainActivity activity = (MainActivity) host.activity;
        // The result of delete is ignored, so a missing file does not stop the shelf and shortcut
        // cleanup below.
        File dir = new File(activity.getFilesDir(), "apps");
        dir.mkdirs();
        new File(dir, id + ".html").delete();
        JSONArray apps = host.loadApps();
        JSONArray kept = new JSONArray();
        // Entries are copied into a new array instead of being removed in place, keeping each
        // entry whose id differs.
        for (int i = 0; i < apps.length(); i++) {
            if (!id.equals(apps.optJSONObject(i).optString("id"))) kept.put(apps.optJSONObject(i));
        }
        // The deletion log gains one id-and-time entry on every call, even when the id was not on
        // the shelf.
        JSONArray deleted = activity.readJsonArray("deletedApps");
        try {
            deleted.put(new JSONObject().put("id", id).put("t", System.currentTimeMillis()));
        } catch (Exception ignored) {}
        ((SharedPreferences) host.prefs).edit().putString("apps", kept.toString())
                .putString("deletedApps", deleted.toString()).apply();
        // ShortcutManager exists from API 25 onward; below that, only the file and the shelf entry
        // are removed. The shortcut id is app- followed by the slug, and a failure to disable it
        // is swallowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            ShortcutManager shortcuts = activity.getSystemService(ShortcutManager.class);
            if (shortcuts != null) {
                try {
                    shortcuts.disableShortcuts(Collections.singletonList("app-" + id));
                } catch (Exception ignored) {}
            }
        }
    }

    // ---- Image generation ----
    /**
     * Authed relay to the brain server's image and video routes. The request runs on a worker
     * thread; the result comes back via callback.
     */
    @JavascriptInterface
    public void imageCall(String method, String path, String body, long cb) {
        // An unset brainUrl falls back to the default address. That address is the only one
        // allowed to proceed without a stored token.
        String brut = ((SharedPreferences) host.prefs).getString("brainUrl", "https://brain.example/api");
        String tok  = ((SecretStore) host.secretStore).read("brainTok");
        boolean defaultBrain = brut.startsWith("https://brain.example/api");
        // An empty URL, or a missing token on a non-default server, reports NOT_SET through the
        // callback and starts no thread.
        if (brut.isEmpty() || (tok.isEmpty() && !defaultBrain)) { host.postToUi(cb, false, "NOT_SET"); return; }
        // Exact image/video route shapes only — no sibling traversal.
        if (path == null || !(path.matches("/v1/images(/generations|/stats|/jobs/img_[0-9a-f]{16}|/img_[0-9a-f]{16}(\\.png)?)?")
                || path.matches("/v1/videos(/generations|/stats|/jobs/vid_[0-9a-f]{16}|/vid_[0-9a-f]{16}(\\.mp4|\\.jpg)?)?"))) {
            // For example, /v1/images/jobs/img_ followed by 16 lowercase hex digits passes.
            // Uppercase hex, a different length or any extra segment fails and is answered with
            // BAD_PATH.
            host.postToUi(cb, false, "BAD_PATH"); return;
        }
        // Any method other than POST or DELETE, including null, becomes GET.
        String m = "POST".equals(method) ? "POST" : "DELETE".equals(method) ? "DELETE" : "GET";
        // The argument order differs from brainCall's: the method sits where brainCall passes the
        // body. The trailing 1, against brainCall's 0, tells the two uses of BrainRequestThread
        // apart.
        new Thread(new BrainRequestThread(this, brut, path, m, tok, body, cb, 1)).start();
    }

    // ---- Brain API ----
    /**
     * Authed relay to the brain server for a fixed set of paths. The token is read here and the
     * request runs on a worker thread; the result comes back via callback.
     */
    @JavascriptInterface
    public void brainCall(String path, String body, long cb) {
        String brut = ((SharedPreferences) host.prefs).getString("brainUrl", "https://brain.example/api");
        SecretStore secrets = (SecretStore) host.secretStore;
        String tok  = secrets.read("brainTok");
        String hft  = secrets.read("brainHf");              // optional Hugging Face token
        // This is the same token rule as in imageCall. brainHf is passed along but never required.
        if (brut.isEmpty() || (tok.isEmpty() && !brut.startsWith("https://brain.example/api"))) {
            host.postToUi(cb, false, "NOT_SET"); return;
        }
        // Exact paths only — no sibling routes can be reached via a crafted value.
        if (!"/health".equals(path) && !"/v1/chat/completions".equals(path)
                && !"/yug/search".equals(path) && !"/yug/read".equals(path)) {
            host.postToUi(cb, false, "BAD_PATH"); return;
        }
        // The body goes to the worker unchanged, together with both tokens and the callback id.
        new Thread(new BrainRequestThread(this, brut, path, body, tok, hft, cb, 0)).start();
    }
    @JavascriptInterface
    public String brainSave(String url, String token, String hfToken) {
        // Null becomes empty, and trailing slashes are stripped before the check, so an address
        // ending in /api/ is stored ending in /api.
        String u = url == null ? "" : url.trim().replaceAll("/+$", "");
        // https-only (the Authorization header must not travel in cleartext); an empty address is allowed.
        if (!u.isEmpty() && !u.matches("https://[A-Za-z0-9.-]+(:\\d+)?(/[A-Za-z0-9._~/-]*)?"))
            return "The server address must start with https://";
        ((SharedPreferences) host.prefs).edit().putString("brainUrl", u).apply();
        // The URL has already been written before either token is tried. A blank token skips
        // saving, so any token stored earlier stays in place.
        if (token != null && !token.trim().isEmpty() && !((SecretStore) host.secretStore).save("brainTok", token))
            return "Couldn't save the token securely on this device.";
        if (hfToken != null && !hfToken.trim().isEmpty() && !((SecretStore) host.secretStore).save("brainHf", hfToken))
            return "Couldn't save the Hugging Face token.";
        // An empty string tells the page that everything was saved.
        return "";
    }
    @JavascriptInterface public String brainUrl() {
        return ((SharedPreferences) host.prefs).getString("brainUrl", "https://brain.example/api");
    }
    /**
     * The check reads the raw brainTok entry from the secret store's own prefs, not through
     * read(). Any non-empty stored value counts.
     */
    @JavascriptInterface public boolean brainHasToken() {
        // True when a token is stored or the default brain address is in use.
        return !((SharedPreferences) ((SecretStore) host.secretStore).prefs).getString("brainTok", "").isEmpty()
                || ((SharedPreferences) host.prefs).getString("brainUrl", "https://brain.example/api")
                        .startsWith("https://brain.example/api");
    }
    /**
     * Removing brainUrl makes brainUrl() report the default address again. Both tokens are saved
     * as empty strings.
     */
    @JavascriptInterface public void brainForget() {
        ((SharedPreferences) host.prefs).edit().remove("brainUrl").apply();
        ((SecretStore) host.secretStore).save("brainTok", ""); ((SecretStore) host.secretStore).save("brainHf", "");
    }

    /**
     * Saves a base64-encoded PNG to Pictures/Yug via MediaStore (API 29+), otherwise to the app's
     * external Pictures folder. Returns a human-readable status string. Only PNG data is accepted.
     */
    @JavascriptInterface public String imageSave(String name, String base64) {
        // Everything runs inside one try, so bad base64, a failed insert or a write error returns
        // Couldn't save: plus the exception's simple class name instead of throwing to JavaScript.
        try {
            byte[] bytes = android.util.Base64.decode(base64, android.util.Base64.DEFAULT);
            // Data shorter than eight bytes, or with a wrong first or second byte, returns the
            // message and nothing is written.
            if (bytes.length < 8 || bytes[0] != (byte)0x89 || bytes[1] != 'P') return "Not a PNG image";
            // Characters other than letters, digits, underscore and hyphen are dropped, so my
            // photo!.v2 becomes myphotov2.png.
            String file = name.replaceAll("[^A-Za-z0-9_-]", "") + ".png";
            // On API 29 and later the file is inserted into shared storage through the content
            // resolver. Older versions write a plain file under the app's external files
            // directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                android.content.ContentValues v = new android.content.ContentValues();
                v.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, file);
                v.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "image/png");
                v.put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/Yug");
                android.net.Uri u = ((MainActivity) host.activity).getContentResolver().insert(
                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
                try (java.io.OutputStream os = ((MainActivity) host.activity).getContentResolver().openOutputStream(u)) {
                    os.write(bytes);
                }
                return "Saved to Pictures/Yug/" + file;
            } else {
                java.io.File dir = new java.io.File(((MainActivity) host.activity).getExternalFilesDir(null), "Pictures");
                dir.mkdirs();
                try (java.io.FileOutputStream os = new java.io.FileOutputStream(new java.io.File(dir, file))) {
                    os.write(bytes);
                }
                return "Saved to " + dir.getAbsolutePath() + "/" + file;
            }
        } catch (Exception e) { return "Couldn't save: " + e.getClass().getSimpleName(); }
    }

    /**
     * Saves a base64-encoded MP4 to {@code Movies/Jivra} via MediaStore (API 29+), otherwise to the
     * app's external Movies folder. Only MP4 data is accepted, as in {@link #imageSave}.
     */
    @JavascriptInterface public String videoSave(String name, String base64) {
        try {
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            // ftyp box magic at offset 4: the file must actually be an MP4.
            if (bytes.length < 12 || bytes[4] != 'f' || bytes[5] != 't' || bytes[6] != 'y' || bytes[7] != 'p')
                return "Not an MP4 video";
            // The name is filtered the same way as in imageSave, with .mp4 appended.
            String file = name.replaceAll("[^A-Za-z0-9_-]", "") + ".mp4";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues v = new ContentValues();
                v.put(MediaStore.MediaColumns.DISPLAY_NAME, file);
                v.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
                v.put(MediaStore.MediaColumns.RELATIVE_PATH, "Movies/Jivra");
                Uri u = ((MainActivity) host.activity).getContentResolver()
                    .insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
                try (OutputStream os = ((MainActivity) host.activity).getContentResolver().openOutputStream(u)) {
                    os.write(bytes);
                }
                return "Saved to Movies/Jivra/" + file;
            } else {
                // Before API 29 the file goes to a Movies folder under the app's external files
                // directory, created if needed.
                File dir = new File(((MainActivity) host.activity).getExternalFilesDir(null), "Movies");
                dir.mkdirs();
                try (FileOutputStream os = new FileOutputStream(new File(dir, file))) {
                    os.write(bytes);
                }
                return "Saved to " + dir.getAbsolutePath() + "/" + file;
            }
        } catch (Exception e) { return "Couldn't save: " + e.getClass().getSimpleName(); }
    }

    // ---- Web search ----
    // Runs on a worker thread; the result comes back via callback.
    @JavascriptInterface public void webSearch(String query, long cb) {
        // Unlike the other BridgeActionRunnable uses, this one runs on a new Thread instead of the
        // UI thread. This constructor overload takes cb before the query.
        new Thread(new BridgeActionRunnable(this, cb, query, 3)).start();
    }

    // ---- Page forms ----
    /** Reads the fillable form fields of the current page; the result comes back via callback. */
    @JavascriptInterface public void formFields(long cb) {
        ((MainActivity) host.activity).runOnUiThread(new PageReadRunnable(2, cb, this));
    }
    /** Fills {@code fields} ({"name": "value", …}) into the page's current form. */
    @JavascriptInterface public void formFill(String fields, long cb) {
        ((MainActivity) host.activity).runOnUiThread(new BridgeActionRunnable(this, fields, cb, 1));
    }
    /** Submits the page's current form. */
    @JavascriptInterface public void formSubmit(long cb) {
        ((MainActivity) host.activity).runOnUiThread(new PageReadRunnable(1, cb, this));
    }

    // ---- Tabs, history, bookmarks ----
    /** Open tabs as JSON, with the active one flagged. */
    @JavascriptInterface public String tabsList() {
        // Any exception stops the loop, and the tabs added so far are still returned.
        JSONArray arr = new JSONArray();
        try {
            // The index i reported here is the value tabSwitch and tabText accept. active is an
            // identity comparison with currentTab.
            for (int i = 0; i < ((MainActivity) host.activity).tabs.size(); i++) {
                TabState t = ((MainActivity) host.activity).tabs.get(i);
                arr.put(new JSONObject().put("i", i).put("title", t.title == null ? "" : t.title)
                        .put("url", t.currentUrl)
                        .put("active", t == ((MainActivity) host.activity).currentTab)
                        .put("incognito", t.incognito));
            }
        } catch (Exception ignored) {}
        return arr.toString();
    }
    /** Opens {@code url} in a new tab; "" on success, an error string otherwise. */
    @JavascriptInterface public String tabOpen(String url) {
        if (url == null || !url.matches("https?://\\S{3,2000}")) return "Only http(s) addresses can be opened.";
        ((MainActivity) host.activity).runOnUiThread(new UiActionRunnable(this, url, 4));
        return "";
    }
    /** Switches to the tab at {@code index}; "" on success. */
    @JavascriptInterface public String tabSwitch(int index) {
        // The bounds check uses the tab count at call time; the switch itself happens later on the
        // UI thread.
        if (index < 0 || index >= ((MainActivity) host.activity).tabs.size()) return "No such tab.";
        ((MainActivity) host.activity).runOnUiThread(new TabSwitchRunnable(this, index));
        return "";
    }
    /** Reads the text of the tab at {@code index}; the result comes back via callback. */
    @JavascriptInterface public void tabText(int index, long cb) {
        ((MainActivity) host.activity).runOnUiThread(new TabTextRunnable(index, cb, this));
    }
    /** Recent history (newest first), at most {@code limit}. */
    @JavascriptInterface public String historyList(int limit) {
        JSONArray hist = ((MainActivity) host.activity).readJsonArray("history");
        JSONArray out = new JSONArray();
        // The cap is limit clamped to 1..100, so a limit of 0 or below still returns one entry and
        // 500 returns at most 100. The walk starts at the last index, so with five entries and
        // limit 2 it takes indexes 4 and then 3.
        for (int i = hist.length() - 1; i >= 0 && out.length() < Math.max(1, Math.min(limit, 100)); i--)
            out.put(hist.optJSONObject(i));
        return out.toString();
    }
    /** Removes a history entry. */
    @JavascriptInterface public void historyRemove(String id, long cb) {
        ((MainActivity) host.activity).runOnUiThread(new BridgeActionRunnable(this, id, cb, 5));
    }
    /** Bookmarks as JSON [{title,url}]. */
    @JavascriptInterface public String bookmarksList() {
        return ((MainActivity) host.activity).readJsonArray("bookmarks").toString();
    }
    /** Adds a bookmark; "" on success, an error string otherwise (also for duplicates). */
    @JavascriptInterface public String bookmarkAdd(String url, String title) {
        try {
            // Only the http prefix is checked, so both http and https addresses pass. A duplicate
            // is an exact string match on url.
            if (url == null || !url.startsWith("http")) return "Not a web address.";
            JSONArray bm = ((MainActivity) host.activity).readJsonArray("bookmarks");
            for (int i = 0; i < bm.length(); i++) if (url.equals(bm.getJSONObject(i).optString("url"))) return "Already bookmarked.";
            // A null or empty title falls back to the URL itself.
            bm.put(new JSONObject().put("title", title == null || title.isEmpty() ? url : title).put("url", url));
            ((MainActivity) host.activity).saveJsonArray("bookmarks", bm);
            return "";
        } catch (Exception e) { return "Couldn't save."; }
    }
    /** Removes a bookmark. */
    @JavascriptInterface public void bookmarkRemove(String url, long cb) {
        ((MainActivity) host.activity).runOnUiThread(new BridgeActionRunnable(this, url, cb, 2));
    }
    /** Top feed headlines as JSON [{title,url,source}], at most {@code max}. */
    @JavascriptInterface public String feedHeadlines(int max) {
        JSONArray out = new JSONArray();
        // Before any home feed exists, the result is an empty array.
        if (((MainActivity) host.activity).homeFeed == null) return out.toString();
        // The items are copied into a new list, and pickTopStories receives the current time.
        java.util.ArrayList<FeedItem> top = FeedParser.pickTopStories(
            new java.util.ArrayList<>(((MainActivity) host.activity).homeFeed.items), System.currentTimeMillis());
        // A max larger than the story count is clamped, and a zero or negative max gives an empty
        // array. A story that fails to serialize is skipped on its own.
        for (int i = 0; i < Math.min(max, top.size()); i++)
            try { out.put(new JSONObject()
                .put("title", top.get(i).title).put("url", top.get(i).url)
                .put("source", top.get(i).source)); } catch (Exception ignored) {}
        return out.toString();
    }
    /** Fetches an https page's text on a worker thread; the result comes back via callback. */
    @JavascriptInterface public void fetchText(String urlStr, long cb) {
        // Non-https input is answered at once with an error through postToUi. Otherwise the fetch
        // runs on its own thread.
        if (urlStr == null || !urlStr.startsWith("https://")) { host.postToUi(cb, false, "Only https:// pages can be read."); return; }
        new Thread(new BridgeActionRunnable(this, urlStr, cb, 4)).start();
    }

    /** On-device LLM: model status, downloads, activation and generation. */
    @JavascriptInterface public String llmStatus() {
        YugLlm llm = ((MainActivity) host.activity).llmClient;
        // Any exception while building the status returns {} instead of partial JSON.
        String result = "{}";
        try {
            JSONObject status = new JSONObject();
            // RAM and free space are reported in GB with one decimal: 3,456,000,000 bytes / 1E08 =
            // 34.56, rounded to 35, then / 10.0 gives 3.5. Low-RAM devices report a context of
            // 2048, others 4096.
            status.put("lib", YugLlm.nativeLoaded).put("ramGb", Math.round(llm.totalRamBytes() / 1E08) / 10.0)
                    .put("low", llm.isLowRam()).put("ctx", llm.isLowRam() ? 2048 : 4096)
                    .put("threads", YugLlm.threadCount())
                    .put("wifiOnly", llm.prefs.getBoolean("wifiOnly", true)).put("active", llm.activeModelId())
                    .put("loaded", llm.loadedModelId).put("busy", llm.busy)
                    .put("recommended", llm.totalRamBytes() >= 2.7917287424E09 ? "std" : "mini")
                    .put("freeGb", Math.round(llm.freeStorageBytes() / 1E08) / 10.0);
            JSONArray models = new JSONArray();
            for (ModelInfo model : YugLlm.MODELS) {
                // the "pro" model is listed only above 6.5 GiB of RAM
                if (!(model.id.equals("pro") && llm.totalRamBytes() <= 6.979321856E09)) {
                    JSONObject entry = new JSONObject().put("id", model.id).put("name", model.name)
                            .put("params", model.params).put("size", model.sizeBytes).put("ram", model.ram)
                            .put("license", "Apache-2.0").put("licenseUrl", model.licenseUrl)
                            .put("optional", !model.id.equals(llm.totalRamBytes() >= 2.7917287424E09 ? "std" : "mini"))
                            .put("installed", llm.isInstalled(model));
                    // dl_ plus the model id holds a DownloadManager id, and -1 means no download
                    // is recorded.
                    long downloadId = llm.prefs.getLong("dl_" + model.id, -1L);
                    // A verification already running for this model takes precedence over any
                    // download record.
                    if (llm.verifyingId != null && llm.verifyingId.equals(model.id)) {
                        entry.put("state", "verifying");
                    } else if (downloadId >= 0L) {
                        try (Cursor cursor = ((DownloadManager) llm.context.getSystemService(Context.DOWNLOAD_SERVICE))
                                .query(new DownloadManager.Query().setFilterById(downloadId))) {
                            if (cursor != null && cursor.moveToFirst()) {
                                int dlStatus = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                                entry.put("got", cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)));
                                // Verification of a finished download is started from inside this
                                // status call, so polling the status is what moves a completed
                                // download forward.
                                if (dlStatus == DownloadManager.STATUS_SUCCESSFUL) {
                                    entry.put("state", "verifying");
                                    llm.verify(model);
                                } else if (dlStatus == DownloadManager.STATUS_FAILED) {
                                    // A failed download's record is cleared, so a later poll shows
                                    // no state for it unless an err_ message is stored.
                                    entry.put("state", "failed");
                                    llm.prefs.edit().remove("dl_" + model.id).apply();
                                } else if (dlStatus == DownloadManager.STATUS_PAUSED) {
                                    entry.put("state", "paused");
                                } else {
                                    entry.put("state", "downloading");
                                }
                            } else {
                                // When DownloadManager no longer knows the id, the record is
                                // dropped so later polls stop querying it.
                                llm.prefs.edit().remove("dl_" + model.id).apply();
                            }
                        }
                    }
                    // A complete file left without a record of its download still gets verified.
                    if (!llm.isInstalled(model) && downloadId < 0L && llm.verifyingId == null
                            && !llm.prefs.contains("err_" + model.id)
                            && llm.modelFile(model).length() == model.sizeBytes) {
                        entry.put("state", "verifying");
                        llm.verify(model);
                    }
                    // A stored err_ message is reported alongside whatever state was set.
                    if (llm.prefs.getString("err_" + model.id, null) != null) {
                        entry.put("err", llm.prefs.getString("err_" + model.id, null));
                    }
                    models.put(entry);
                }
            }
            status.put("models", models);
            result = status.toString();
        } catch (Exception ignored) {}
        return result;
    }

    @JavascriptInterface public String llmDownload(String id) {
        YugLlm llm = ((MainActivity) host.activity).llmClient;
        ModelInfo model = YugLlm.findModel(id);
        String error;
        if (model != null) {
            String modelId = model.id;
            // The pro model on a device at or below the 6.5 GiB RAM line is reported as unknown,
            // matching its absence from llmStatus.
            if (!modelId.equals("pro") || !(llm.totalRamBytes() <= 6.979321856E09)) {
                error = null;
                // An already installed model returns an empty string and starts no download.
                if (!llm.isInstalled(model)) {
                    // For example, a 1,000,000,000-byte model needs 1,524,288,000 bytes free.
                    long needed = 524288000L + model.sizeBytes;   // model + 500 MB spare
                    if (llm.freeStorageBytes() < needed) {
                        error = "Not enough free storage. " + model.name + " needs " + YugLlm.formatSize(needed)
                                + " free (model + 500 MB spare); you have " + YugLlm.formatSize(llm.freeStorageBytes()) + ".";
                    } else {
                        File file = llm.modelFile(model);
                        // Any existing file at the destination is removed first, so the download
                        // starts from an empty path.
                        if (file.exists()) {
                            file.delete();
                        }
                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(model.url));
                        request.setTitle(model.name + " (" + YugLlm.formatSize(model.sizeBytes) + ")");
                        request.setDescription("Yug AI model download");
                        request.setDestinationUri(Uri.fromFile(file));
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                        SharedPreferences prefs = llm.prefs;
                        // With wifiOnly on, which is the default, metered networks are not
                        // allowed; roaming is never allowed.
                        request.setAllowedOverMetered(!prefs.getBoolean("wifiOnly", true));
                        request.setAllowedOverRoaming(false);
                        long downloadId = ((DownloadManager) llm.context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
                        // The new download id is stored and err_ and ok_ are cleared, so llmStatus
                        // polls the new download and shows no old error.
                        prefs.edit().putLong("dl_".concat(modelId), downloadId).remove("err_".concat(modelId))
                                .remove("ok_".concat(modelId)).apply();
                    }
                }
            } else {
                error = "Unknown model.";
            }
        } else {
            error = "Unknown model.";
        }
        // A null error covers both a started download and an installed model; the page receives an
        // empty string for either.
        return error == null ? "" : error;
    }

    @JavascriptInterface public void llmCancel(String id) {
        ((MainActivity) host.activity).llmClient.cancelDownload(id);
    }

    @JavascriptInterface public void llmDelete(String id) {
        YugLlm llm = ((MainActivity) host.activity).llmClient;
        ModelInfo model = YugLlm.findModel(id);
        // An unknown id does nothing. Otherwise the download is cancelled and a loaded copy is
        // unloaded before the file is deleted, and the active choice is cleared if it named this
        // model.
        if (model != null) {
            llm.cancelDownload(id);
            if (id.equals(llm.loadedModelId)) {
                llm.unload();
            }
            llm.modelFile(model).delete();
            llm.prefs.edit().remove("ok_".concat(id)).remove("err_".concat(id)).apply();
            if (id.equals(llm.prefs.getString("active", ""))) {
                llm.prefs.edit().remove("active").apply();
            }
        }
    }

    @JavascriptInterface public void llmSetActive(String id) {
        YugLlm llm = ((MainActivity) host.activity).llmClient;
        SharedPreferences prefs = llm.prefs;
        // Choosing the id that is already active changes nothing. Any other id unloads the current
        // model first and is stored without being checked against the model list.
        if (!id.equals(prefs.getString("active", ""))) {
            llm.unload();
            prefs.edit().putString("active", id).apply();
        }
    }

    @JavascriptInterface public void llmWifiOnly(boolean wifiOnly) {
        ((MainActivity) host.activity).llmClient.prefs.edit().putBoolean("wifiOnly", wifiOnly).apply();
    }

    @JavascriptInterface public void llmStop() {
        // nStop is called only once the native library has loaded.
        if (YugLlm.nativeLoaded) YugLlm.nStop();
    }

    /** Runs a generation; the output comes back through callbacks. */
    @JavascriptInterface public void llmGenerate(long cb, String optsJson) {
        try {
            // Each message needs both role and content strings. A missing key or invalid JSON ends
            // in a Bad request callback, and max, temp and think default to 512, 0.6 and false.
            // Output is relayed through a JsBatcher bound to cb.
            JSONObject o = new JSONObject(optsJson);
            JSONArray ma = o.getJSONArray("messages");
            String[] roles = new String[ma.length()], texts = new String[ma.length()];
            for (int i = 0; i < ma.length(); i++) {
                roles[i] = ma.getJSONObject(i).getString("role");
                texts[i] = ma.getJSONObject(i).getString("content");
            }
            ((MainActivity) host.activity).llmClient.generate(roles, texts,
                o.optInt("max", 512), (float) o.optDouble("temp", 0.6),
                o.optBoolean("think", false), new JsBatcher(this, cb));
        } catch (Exception e) { host.postToUi(cb, false, "Bad request"); }
    }
}
