/*
 * Turns backup and restore server responses into on-screen messages, and for a successful restore
 * applies the returned data through BackupManager.
 */
package app.feed;

import backup.BackupManager;

import app.chundu.yug.MainActivity;

public final class BackupResultCallback implements ResultCallback {
    /**
     * 0 handles the result of saving a backup, and any other value handles a restore download.
     */
    public final int mode;
    public final BackupManager helper;

    public BackupResultCallback(BackupManager backupManager, int i) {
        this.mode = i;
        this.helper = backupManager;
    }

    @Override // app.feed.ResultCallback
    public final void onResult(ApiResponse apiResponse) {
        switch (this.mode) {
            case 0:
                BackupManager backupManager = this.helper;
                backupManager.getClass();
                // On failure the server's body text is appended to the message.
                String str = apiResponse.isSuccess() ? "Backup saved on your server (latest 3 are kept)." : "Backup failed: " + apiResponse.body;
                ((MainActivity) backupManager.activity).showToast(str);
                return;
            default:
                BackupManager backupManager2 = this.helper;
                backupManager2.getClass();
                boolean isSuccess = apiResponse.isSuccess();
                MainActivity mainActivity = (MainActivity) backupManager2.activity;
                if (!isSuccess) {
                    mainActivity.showToast(apiResponse.body);
                    return;
                }
                try {
                    // A reply without a "data" object throws here, and the catch below shows it as
                    // a restore failure.
                    backupManager2.restoreData(apiResponse.json.getJSONObject("data"));
                    mainActivity.showToast("Restored.");
                    return;
                } catch (Exception e) {
                    mainActivity.showToast("Restore failed: " + e.getMessage());
                    return;
                }
        }
    }
}
