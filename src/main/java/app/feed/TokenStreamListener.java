/*
 * Serves two roles that share three loosely typed fields. As a ResultCallback, the fields hold a
 * BackupManager, an ApiClient and a mode label. As a token callback, they hold a YugLlm, a
 * JsBatcher and a long[] counter. Each method casts the fields to its own types, so an instance
 * works only for the role it was built for.
 */
package app.feed;

import android.content.SharedPreferences;

import app.chundu.yug.MainActivity;
import app.chundu.yug.YugLlm;

import backup.BackupManager;

import api.ApiClient;

import java.io.Serializable;

public final class TokenStreamListener implements YugLlm.TokenCb, ResultCallback {
    public final Object session;
    public final Object authResult;
    public final Serializable authMode;

    public TokenStreamListener(Object session, Object authResult, Serializable authMode) { this.session = session; this.authResult = authResult; this.authMode = authMode; }

    @Override
    public void onResult(ApiResponse response) {
        BackupManager manager = (BackupManager) session;
        boolean login = response.isSuccess();
        MainActivity activity = (MainActivity) manager.activity;
        // On failure, the response body is shown as a toast and nothing is saved.
        if (!login) { activity.showToast(response.body); return; }
        ApiClient client = (ApiClient) authResult;
        ((SharedPreferences) manager.prefs).edit().putString("syncToken", (String) client.token).apply();
        // The sync token is saved before syncNow is called. The toast text depends on whether the
        // label equals "Sign in".
        activity.showToast(((String) authMode).equals("Sign in") ? "Signed in. Syncing…" : "Account created. Syncing…");
        manager.syncNow();
    }

    @Override
    public boolean onToken(String tok) {
        YugLlm llm = (YugLlm) session;
        JsBatcher batcher = (JsBatcher) authResult;
        batcher.append(tok);
        // authMode[0] counts tokens. Memory is checked only when the count is a multiple of 16:
        // 16, 32 and so on, but not 17 to 31.
        if ((++((long[]) authMode)[0] & 15L) == 0L) {
            String warn = llm.memoryWarning();
            if (warn != null) {
                batcher.append("\n\n[" + warn + "]");
                // When there is a memory warning, it is appended to the output, and the method
                // returns false instead of true.
                return false;
            }
        }
        return true;
    }
}
