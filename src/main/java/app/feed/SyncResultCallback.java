/*
 * Handles two server results for BackupManager. Mode 0 receives the backup list and shows a picker
 * whose rows lead to RestoreBackupListener. Any other mode receives a finished sync: it applies
 * the merged data that ApiCallable left in the shared array and records when the sync happened.
 */
package app.feed;

import android.app.AlertDialog;
import android.content.SharedPreferences;

import backup.BackupManager;

import api.ApiClient;

import app.chundu.yug.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SyncResultCallback implements ResultCallback {
    public final int mode;
    public final BackupManager helper;
    /**
     * In mode 0 this is the ApiClient passed on to the restore flow. In any other mode it is the
     * one-element array filled by the sync call.
     */
    public final Object extra;

    public SyncResultCallback(BackupManager backupManager, Object obj, int i) {
        this.mode = i;
        this.helper = backupManager;
        this.extra = obj;
    }

    @Override // app.feed.ResultCallback
    public final void onResult(ApiResponse apiResponse) {
        switch (this.mode) {
            case 0:
                BackupManager backupManager = this.helper;
                backupManager.getClass();
                boolean isSuccess = apiResponse.isSuccess();
                MainActivity mainActivity = (MainActivity) backupManager.activity;
                if (!isSuccess) {
                    mainActivity.showToast(apiResponse.body);
                    return;
                }
                JSONArray optJSONArray = apiResponse.json.optJSONArray("backups");
                // A missing or empty "backups" array gives a toast, not an empty dialog.
                if (optJSONArray == null || optJSONArray.length() == 0) {
                    mainActivity.showToast("No backups yet.");
                    return;
                }
                String[] strArr = new String[optJSONArray.length()];
                for (int i = 0; i < optJSONArray.length(); i++) {
                    // "created" is in seconds, so it is multiplied by 1000 for milliseconds. The
                    // size uses integer division, so 2047 bytes shows "1 KB" and 500 bytes "0 KB".
                    strArr[i] = backupManager.formatTime(optJSONArray.optJSONObject(i).optLong("created") * 1000) + " · " + (optJSONArray.optJSONObject(i).optInt("size") / 1024) + " KB";
                }
                new AlertDialog.Builder(mainActivity).setTitle("Restore which backup?").setItems(strArr, new RestoreBackupListener(backupManager, optJSONArray, (ApiClient) this.extra)).setNegativeButton("Cancel", null).show();
                return;
            default:
                JSONObject[] jSONObjectArr = (JSONObject[]) this.extra;
                BackupManager backupManager2 = this.helper;
                backupManager2.getClass();
                boolean isSuccess2 = apiResponse.isSuccess();
                MainActivity mainActivity2 = (MainActivity) backupManager2.activity;
                if (!isSuccess2) {
                    mainActivity2.showToast("Sync failed: " + apiResponse.body);
                    return;
                }
                try {
                    // On success ApiCallable has put a non-null merged object at index 0.
                    backupManager2.restoreData(jSONObjectArr[0]);
                    ((SharedPreferences) backupManager2.prefs).edit().putLong("lastSync", System.currentTimeMillis()).apply();
                    mainActivity2.showToast("Synced.");
                    return;
                } catch (Exception e) {
                    mainActivity2.showToast("Sync failed: " + e.getMessage());
                    return;
                }
        }
    }
}
