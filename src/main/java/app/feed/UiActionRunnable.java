package app.feed;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;

import app.chundu.yug.MainActivity;
import app.chundu.yug.R;

import java.util.Collections;

/**
 * A JsBridge call that must run on the UI thread, chosen by kind: 0 share an app, 1 copy text,
 * 2 open a URL in the current tab, 3 pin an app to the launcher, 4 open a URL in a new tab,
 * 5 run an app. value is the app id, the text or the URL.
 */
public final class UiActionRunnable implements Runnable {
    public final JsBridge bridge;
    public final String value;
    public final int kind;

    public UiActionRunnable(JsBridge bridge, String value, int kind) {
        this.bridge = bridge;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public final void run() {
        MainActivity activity = (MainActivity) bridge.host.activity;
        switch (kind) {
            case 0: {
                String html = bridge.host.readAppHtml(value);
                if (html.isEmpty()) {
                    activity.showToast("This app no longer exists.");
                    return;
                }
                String name = bridge.host.getAppName(value);
                // The app travels as its HTML text, which another Yug can save as an app.
                activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_SUBJECT, name).putExtra(Intent.EXTRA_TEXT, html), "Share " + name));
                return;
            }
            case 1: {
                ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
                clipboard.setPrimaryClip(ClipData.newPlainText("Yug", value));
                activity.showToast("Copied.");
                return;
            }
            case 2: {
                // The AI dialog covers the tab, so it is closed first.
                Dialog dialog = (Dialog) bridge.host.dialog;
                if (dialog != null) dialog.dismiss();
                activity.openUrl(value, false);
                return;
            }
            case 3: {
                if (bridge.host.readAppHtml(value).isEmpty()) {
                    activity.showToast("This app no longer exists.");
                    return;
                }
                ShortcutManager shortcuts = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? activity.getSystemService(ShortcutManager.class) : null;
                if (shortcuts == null || !shortcuts.isRequestPinShortcutSupported()) {
                    activity.showToast("Your launcher can't pin shortcuts.");
                    return;
                }
                // MainActivity opens the app named by the "appId" extra.
                Intent intent = new Intent(Intent.ACTION_VIEW).setClass(activity, MainActivity.class).putExtra("appId", value);
                ShortcutInfo info = new ShortcutInfo.Builder(activity, "app-" + value).setShortLabel(bridge.host.getAppName(value))
                        .setIcon(Icon.createWithResource(activity, R.drawable.unnamed)).setIntent(intent).build();
                try {
                    // A shortcut disabled by deleteApp refuses to be pinned again under its id.
                    shortcuts.enableShortcuts(Collections.singletonList("app-" + value));
                } catch (Exception ignored) {
                }
                try {
                    shortcuts.requestPinShortcut(info, null);
                } catch (Exception e) {
                    activity.showToast("Couldn't pin: " + e.getMessage());
                }
                return;
            }
            case 4:
                activity.createTab(value, false);
                return;
            default:
                bridge.host.showAppViewer(value);
                return;
        }
    }
}
