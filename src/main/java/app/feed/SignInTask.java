/*
 * Collects the server, email and password from the account form and starts signing in or creating
 * an account, as set by mode. Only an https server is accepted; it checks the server, saves the
 * server and email to prefs, closes the form, and then hands the network call to the manager's
 * runAsync. The resulting token goes to TokenStreamListener.
 */
package app.feed;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.widget.EditText;

import app.chundu.yug.MainActivity;

import backup.BackupManager;
import api.ApiClient;

public final class SignInTask implements Runnable {
    public final BackupManager controller;
    public final EditText serverField;
    public final EditText emailField;
    public final EditText passwordField;
    public final AlertDialog[] dialogs;
    public final String mode;

    public SignInTask(BackupManager controller, EditText serverField, EditText emailField, EditText passwordField, AlertDialog[] dialogs, String mode) {
        this.controller = controller;
        this.serverField = serverField;
        this.emailField = emailField;
        this.passwordField = passwordField;
        this.dialogs = dialogs;
        this.mode = mode;
    }

    @Override
    public final void run() {
        BackupManager backupManager = this.controller;
        String server = this.serverField.getText().toString().trim();
        String email = this.emailField.getText().toString().trim();
        // The password is not trimmed, so leading or trailing spaces are kept; it is passed to the
        // auth call and never written to prefs.
        String password = this.passwordField.getText().toString();
        ApiClient apiClient = new ApiClient(server, "");
        // On failure nothing is saved and the dialog stays open, so the user can correct the
        // address.
        if (!apiClient.isSecureUrl()) {
            ((MainActivity) backupManager.activity).showToast("Enter a server URL starting with https://");
            return;
        }
        ((SharedPreferences) backupManager.prefs).edit().putString("server", (String) apiClient.serverUrl).putString("syncEmail", email).apply();
        this.dialogs[0].dismiss();
        String mode = this.mode;
        backupManager.runAsync(new AuthCall(mode, apiClient, email, password), new TokenStreamListener(backupManager, apiClient, mode));
    }
}
