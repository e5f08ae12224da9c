/*
 * Dispatches browser menu and settings actions by integer code, so one class backs many menu rows
 * and buttons. Several cases build dialogs whose rows create new instances with other codes, such
 * as the settings screen linking to codes 15 to 22. Most cases read or change shared state on the
 * activity: its prefs, current tab, tab list, ad blocker and allowed sites. Code 23 loads the
 * block list, and any code without a case refreshes the activity's views.
 */
package app.feed;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import app.chundu.yug.MainActivity;
import app.chundu.yug.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import backup.BackupManager;
import core.AdBlocker;
import api.ApiClient;
import app.compat.RoleHelper;

public final class SettingsMenuTask implements Runnable {
    public final MainActivity activity;
    public final int action;

    /**
     * The action code comes second; codes 0 to 23 have cases, and any other value refreshes the
     * views.
     */
    public SettingsMenuTask(MainActivity mainActivity, int i) {
        this.action = i;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                // Codes 0 and 14 both call createTab with false, while code 5 passes true.
                this.activity.createTab(null, false);
                return;
            case 1:
                this.activity.appRunner.showAppDialog("page");
                return;
            case 2:
                this.activity.appRunner.showAppDialog("apps");
                return;
            case 3:
                this.activity.appRunner.showAppDialog("code");
                return;
            case 4:
                MainActivity mainActivity = this.activity;
                ScrollView scrollView = new ScrollView(mainActivity);
                LinearLayout linearLayout = new LinearLayout(mainActivity);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                // This padding is replaced at the end of the case, so it does not decide the final
                // layout.
                linearLayout.setPadding(mainActivity.dp(20), mainActivity.dp(8), mainActivity.dp(20), mainActivity.dp(8));
                scrollView.addView(linearLayout);
                ImageView imageView = new ImageView(mainActivity);
                imageView.setImageResource(R.drawable.unnamed);
                linearLayout.addView(imageView, new LinearLayout.LayoutParams(mainActivity.dp(64), mainActivity.dp(64)));
                TextView textView = new TextView(mainActivity);
                textView.setText("Yug");
                textView.setTextSize(26.0f);
                textView.setTypeface(Typeface.DEFAULT_BOLD);
                linearLayout.addView(textView);
                TextView textView2 = new TextView(mainActivity);
                textView2.setText("Version 1.7\n© 2026 Example Studio. All rights reserved.\n\nNo tracking, no analytics. Yug itself sends no data anywhere; websites you visit and your chosen search engine see your requests as usual.");
                linearLayout.addView(textView2);
                linearLayout.addView(mainActivity.createSectionHeader("Search engine"));
                RadioGroup radioGroup = new RadioGroup(mainActivity);
                // Keys are stored under "engine", and an unset value counts as google.
                String[][] engines = {new String[]{"google", "Google"}, new String[]{"bing", "Bing"}, new String[]{"ddg", "DuckDuckGo"}};
                // If the saved value matches none of the three keys, no button is checked.
                String savedEngine = mainActivity.prefs.getString("engine", "google");
                for (int i2 = 0; i2 < engines.length; i2++) {
                    String[] engine = engines[i2];
                    RadioButton radioButton = new RadioButton(mainActivity);
                    radioButton.setText(engine[1]);
                    // Each button gets a generated id so the RadioGroup can track which one is
                    // checked and uncheck the others.
                    radioButton.setId(View.generateViewId());
                    radioButton.setMinHeight(mainActivity.dp(48));
                    radioGroup.addView(radioButton);
                    if (engine[0].equals(savedEngine)) {
                        radioButton.setChecked(true);
                    }
                    // Each listener gets its own engine pair, so a change saves the key of the
                    // button that was tapped.
                    radioButton.setOnCheckedChangeListener(new EngineChangeListener(mainActivity, engine));
                }
                radioGroup.setPadding(mainActivity.dp(14), 0, mainActivity.dp(20), 0);
                linearLayout.addView(radioGroup);
                linearLayout.addView(mainActivity.createSectionHeader("Privacy & security"));
                // HTTPS-only counts as on when the preference has never been set.
                linearLayout.addView(mainActivity.createSwitchRow(R.drawable.ic_lock, "HTTPS-only mode", mainActivity.prefs.getBoolean("httpsOnly", true), new SettingToggleListener(mainActivity, 0)));
                // A null adBlocker shows "loading…". This happens both before the block
                // list has loaded and after case 23 has failed to load it.
                linearLayout.addView(mainActivity.createSwitchRow(R.drawable.ic_badge, "Block ads & trackers (" + (mainActivity.adBlocker == null ? "loading…" : ((HashSet) mainActivity.adBlocker.entries).size() + " domains") + ")", mainActivity.adBlockEnabled, new SettingToggleListener(mainActivity, 1)));
                // The count is read when the dialog opens, so changes made in the sub-dialog show
                // only after Settings is reopened.
                linearLayout.addView(mainActivity.createMenuRow(R.drawable.ic_verified_user, "Sites allowed to show ads (" + mainActivity.allowedSites.size() + ")", new SettingsMenuTask(mainActivity, 16)));
                linearLayout.addView(mainActivity.createMenuRow(R.drawable.ic_history, "Clear history", new SettingsMenuTask(mainActivity, 17)));
                linearLayout.addView(mainActivity.createMenuRow(R.drawable.ic_cleaning_services, "Clear cookies, cache & site data", new SettingsMenuTask(mainActivity, 18)));
                linearLayout.addView(mainActivity.createMenuRow(R.drawable.ic_grid_view, "Home feed sources", new SettingsMenuTask(mainActivity, 19)));
                linearLayout.addView(mainActivity.createSectionHeader("Account & AI"));
                linearLayout.addView(mainActivity.createMenuRow(R.drawable.ic_cloud_sync, "Account, Sync & Backup", new SettingsMenuTask(mainActivity, 20)));
                linearLayout.addView(mainActivity.createMenuRow(R.drawable.ic_bolt, "Yug Brain: your own AI server", new SettingsMenuTask(mainActivity, 21)));
                linearLayout.addView(mainActivity.createSectionHeader("General"));
                linearLayout.addView(mainActivity.createMenuRow(R.drawable.ic_home, "Set Yug as default browser", new SettingsMenuTask(mainActivity, 22)));
                linearLayout.addView(mainActivity.createMenuRow(R.drawable.ic_info, "Open-source licences", new SettingsMenuTask(mainActivity, 15)));
                // Removes the side padding so section headers and rows span the full width; the
                // loop below puts 20dp sides back on the logo and the two text views only.
                linearLayout.setPadding(0, mainActivity.dp(8), 0, mainActivity.dp(8));
                for (View view : new View[]{imageView, textView, textView2}) {
                    view.setPadding(mainActivity.dp(20), view.getPaddingTop(), mainActivity.dp(20), view.getPaddingBottom());
                }
                new AlertDialog.Builder(mainActivity).setTitle("Settings & About").setView(scrollView).setPositiveButton("Done", null).show();
                return;
            case 5:
                this.activity.createTab(null, true);
                return;
            case 6:
                MainActivity mainActivity2 = this.activity;
                TabState tabState = mainActivity2.currentTab;
                if (tabState == null) {
                    return;
                }
                // Only URLs starting with "http" pass, which covers https but not blank, file or
                // data pages.
                String url = tabState.webView.getUrl();
                if (url == null || !url.startsWith("http")) {
                    mainActivity2.showToast("Open a web page first.");
                    return;
                }
                if (mainActivity2.currentTab.incognito) {
                    mainActivity2.showToast("Bookmarks are not saved from incognito tabs.");
                    return;
                }
                try {
                    JSONArray bookmarks = mainActivity2.readJsonArray("bookmarks");
                    for (int i4 = 0; i4 < bookmarks.length(); i4++) {
                        // Duplicates are matched on the exact URL string, so the same page with a
                        // different query or fragment is saved again.
                        if (url.equals(bookmarks.getJSONObject(i4).optString("url"))) {
                            mainActivity2.showToast("Already bookmarked.");
                            return;
                        }
                    }
                    // The title is the tab's stored title at the moment the bookmark is saved.
                    bookmarks.put(new JSONObject().put("title", mainActivity2.currentTab.title).put("url", url));
                    mainActivity2.saveJsonArray("bookmarks", bookmarks);
                    mainActivity2.showToast("Bookmarked.");
                    return;
                } catch (Exception e) {
                    return;
                }
            case 7:
                this.activity.showBookmarks();
                return;
            case 8:
                MainActivity mainActivity3 = this.activity;
                JSONArray history = mainActivity3.readJsonArray("history");
                ArrayList labels = new ArrayList();
                ArrayList urls = new ArrayList();
                DateFormat mediumDateFormat = android.text.format.DateFormat.getMediumDateFormat(mainActivity3);
                DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(mainActivity3);
                // Walks from the last entry to the first, so the most recently appended visits are
                // listed at the top.
                for (int i = history.length() - 1; i >= 0; i--) {
                    JSONObject entry = history.optJSONObject(i);
                    // "t" is read as epoch milliseconds; a missing value gives 0, which formats as
                    // the start of the epoch.
                    Date date = new Date(entry.optLong("t"));
                    // A label reads as the title, then a line with date, time, " · " and the URL.
                    // The urls list is built in the same order, so index n in both lists refers to
                    // the same entry.
                    labels.add(entry.optString("title") + "\n" + mediumDateFormat.format(date) + " " + timeFormat.format(date) + " · " + entry.optString("url"));
                    urls.add(entry.optString("url"));
                }
                HistoryItemAction historyItemAction = new HistoryItemAction(mainActivity3, urls, 0);
                SettingsMenuTask settingsMenuTask = new SettingsMenuTask(mainActivity3, 17);
                // The footer button reuses code 17, so clearing from here goes through the same
                // confirmation dialog.
                mainActivity3.showListDialog("History", labels, historyItemAction, null, "Clear history", settingsMenuTask);
                return;
            case 9:
                try {
                    // Throws when no app handles the downloads view; the catch turns that into a
                    // toast.
                    this.activity.startActivity(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS));
                    return;
                } catch (Exception e2) {
                    this.activity.showToast("No downloads app found on this phone.");
                    return;
                }
            case 10:
                MainActivity mainActivity4 = this.activity;
                TabState tabState2 = mainActivity4.currentTab;
                // Uses the same http check as bookmarking, so only real web pages can be shared.
                if (tabState2 == null || tabState2.webView.getUrl() == null || !mainActivity4.currentTab.webView.getUrl().startsWith("http")) {
                    mainActivity4.showToast("Open a web page first.");
                    return;
                } else {
                    mainActivity4.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, mainActivity4.currentTab.title).putExtra(Intent.EXTRA_TEXT, mainActivity4.currentTab.webView.getUrl()), "Share page"));
                    return;
                }
            case 11:
                MainActivity mainActivity5 = this.activity;
                mainActivity5.findBar.setVisibility(View.VISIBLE);
                mainActivity5.findInput.setText("");
                mainActivity5.matchCount.setText("");
                // The input is focused before showSoftInput, since the keyboard is shown for the
                // focused view.
                mainActivity5.findInput.requestFocus();
                ((InputMethodManager) mainActivity5.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(mainActivity5.findInput, 0);
                return;
            case 12:
                MainActivity mainActivity6 = this.activity;
                TabState tabState3 = mainActivity6.currentTab;
                if (tabState3 == null) {
                    return;
                }
                // True sets a desktop user agent, while null restores the WebView default. The
                // reload fetches the page again with the new agent.
                tabState3.desktopSite = !tabState3.desktopSite;
                // Only the current tab's settings change, so other tabs keep their own user agent.
                mainActivity6.currentTab.webView.getSettings().setUserAgentString(mainActivity6.currentTab.desktopSite ? "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130.0.0.0 Safari/537.36" : null);
                mainActivity6.currentTab.webView.reload();
                mainActivity6.showToast(mainActivity6.currentTab.desktopSite ? "Desktop site on" : "Desktop site off");
                return;
            case 13:
                this.activity.appRunner.showAppDialog("chat");
                return;
            case 14:
                this.activity.createTab(null, false);
                return;
            case 15:
                MainActivity mainActivity7 = this.activity;
                new AlertDialog.Builder(mainActivity7).setTitle("Open-source licences").setMessage("Blocklist: StevenBlack/hosts (MIT License).\n\nIcons: Material Icons by Google, Apache License 2.0 (full text in the app at assets/licenses/material-icons-LICENSE.txt).\n\nYug AI engine: llama.cpp / ggml by Georgi Gerganov and contributors, MIT License (assets/licenses/llama.cpp-LICENSE.txt).\n\nYug AI models (downloaded on request, not bundled):\n• Yug AI Lite – Qwen2.5-0.5B-Instruct (Qwen team, Alibaba Cloud), Apache License 2.0\n• Yug AI – Qwen3-1.7B (Qwen team, Alibaba Cloud), Apache License 2.0; GGUF by Unsloth\n• Yug AI Pro – Qwen3-4B (Qwen team, Alibaba Cloud), Apache License 2.0\nFull text: assets/licenses/Apache-2.0.txt and huggingface.co/Qwen.").setPositiveButton("OK", null).show();
                return;
            case 16:
                this.activity.showAllowedSites();
                return;
            case 17:
                MainActivity mainActivity8 = this.activity;
                // Nothing is deleted here; the Clear button hands the work to ActionClickListener
                // with code 3.
                new AlertDialog.Builder(mainActivity8).setTitle("Clear history?").setMessage("This removes all browsing history saved by Yug.").setPositiveButton("Clear", new ActionClickListener(mainActivity8, 3)).setNegativeButton("Cancel", null).show();
                return;
            case 18:
                MainActivity mainActivity9 = this.activity;
                CookieManager.getInstance().removeAllCookies(null);
                // Cookies and web storage are cleared for all sites at once.
                WebStorage.getInstance().deleteAllData();
                TabState tabState4 = mainActivity9.currentTab;
                if (tabState4 != null) {
                    // WebView's cache is shared across the app, so clearing through one WebView
                    // clears it for every tab; with no current tab, the cache is left as it is.
                    tabState4.webView.clearCache(true);
                }
                mainActivity9.showToast("Cookies, cache and site data cleared.");
                return;
            case 19:
                MainActivity mainActivity10 = this.activity;
                SharedPreferences sharedPreferences = mainActivity10.prefs;
                ScrollView scrollView2 = new ScrollView(mainActivity10);
                LinearLayout linearLayout2 = new LinearLayout(mainActivity10);
                linearLayout2.setOrientation(LinearLayout.VERTICAL);
                scrollView2.addView(linearLayout2);
                // "feedOff" and "feedOn" are comma-separated lists of source ids that override
                // each source's default.
                HashSet offFeeds = new HashSet(Arrays.asList(sharedPreferences.getString("feedOff", "").split(",")));
                HashSet onFeeds = new HashSet(Arrays.asList(sharedPreferences.getString("feedOn", "").split(",")));
                String[][] categories = {new String[]{"news", "News – India & World"}, new String[]{"tech", "Tech"}, new String[]{"edu", "Education & Science"}};
                int[] categoryIcons = {R.drawable.ic_newspaper, R.drawable.ic_memory, R.drawable.ic_school};
                for (int i9 = 0; i9 < categories.length; i9++) {
                    linearLayout2.addView(mainActivity10.createSectionHeader(categories[i9][1]));
                    FeedSource[] sources = FeedParser.SOURCES;
                    // A source appears under a category when its section equals the category key.
                    for (int i10 = 0; i10 < sources.length; i10++) {
                        FeedSource source = sources[i10];
                        if (source.section.equals(categories[i9][0])) {
                            String sourceId = source.id;
                            // A source is shown on if its id is in feedOn, or if it is on by
                            // default and not in feedOff. Example: a default-on source listed in
                            // feedOff shows off, and a default-off source listed in feedOn shows
                            // on. Every row shares the same two sets and the same prefs, so
                            // toggles add up within the dialog.
                            linearLayout2.addView(mainActivity10.createSwitchRow(categoryIcons[i9], source.name, onFeeds.contains(sourceId) || (source.defaultOn && !offFeeds.contains(sourceId)), new FeedToggleListener(offFeeds, source, onFeeds, sharedPreferences)));
                        }
                    }
                }
                TextView textView3 = new TextView(mainActivity10);
                textView3.setText("No feeds were found for ISRO, NCERT, UGC or NTA, so they aren't listed. The PIB feed is only available in Hindi.");
                textView3.setTextSize(12.0f);
                textView3.setPadding(mainActivity10.dp(20), mainActivity10.dp(12), mainActivity10.dp(20), mainActivity10.dp(8));
                linearLayout2.addView(textView3);
                // Done passes code 0 to ActionClickListener, which handles what happens after the
                // sources change.
                new AlertDialog.Builder(mainActivity10).setTitle("Home feed sources").setView(scrollView2).setPositiveButton("Done", new ActionClickListener(mainActivity10, 0)).show();
                return;
            case 20: {
                // The dialog is built on the backup manager's activity and prefs, not directly on
                // this activity.
                BackupManager backupManager = this.activity.backupManager;
                MainActivity hostActivity = (MainActivity) backupManager.activity;
                LinearLayout accountLayout = new LinearLayout(hostActivity);
                accountLayout.setOrientation(LinearLayout.VERTICAL);
                accountLayout.setPadding(hostActivity.dp(20), hostActivity.dp(8), hostActivity.dp(20), 0);
                ScrollView accountScroll = new ScrollView(hostActivity);
                accountScroll.addView(accountLayout);
                ApiClient apiClient = backupManager.apiClient();
                TextView statusView = new TextView(hostActivity);
                // Without sign-in, the status explains offline use and the form below is shown
                // instead of the sync actions.
                boolean signedIn = apiClient.isSignedIn();
                SharedPreferences syncPrefs = (SharedPreferences) backupManager.prefs;
                statusView.setText(signedIn
                        ? "Signed in as " + syncPrefs.getString("syncEmail", "") + "\nServer: " + (String) apiClient.serverUrl
                        + "\nLast sync: " + backupManager.formatTime(syncPrefs.getLong("lastSync", 0L))
                        : "Yug works fully offline. To sync bookmarks, history, My Apps and settings between devices, or back them up, enter the address of your Yug server and sign in.\nYour Yug Brain token is never synced.");
                accountLayout.addView(statusView);
                AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity).setTitle("Account, Sync & Backup")
                        .setView(accountScroll).setNegativeButton("Close", null);
                // The buttons need the dialog before it exists, so they share this one-slot array;
                // it is filled just before show, so every button can dismiss it when tapped.
                AlertDialog[] dialogs = new AlertDialog[1];
                if (apiClient.isSignedIn()) {
                    backupManager.addButton(accountLayout, "Sync now", new AccountActionTask(backupManager, dialogs, 0));
                    backupManager.addButton(accountLayout, "Back up now", new AccountActionTask(backupManager, dialogs, 1));
                    backupManager.addButton(accountLayout, "Restore from a backup…", new AccountActionTask(backupManager, dialogs, 2));
                    backupManager.addButton(accountLayout, "Sign out", new AccountActionTask(backupManager, dialogs, 3));
                } else {
                    EditText serverField = backupManager.addInputField(accountLayout, "Server URL (https://…)", InputType.TYPE_TEXT_VARIATION_URI);
                    // The form is prefilled with the last server and email saved by SignInTask;
                    // the password is never prefilled.
                    serverField.setText(syncPrefs.getString("server", ""));
                    EditText emailField = backupManager.addInputField(accountLayout, "Email", InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    emailField.setText(syncPrefs.getString("syncEmail", ""));
                    EditText passwordField = backupManager.addInputField(accountLayout, "Password (8+ characters)", InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    String[] modes = {"Sign in", "Create account"};
                    for (int m = 0; m < modes.length; m++) {
                        String mode = modes[m];
                        // The button label is passed as the mode, so SignInTask and the auth call
                        // tell sign-in and account creation apart by this exact string.
                        backupManager.addButton(accountLayout, mode, new SignInTask(backupManager, serverField, emailField, passwordField, dialogs, mode));
                    }
                }
                // Export is offered whether or not the user is signed in, because it needs no
                // server.
                backupManager.addButton(accountLayout, "Export backup file (offline)", new AccountActionTask(backupManager, dialogs, 4));
                // Must run after all buttons are added and before any can be tapped, since every
                // action dismisses dialogs[0].
                dialogs[0] = builder.create();
                dialogs[0].show();
                return;
            }
            case 21:
                this.activity.appRunner.showAppDialog("model");
                return;
            case 22:
                MainActivity mainActivity11 = this.activity;
                try {
                    // The role request exists only from Android Q on; older versions, or a device
                    // with no role manager or no browser role, fall through to the default apps
                    // screen.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        RoleManager roleManager = mainActivity11.getSystemService(RoleManager.class);
                        if (roleManager != null && RoleHelper.isRoleAvailable(roleManager)) {
                            if (RoleHelper.isDefaultBrowser(roleManager)) {
                                mainActivity11.showToast("Yug is already your default browser.");
                                return;
                            } else {
                                // startActivityForResult delivers the user's choice back to the
                                // activity under request code 9.
                                mainActivity11.startActivityForResult(RoleHelper.createRequestIntent(roleManager), 9);
                                return;
                            }
                        }
                    }
                    mainActivity11.startActivity(new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS));
                    return;
                } catch (Exception e3) {
                    try {
                        mainActivity11.startActivity(new Intent(Settings.ACTION_SETTINGS));
                        return;
                    } catch (Exception e4) {
                        return;
                    }
                }
            case 23:
                MainActivity mainActivity12 = this.activity;
                try {
                    // Loads the gzip block list from the assets. The stream is closed on both the
                    // success and the error path, and a close error is attached as suppressed. Any
                    // failure leaves adBlocker null.
                    GZIPInputStream gZIPInputStream = new GZIPInputStream(mainActivity12.getAssets().open("blocklist.txt.gz"));
                    try {
                        // The blocker is assigned only if load finishes; an exception keeps it
                        // unset and leads to the catch below.
                        mainActivity12.adBlocker = AdBlocker.load(gZIPInputStream);
                        gZIPInputStream.close();
                        return;
                    } catch (Throwable th) {
                        try {
                            gZIPInputStream.close();
                        } catch (Throwable th2) {
                            th.addSuppressed(th2);
                        }
                        throw th;
                    }
                } catch (Exception e5) {
                    mainActivity12.adBlocker = null;
                    return;
                }
            default:
                this.activity.refreshViews();
                return;
        }
    }
}
