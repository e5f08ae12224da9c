/*
 * Runs one account action chosen by the action code (0 sync, 1 back up, 2 restore, 3 sign out, any
 * other value export a file) after closing the account dialog. The dialog is read from a
 * one-element array that the settings screen fills only after all buttons exist. Server work goes
 * through the manager's runAsync, pairing a background task with a result callback. Export stays
 * local: it writes the backup to the cache and offers it through a share chooser.
 */
package app.feed;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.core.content.FileProvider;

import app.chundu.yug.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import backup.BackupManager;
import api.ApiClient;

/**
 * Each button in the account dialog gets its own instance that differs only in the action code.
 */
public final class AccountActionTask implements Runnable {
    public final BackupManager controller;
    /**
     * Holds a single slot; it must be filled before run, because every case dismisses dialogs[0]
     * first.
     */
    public final AlertDialog[] dialogs;
    public final int action;

    public AccountActionTask(BackupManager controller, AlertDialog[] dialogs, int action) {
        this.action = action;
        this.controller = controller;
        this.dialogs = dialogs;
    }

    @Override
    public final void run() {
        // Every branch dismisses the dialog before its work, so error toasts appear with the
        // dialog already gone.
        switch (this.action) {
            case 0:
                BackupManager backupManager = this.controller;
                this.dialogs[0].dismiss();
                backupManager.syncNow();
                return;
            case 1:
                BackupManager backupManager2 = this.controller;
                this.dialogs[0].dismiss();
                JSONObject backup;
                try {
                    // The backup is built on the calling thread before any network work; if
                    // reading local data fails, nothing is sent.
                    backup = backupManager2.buildBackup();
                } catch (Exception e) {
                    ((MainActivity) backupManager2.activity).showToast("Couldn't read local data.");
                    return;
                }
                ApiClient apiClient = backupManager2.apiClient();
                // The prebuilt JSON is handed to the background task, so later local changes are
                // not included in this upload.
                backupManager2.runAsync(new BackupTask(apiClient, backup, 1), new BackupResultCallback(backupManager2, 0));
                return;
            case 2:
                BackupManager backupManager3 = this.controller;
                this.dialogs[0].dismiss();
                ApiClient apiClient2 = backupManager3.apiClient();
                backupManager3.runAsync(new DeferredTask(0, apiClient2), new SyncResultCallback(backupManager3, apiClient2, 0));
                return;
            case 3:
                BackupManager backupManager4 = this.controller;
                this.dialogs[0].dismiss();
                ApiClient apiClient3 = backupManager4.apiClient();
                // The local token is removed and the toast shown right away, without waiting for
                // the server call or its result.
                backupManager4.runAsync(new DeferredTask(1, apiClient3), new EmptyItemAction());
                ((SharedPreferences) backupManager4.prefs).edit().remove("syncToken").apply();
                ((MainActivity) backupManager4.activity).showToast("Signed out.");
                return;
            default:
                BackupManager backupManager5 = this.controller;
                this.dialogs[0].dismiss();
                MainActivity mainActivity = (MainActivity) backupManager5.activity;
                try {
                    // Writes to cache/share/yug-backup.json, overwriting any earlier export with
                    // the same name.
                    File file = new File(mainActivity.getCacheDir(), "share");
                    file.mkdirs();
                    File file2 = new File(file, "yug-backup.json");
                    try (FileOutputStream fileOutputStream = new FileOutputStream(file2)) {
                        // toString(1) indents the JSON by one space per level; any failure here,
                        // including building the backup, lands in the catch below.
                        fileOutputStream.write(backupManager5.buildBackup().toString(1).getBytes(StandardCharsets.UTF_8));
                    }
                    // The authority is the package name plus ".files", which must match a
                    // FileProvider declared for this app, or getUriForFile throws.
                    Uri uri = FileProvider.getUriForFile(mainActivity, mainActivity.getPackageName() + ".files", file2);
                    // The read grant lets the chosen app read the cached file through the content
                    // URI.
                    mainActivity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("application/json").putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "Save Yug backup"));
                    return;
                } catch (Exception e2) {
                    mainActivity.showToast("Export failed: " + e2.getMessage());
                    return;
                }
        }
    }
}
