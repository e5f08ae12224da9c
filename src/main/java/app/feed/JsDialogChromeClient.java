/*
 * Replaces page script alert and confirm calls with native dialogs. Every button and the cancel
 * path are tied to the page's JsResult, so the waiting script call is released.
 */
package app.feed;

import android.app.AlertDialog;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.Locale;

public final class JsDialogChromeClient extends WebChromeClient {
    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        String m = message == null ? "" : message;
        String lo = m.toLowerCase(Locale.ROOT);
        // The title comes from keywords in the lowercased message, and the first match wins: a
        // message that holds both "battery" and "memory" gets the battery title, and "ram" also
        // matches inside words such as "program".
        String title = lo.contains("battery") ? "Battery low – Yug AI paused"
                : lo.contains("hot") ? "Device too hot – Yug AI paused"
                : (lo.contains("storage") || lo.contains("space")) ? "Not enough storage"
                : (lo.contains("memory") || lo.contains("ram")) ? "Not enough memory" : "Yug AI";
        new AlertDialog.Builder(view.getContext())
                .setTitle(title)
                .setMessage(m)
                .setPositiveButton("OK", new DialogClickListener(2, result))
                .setOnCancelListener(new DialogCancelListener(result, 1))
                .show();
        // Returning true tells WebView that this client shows the dialog, so the listeners above
        // must confirm or cancel the result.
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        new AlertDialog.Builder(view.getContext())
                .setTitle("Yug AI – please confirm")
                .setMessage(message)
                .setPositiveButton("Yes", new DialogClickListener(0, result))
                .setNegativeButton("No", new DialogClickListener(1, result))
                .setOnCancelListener(new DialogCancelListener(result, 0))
                .show();
        return true;
    }
}
