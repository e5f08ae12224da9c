package app.feed;

import android.webkit.ValueCallback;

import api.ApiClient;

import app.chundu.yug.MainActivity;

import backup.BackupManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A JsBridge call that answers the page's callback cb, chosen by kind: 0 publish an app (UI
 * thread), 1 fill the current tab's form (UI thread), 2 remove a bookmark, 3 web search (worker
 * thread), 4 fetch a page's text (worker thread), 5 remove a history entry. value is the app id,
 * the fields as JSON, the URL or the query. The publish result comes back through onResult and
 * the fill count through onReceiveValue.
 */
public final class BridgeActionRunnable implements Runnable, ResultCallback, ValueCallback<String> {
    // Sets each named field from the object and counts the fields set.
    static final String FILL_JS = "(function(f){var n=0;for(var k in f){var e=document.getElementsByName(k);"
            + "for(var i=0;i<e.length;i++){var x=e[i],t=(x.type||'').toLowerCase();try{"
            + "if(t=='checkbox')x.checked=!!f[k]&&f[k]!=='false';else if(t=='radio')x.checked=(x.value==f[k]);else x.value=f[k];"
            + "x.dispatchEvent(new Event('input',{bubbles:true}));x.dispatchEvent(new Event('change',{bubbles:true}));n++;}catch(err){}}}"
            + "return n;})(";

    public final JsBridge bridge;
    public final String value;
    public final long cb;
    public final int kind;

    public BridgeActionRunnable(JsBridge bridge, String value, long cb, int kind) {
        this.bridge = bridge;
        this.value = value;
        this.cb = cb;
        this.kind = kind;
    }

    public BridgeActionRunnable(JsBridge bridge, long cb, String value, int kind) {
        this(bridge, value, cb, kind);
    }

    @Override
    public final void run() {
        MainActivity activity = (MainActivity) bridge.host.activity;
        switch (kind) {
            case 0: {
                String html = bridge.host.readAppHtml(value);
                if (html.isEmpty()) {
                    bridge.host.postToUi(cb, false, "This app no longer exists.");
                    return;
                }
                BackupManager account = activity.backupManager;
                ApiClient api = account.apiClient();
                if (!api.isSignedIn()) {
                    bridge.host.postToUi(cb, false, "Sign in under Settings → Account, Sync & Backup to publish.");
                    return;
                }
                account.runAsync(new ApiCallable(api, bridge.host.getAppName(value), html), this);
                return;
            }
            case 1: {
                TabState tab = activity.currentTab;
                if (tab == null || tab.webView == null || tab.localPage) {
                    bridge.host.postToUi(cb, false, "No page is open.");
                    return;
                }
                JSONObject fields;
                try {
                    fields = new JSONObject(value);
                } catch (Exception e) {
                    bridge.host.postToUi(cb, false, "The fields must be a JSON object.");
                    return;
                }
                tab.webView.evaluateJavascript(FILL_JS + fields + ")", this);
                return;
            }
            case 3:
                try {
                    JSONArray results = WebSearch.searchWeb(value, activity.homeFeed == null ? null : activity.homeFeed.items);
                    bridge.host.postToUi(cb, true, results.toString());
                } catch (Exception e) {
                    bridge.host.postToUi(cb, false, String.valueOf(e.getMessage()));
                }
                return;
            case 4:
                try {
                    String text = WebSearch.stripHtml(WebSearch.fetchText(value, 600000));
                    bridge.host.postToUi(cb, true, text.length() > 20000 ? text.substring(0, 20000) : text);
                } catch (Exception e) {
                    bridge.host.postToUi(cb, false, String.valueOf(e.getMessage()));
                }
                return;
            default: {
                // Kinds 2 and 5 drop every entry with this URL from the bookmarks or the history.
                String key = kind == 2 ? "bookmarks" : "history";
                JSONArray list = activity.readJsonArray(key);
                JSONArray kept = new JSONArray();
                for (int i = 0; i < list.length(); i++) {
                    JSONObject entry = list.optJSONObject(i);
                    if (entry != null && !entry.optString("url").equals(value)) kept.put(entry);
                }
                activity.saveJsonArray(key, kept);
                bridge.host.postToUi(cb, true, "");
                return;
            }
        }
    }

    /** Kind 0: the server's answer to the publish request. */
    @Override
    public final void onResult(ApiResponse response) {
        if (!response.isSuccess()) {
            bridge.host.postToUi(cb, false, response.body);
            return;
        }
        String url = response.json == null ? "" : response.json.optString("url", "");
        bridge.host.postToUi(cb, !url.isEmpty(), url.isEmpty() ? "The server sent no address." : url);
    }

    /** Kind 1: the number of fields filled. */
    @Override
    public final void onReceiveValue(String count) {
        bridge.host.postToUi(cb, true, PageReadRunnable.decode(count));
    }
}
