/*
 * Handles the two dialogs of a restore. The first picks a backup from the list, and the second
 * confirms replacing local data. The confirmation then runs the download and hands its result to
 * the restore branch of BackupResultCallback.
 */
package app.feed;

import android.app.AlertDialog;
import android.content.DialogInterface;

import backup.BackupManager;

import api.ApiClient;

import app.chundu.yug.MainActivity;

import org.json.JSONArray;

public final class RestoreBackupListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final ApiClient api;
    public final BackupManager helper;
    /**
     * In mode 0 this is the backups array, and in mode 1 it is the chosen backup's id.
     */
    public final Object data;

    public RestoreBackupListener(BackupManager backupManager, JSONArray jSONArray, ApiClient apiClient) {
        this.mode = 0;
        this.helper = backupManager;
        this.data = jSONArray;
        this.api = apiClient;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.mode) {
            case 0:
                BackupManager backupManager = this.helper;
                backupManager.getClass();
                // The clicked index is used directly as the array index, because
                // SyncResultCallback builds the list rows in array order.
                String optString = ((JSONArray) this.data).optJSONObject(i).optString("id");
                new AlertDialog.Builder((MainActivity) backupManager.activity).setTitle("Replace this phone's data?").setMessage("Bookmarks, history, My Apps and settings on this phone will be replaced by the backup.").setPositiveButton("Restore", new RestoreBackupListener(backupManager, this.api, optString)).setNegativeButton("Cancel", null).show();
                return;
            default:
                BackupManager backupManager2 = this.helper;
                backupManager2.getClass();
                // The task is built with the backup id and mode 0, and its result goes to
                // BackupResultCallback mode 1, which restores the data.
                backupManager2.runAsync(new BackupTask(this.api, (String) this.data, 0), new BackupResultCallback(backupManager2, 1));
                return;
        }
    }

    /**
     * Builds the mode-1 confirm handler that carries the selected backup id.
     */
    public RestoreBackupListener(BackupManager backupManager, ApiClient apiClient, String str) {
        this.mode = 1;
        this.helper = backupManager;
        this.api = apiClient;
        this.data = str;
    }
}
