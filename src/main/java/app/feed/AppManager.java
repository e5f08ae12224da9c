/*
 * Manages user mini-apps. Their HTML is kept as files under files/apps and their list as a JSON
 * array under "apps" in the "yug" preferences. seedBuiltInApps fills that list from bundled
 * example assets, and saveAppHtml and readAppHtml move HTML between disk and memory. showAppViewer
 * opens one app in a new dialog with its own origin. showAppDialog keeps a single dialog that it
 * reuses for a bundled page. The static helpers build tints, colour lists and progress drawables.
 * The Object fields hold app state when built from an activity, and int[] id lists when built with
 * no arguments; getIconColorStateList reads those lists.
 */
package app.feed;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.chundu.yug.MainActivity;
import app.chundu.yug.R;

import theme.DrawableLoader;
import theme.ThemeColors;
import theme.TintDefaults;

import core.AdBlocker;

import app.secure.SecretStore;

import webassets.PathHandler;
import webassets.PathRule;

import android.util.Pair;

import res.ThemeColorLists;

import androidx.core.graphics.ColorUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** Mini-app storage and viewers, plus the drawable tint hooks. The no-argument
 *  constructor builds the tint-hooks instance, whose fields hold drawable id lists. */
public final class AppManager {
    /**
     * Each field is typed Object because the constructor decides its content: a MainActivity,
     * SharedPreferences and similar state, or an int[] of drawable ids.
     */
    public final Object activity;
    public final Object prefs;

    public Object dialog;
    public Object webView;
    public final Object secretStore;
    public Serializable currentAppId;

    public AppManager(MainActivity activity) {
        this.activity = activity;
        // Two separate preference files are used. "yug_secret" backs the SecretStore, and "yug"
        // holds the apps list and seeding flags.
        SharedPreferences secure = activity.getSharedPreferences("yug_secret", Context.MODE_PRIVATE);
        this.prefs = activity.getSharedPreferences("yug", Context.MODE_PRIVATE);
        this.secretStore = new SecretStore(secure);
        // A stored xaiKey entry is removed from the secret preferences every time an instance is
        // built from an activity.
        if (secure.contains("xaiKey")) secure.edit().remove("xaiKey").apply();

    }
    /**
     * Linear scan. An empty array gives false, and duplicate ids make no difference.
     */
    public static boolean containsId(int[] set, int id) {
        for (int s : set) if (s == id) return true;
        return false;
    }

    /**
     * The theme colour `sel` is composited over unselTint for the focused and disabled states. The
     * enabled state gets unselTint unchanged.
     */
    public static ColorStateList buildColorStateList(Context c, int unselTint) {
        int sel = ThemeColors.resolveAltColor(c, 2130903125);
        // ColorStateList uses the first state set that matches, so pressed wins over focused,
        // focused over disabled, and enabled comes last.
        return new ColorStateList(
                new int[][] { ThemeColors.STATE_PRESSED, ThemeColors.STATE_FOCUSED, ThemeColors.STATE_DISABLED, ThemeColors.STATE_ENABLED },
                new int[]   { ThemeColors.resolveColor(c, 2130903123), ColorUtils.compositeColors(sel, unselTint), ColorUtils.compositeColors(sel, unselTint), unselTint });

    }

    /**
     * Builds a three-layer progress drawable from two square images of `size` pixels, with the ids
     * that progress widgets look up.
     */
    public static LayerDrawable createProgressDrawable(DrawableLoader dl, Context c, int sizeRes) {
        int size = c.getResources().getDimensionPixelSize(sizeRes);
        Drawable bgDrawable = dl.getDrawable(c, R.drawable.progress_bg_seamless);
        Drawable fgDrawable = dl.getDrawable(c, R.drawable.progress_fg_seamless);
        BitmapDrawable bgPart,  bgFill, fgPart;
        // A bitmap at exactly the target size is reused as is. Anything else, such as a vector or
        // a bitmap of another size, is drawn into a new size×size ARGB bitmap.
        if (bgDrawable instanceof BitmapDrawable && bgDrawable.getIntrinsicWidth() == size && bgDrawable.getIntrinsicHeight() == size) {
            bgPart = (BitmapDrawable) bgDrawable;
            // bgFill is its own BitmapDrawable so that the horizontal REPEAT tiling set below does
            // not also apply to the background layer. This holds even when both share one bitmap.
            bgFill = new BitmapDrawable(bgPart.getBitmap());
        } else {
            Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas cb = new Canvas(b);
            bgDrawable.setBounds(0, 0, size, size); bgDrawable.draw(cb);
            bgPart = new BitmapDrawable(b); bgFill = new BitmapDrawable(b);
        }
        bgFill.setTileModeX(Shader.TileMode.REPEAT);
        if (fgDrawable instanceof BitmapDrawable && fgDrawable.getIntrinsicWidth() == size && fgDrawable.getIntrinsicHeight() == size) {
            fgPart = (BitmapDrawable) fgDrawable;
        } else {
            Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas cb = new Canvas(b);
            fgDrawable.setBounds(0, 0, size, size); fgDrawable.draw(cb);
            fgPart = new BitmapDrawable(b);
        }
        // Layer order is background, then foreground, then the tiled background copy. These are
        // given the background, secondaryProgress and progress ids in that order.
        LayerDrawable ld = new LayerDrawable(new Drawable[]{bgPart, fgPart, bgFill});
        ld.setId(0, android.R.id.background);
        ld.setId(1, android.R.id.secondaryProgress);
        ld.setId(2, android.R.id.progress);
        return ld;
    }

    /**
     * Reads the stream to its end in 8 KB chunks. It does not close the stream; the callers here
     * use try-with-resources.
     */
    public static byte[] readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (true) {
            int read = in.read(buf);
            // A read result of 0 or -1 ends the loop and returns everything collected so far. An
            // empty stream returns an empty array.
            if (read <= 0) return out.toByteArray();
            out.write(buf, 0, read);
        }
    }

    public static void tintDrawable(Drawable drawable, int color, PorterDuff.Mode mode) {
        // mutate() gives this drawable its own state, so the filter does not spread to other
        // drawables loaded from the same resource.
        Drawable mutated = drawable.mutate();
        if (mode == null) mode = TintDefaults.DEFAULT_MODE;
        PorterDuffColorFilter filter;
        // The filter lookup runs while holding the TintDefaults class lock. A null mode has
        // already been replaced with TintDefaults.DEFAULT_MODE.
        synchronized (TintDefaults.class) {
            filter = DrawableLoader.getColorFilter(color, mode);
        }
        mutated.setColorFilter(filter);
    }

    public static boolean isValidAppId(String id) {
        return id != null && id.matches("[A-Za-z0-9_-]{1,40}");
    }

    /**
     * Can be called from any thread. The result is wrapped in a CallbackRunnable and run on the
     * activity's UI thread.
     */
    public void postToUi(long callbackId, boolean ok, String s) { ((MainActivity) activity).runOnUiThread(new CallbackRunnable(this, callbackId, ok, s)); }

    /**
     * Matches single ids first, then the prefs, secretStore and currentAppId arrays in that order.
     * Those fields are cast to int[], so this only works on the instance built by the no-argument
     * constructor. An id that matches nothing returns null.
     */
    public ColorStateList getIconColorStateList(Context c, int id) {
        if (id == 2131165204) return ThemeColorLists.resolveColorList(c, 2131034133);
        if (id == 2131165250) return ThemeColorLists.resolveColorList(c, 2131034136);
        if (id == 2131165249) {
            int[][] states = new int[3][]; int[] colors = new int[3];
            ColorStateList base = ThemeColors.resolveColorStateList(c, 2130903130);
            // If the theme list is stateful, its pressed colour and default colour are reused.
            // Otherwise both come from the colour-resolving calls. In both cases the three entries
            // are ordered pressed, checked, enabled.
            if (base != null && base.isStateful()) {
                states[0] = ThemeColors.STATE_PRESSED; colors[0] = base.getColorForState(states[0], 0);
                states[1] = ThemeColors.STATE_CHECKED; colors[1] = ThemeColors.resolveAltColor(c, 2130903124);
                states[2] = ThemeColors.STATE_ENABLED;  colors[2] = base.getDefaultColor();
            } else {
                states[0] = ThemeColors.STATE_PRESSED; colors[0] = ThemeColors.resolveColor(c, 2130903130);
                states[1] = ThemeColors.STATE_CHECKED; colors[1] = ThemeColors.resolveAltColor(c, 2130903124);
                states[2] = ThemeColors.STATE_ENABLED;  colors[2] = ThemeColors.resolveAltColor(c, 2130903130);
            }
            return new ColorStateList(states, colors);
        }
        if (id == 2131165192) return buildColorStateList(c, ThemeColors.resolveAltColor(c, 2130903123));
        if (id == 2131165186) return buildColorStateList(c, 0);
        if (id == 2131165191) return buildColorStateList(c, ThemeColors.resolveAltColor(c, 2130903121));
        if (id == 2131165245 || id == 2131165246) return ThemeColorLists.resolveColorList(c, 2131034135);
        if (containsId((int[]) prefs, id)) return ThemeColors.resolveColorStateList(c, 2130903126);
        if (containsId((int[]) secretStore, id)) return ThemeColorLists.resolveColorList(c, 2131034132);
        if (containsId((int[]) currentAppId, id)) return ThemeColorLists.resolveColorList(c, 2131034131);
        if (id == 2131165242) return ThemeColorLists.resolveColorList(c, 2131034134);
        return null;
    }

    /* --- user content ---------------------------------------------------- */
    public JSONArray loadApps() {
        // The JSON is parsed again on every call, so changes must be written back to "apps" to
        // persist. A missing key gives "[]", and a value that fails to parse gives an empty array.
        try { return new JSONArray(((SharedPreferences) prefs).getString("apps", "[]")); } catch (Exception e) { return new JSONArray(); }
    }

    /**
     * Returns the first entry whose "id" matches. If none matches, it falls back to the generic
     * name "App".
     */
    public String getAppName(String id) {
        JSONArray apps = loadApps();
        for (int i = 0; i < apps.length(); i++) if (id.equals(apps.optJSONObject(i).optString("id"))) return apps.optJSONObject(i).optString("name");
        return "App";
    }

    /**
     * The dialog and WebView are created on the first call and reused afterwards; only
     * currentAppId changes. After showing, window.yugShow is called with the id, quoted as a JSON
     * string literal. The `window.yugShow&&` guard turns that call into a no-op if the page has
     * not defined the function.
     */
    public void showAppDialog(String id) {
        this.currentAppId = id;
        if (dialog == null) {
            final MainActivity activity = (MainActivity) this.activity;
            Dialog d = new Dialog(activity, android.R.style.Theme_DeviceDefault_DayNight);
            dialog = d;
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            WebView view = new WebView(activity);
            webView = view;
            WebSettings s = view.getSettings();
            s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setAllowFileAccess(false); s.setAllowContentAccess(false);
            /* Bundled assets are served under /assets/ on the asset loader's https origin. */
            ArrayList<Pair<String, PathHandler>> pairs = new ArrayList<>();
            // Requests under /assets/ go to PathHandler. The rules list is passed to AdBlocker,
            // which the WebViewClient receives.
            pairs.add(new Pair<>("/assets/", new PathHandler(activity)));
            ArrayList<PathRule> rules = new ArrayList<>();
            for (Pair<String, PathHandler> pair : pairs) rules.add(new PathRule(pair.first, pair.second));
            final AdBlocker loader = new AdBlocker(5, rules);
            view.setWebViewClient(new YugWebViewClient(this, 1, loader));
            view.setWebChromeClient(new JsDialogChromeClient());
            // The JsBridge object is visible to page scripts as the global `Android`.
            view.addJavascriptInterface(new JsBridge(this), "Android");
            view.loadUrl("https://appassets.androidplatform.net/assets/ai/index.html");
            d.setContentView(view);
            d.setOnDismissListener(new DismissListener(1, this));
        }
        ((Dialog) dialog).show();
        ((WebView) webView).evaluateJavascript("window.yugShow&&yugShow(" + JSONObject.quote(id) + ")", null);
    }

    /**
     * Returns "" for an invalid id, a missing file or any read error. Callers treat "" as "no
     * app", so an empty HTML file looks the same as a deleted one.
     */
    public String readAppHtml(String id) {
        if (!isValidAppId(id)) return ""; try { File dir = new File(((MainActivity) activity).getFilesDir(), "apps"); dir.mkdirs();
            File f = new File(dir, id + ".html");
            try (FileInputStream in = new FileInputStream(f)) { return new String(readStream(in), StandardCharsets.UTF_8); }
        } catch (Exception e) { return ""; }
    }

    /**
     * Unlike showAppDialog, this builds a new dialog and WebView on every call.
     */
    public void showAppViewer(final String id) {
        if (!isValidAppId(id)) return;
        String html = readAppHtml(id);
        final MainActivity activity = (MainActivity) this.activity;
        // An empty result covers both a missing file and a read failure, so both cases give this
        // toast and open no dialog.
        if (html.isEmpty()) { activity.showToast("This app no longer exists."); return; }
        final Dialog d = new Dialog(activity, android.R.style.Theme_DeviceDefault_DayNight);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = new LinearLayout(activity); bar.setGravity(Gravity.CENTER_VERTICAL); bar.setBackgroundColor(Color.parseColor("#3F2AC4"));
        TextView t = new TextView(activity); t.setText(getAppName(id)); t.setTextColor(Color.WHITE); t.setTextSize(17); t.setPadding(activity.dp(14), 0, 0, 0);
        bar.addView(t, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        ImageView del = activity.createIconButton(R.drawable.ic_close, "Close app", new ClickActionListener(2, d)); del.setImageTintList(ColorStateList.valueOf(Color.WHITE)); bar.addView(del);
        root.addView(bar);
        WebView wv = new WebView(activity);
        WebSettings ws = wv.getSettings();
        ws.setJavaScriptEnabled(true); ws.setDomStorageEnabled(true); ws.setAllowFileAccess(false); ws.setAllowContentAccess(false); ws.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); ws.setSupportMultipleWindows(false);
        wv.setWebChromeClient(new WebChromeClient());
        wv.setWebViewClient(new YugWebViewClient(this, 2, d));
        wv.loadDataWithBaseURL("https://" + id.toLowerCase() + ".apps.yug.invalid/", html, "text/html", "utf-8", null);
        // Height 0 with weight 1 lets the WebView take the space left below the bar.
        root.addView(wv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        d.setContentView(root);
        // The dismiss listener is given this WebView. The viewer dialog is not kept in a field.
        d.setOnDismissListener(new DismissListener(0, wv));
        d.show();
    }

    /** Copies the bundled example apps into the apps list once, skipping any the user deleted. */
    public void seedBuiltInApps() {
        // Runs again whenever the list is empty, even after seeding. Ids the user deleted are
        // still skipped.
        JSONArray apps = loadApps();
        SharedPreferences prefs = (SharedPreferences) this.prefs;
        if (prefs.getBoolean("appsSeeded", false) && apps.length() > 0) return;
        String[][] builtins = {{"calculator", "Calculator"}, {"todo", "To-Do"}, {"notes", "Notes"}};
        String deleted = prefs.getString("deletedApps", "[]");
        try {
            for (String[] b : builtins) {
                if (deleted.contains("\"" + b[0] + "\"")) continue;
                // An existing entry with the same id is left untouched, so repeated calls do not
                // add duplicates.
                boolean has = false; for (int i = 0; i < apps.length(); i++) if (b[0].equals(apps.getJSONObject(i).optString("id"))) has = true;
                if (has) continue; String html;
                try (InputStream in = ((MainActivity) activity).getAssets().open("examples/" + b[0] + ".html")) { html = new String(readStream(in), StandardCharsets.UTF_8); }
                // The HTML file is written before the list entry is added. If reading the asset or
                // writing the file fails, the shared catch stops the loop, and the remaining
                // built-ins are left out.
                saveAppHtml(b[0], html);
                apps.put(new JSONObject().put("id", b[0]).put("name", b[1]).put("builtin", true));
            }
        } catch (Exception ignored) {}
        // Runs even after an exception. Any built-ins added so far are saved, and appsSeeded is
        // set to true.
        prefs.edit().putString("apps", apps.toString()).putBoolean("appsSeeded", true).apply();
    }
    /** Writes an app's HTML to files/apps/&lt;id&gt;.html. */
    public void saveAppHtml(String id, String html) throws IOException {
        // Any existing file is overwritten. The id is used as given, so it must already pass
        // isValidAppId; otherwise readAppHtml will not read the file back.
        File dir = new File(((MainActivity) activity).getFilesDir(), "apps"); dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, id + ".html"))) { out.write(html.getBytes(StandardCharsets.UTF_8)); }
    }

    /** Tint-hooks instance: the fields hold lists of drawable ids instead of app state. */
    public AppManager() {
        activity = new int[]{2131165260, 2131165258, 2131165184};
        prefs = new int[]{2131165208, 2131165243, 2131165215, 2131165210, 2131165211, 2131165214, 2131165213};
        dialog = new int[]{2131165257, 2131165259, 2131165201, 2131165253, 2131165254, 2131165255, 2131165256};
        webView = new int[]{2131165233, 2131165199, 2131165232};
        secretStore = new int[]{2131165251, 2131165261};
        // Of these arrays, getIconColorStateList checks prefs, secretStore and currentAppId, after
        // its single-id checks.
        currentAppId = new int[]{2131165187, 2131165193, 2131165188, 2131165194};
    }

}
