/*
 * Implements three WebView client roles, chosen by kind. Kind 0 drives a browser tab, with a
 * MainActivity as activity and a TabState as tabState. Kind 1 serves a local app page, with an
 * AppManager as activity and an AdBlocker whose entries list holds PathRule items as tabState. Any
 * other kind handles a popup dialog whose web links open as new tabs. For tabs, it sends
 * navigation by scheme, enforces https-only, tracks url, host, loading and blocked count, records
 * history, saves tabs after each load, cancels certificate errors and blocks listed third-party
 * subresources.
 */
package app.feed;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.chundu.yug.MainActivity;

import core.AdBlocker;

import webassets.PathHandler;
import webassets.PathRule;

import assets.AssetLoader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class YugWebViewClient extends WebViewClient {
    /**
     * Each method casts activity and tabState to the classes its kind expects, so a client built
     * with mismatched objects throws ClassCastException on first use.
     */
    public final int kind;
    public final Object activity;
    public final Object tabState;

    public YugWebViewClient(Object activity, int kind, Object tabState) {
        this.kind = kind;
        this.activity = activity;
        this.tabState = tabState;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView wv, WebResourceRequest req) {
        // Returning true cancels the WebView's own load, and false lets it go ahead.
        switch (kind) {
            case 0: {
                Uri u = req.getUrl();
                boolean isMain = req.isForMainFrame();
                MainActivity a = (MainActivity) this.activity;
                String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase();
                // https, about, data and blob urls load in the tab with no further check.
                if (scheme.equals("https") || scheme.equals("about") || scheme.equals("data") || scheme.equals("blob")) {
                    return false;
                }
                TabState tab = (TabState) this.tabState;
                // Plain http loads in place for subframes, when httpsOnly is off (it defaults to
                // on), or when the host equals httpAllowedHost. Otherwise handleHttpNavigation decides
                // and this load is cancelled.
                if (scheme.equals("http")) {
                    if (!isMain || !a.prefs.getBoolean("httpsOnly", true)
                            || u.getHost() != null && u.getHost().equals(tab.httpAllowedHost)) {
                        return false;
                    }
                    // This attempt is cancelled by the return true below whatever
                    // handleHttpNavigation does, so any loading of the page is left to that
                    // method.
                    a.handleHttpNavigation(tab, u);
                } else {
                    try {
                        Intent intent;
                        // Every other scheme goes to another app: intent URIs are parsed with
                        // their own action, data and extras, and any other uri is wrapped in an
                        // ACTION_VIEW intent.
                        if (scheme.equals("intent")) {
                            intent = Intent.parseUri(u.toString(), Intent.URI_INTENT_SCHEME);
                        } else {
                            intent = new Intent(Intent.ACTION_VIEW, u);
                        }
                        // Only let other apps open the link as a plain browsable intent
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        // Clearing these after parsing stops an intent: URI from naming an
                        // explicit component or selector, or granting access to content URIs.
                        intent.setComponent(null);
                        intent.setSelector(null);
                        intent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                        // When no app matches, startActivity throws ActivityNotFoundException, and
                        // a malformed intent URI throws while parsing; both land in the catch
                        // below.
                        a.startActivity(intent);
                    } catch (Exception ex) {
                        // For an intent URI that no app can open, its browser_fallback_url extra
                        // is loaded in this tab, but only when it starts with https.
                        if (scheme.equals("intent")) {
                            try {
                                String fallback = Intent.parseUri(u.toString(), Intent.URI_INTENT_SCHEME)
                                        .getStringExtra("browser_fallback_url");
                                if (fallback != null && fallback.startsWith("https://")) {
                                    tab.webView.loadUrl(fallback);
                                }
                            } catch (Exception ex1) {
                                // empty
                            }
                        } else {
                            a.showToast("No app can open this link.");
                        }
                    }
                }
                // Each non-web scheme ends here with true, whether an app opened, a fallback
                // loaded or a toast was shown, so the tab itself does not navigate to it.
                return true;
            }
            case 1:
                // The app page may only navigate within the ai asset folder; any other url returns
                // true and is cancelled.
                return !req.getUrl().toString().startsWith("https://appassets.androidplatform.net/assets/ai/");
            default:
                // Popup kind: http and https links close the dialog and open in a new tab, other
                // urls are dropped, and both cases return true, so the popup's own WebView does
                // not navigate.
                String u1 = req.getUrl().toString();
                if (u1.startsWith("https://") || u1.startsWith("http://")) {
                    ((Dialog) this.tabState).dismiss();
                    ((MainActivity) ((AppManager) this.activity).activity).createTab(u1, false);
                }
                return true;
        }
    }

    @Override
    public void onPageStarted(WebView wv, String url, Bitmap icon) {
        switch (kind) {
            // A null url is stored as an empty string, so readers of currentUrl get text.
            case 0:
                ((TabState) this.tabState).currentUrl = url == null ? "" : url;
                String host = url == null ? null : Uri.parse(url).getHost();
                // blockedCount resets when the host changes or is unknown, so it counts per site:
                // moving between pages on one host keeps the tally, and going to another host
                // starts from zero.
                if (host == null || !host.equals(((TabState) this.tabState).currentHost)) {
                    ((TabState) this.tabState).blockedCount = 0;
                }

                ((TabState) this.tabState).currentHost = host;
                ((TabState) this.tabState).localPage = url == null || !url.startsWith("http");
                // localPage is true for a null url or any url not starting with "http", so about,
                // data and file pages count as local, while https pages do not. Overlay and
                // toolbar refreshes only happen for the visible tab.
                if (((TabState) this.tabState) == ((MainActivity) this.activity).currentTab) {
                    ((MainActivity) this.activity).updateIncognitoOverlay();
                }

                ((TabState) this.tabState).loading = true;
                if (((TabState) this.tabState) == ((MainActivity) this.activity).currentTab) {
                    ((MainActivity) this.activity).progressBar.setVisibility(View.VISIBLE);
                    ((MainActivity) this.activity).updateToolbar();
                }
                break;
            default:
                // Other kinds keep WebView's default behaviour.
                super.onPageStarted(wv, url, icon);
                break;
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        switch (kind) {
            case 0:
                ((TabState) this.tabState).loading = false;
                if (((TabState) this.tabState) == ((MainActivity) this.activity).currentTab) {
                    ((MainActivity) this.activity).progressBar.setVisibility(View.INVISIBLE);
                    ((MainActivity) this.activity).updateToolbar();
                }

                // When the page gives no title, the tab title falls back to the url, or to "New
                // tab" when the url is null.
                String title = view.getTitle();
                ((TabState) this.tabState).title = !TextUtils.isEmpty(title) ? title : (url == null ? "New tab" : url);
                // History is written only for tabs that are not incognito and only for http or
                // https urls.
                if (!((TabState) this.tabState).incognito && url != null && url.startsWith("http")) {
                    MainActivity a = ((MainActivity) this.activity);
                    String ttl = ((TabState) this.tabState).title;

                    try {
                        JSONArray h = a.readJsonArray("history");
                        // A visit whose url equals the latest history entry is skipped, so reloads
                        // do not repeat. The list is capped at 500 by dropping from the front:
                        // with 500 entries, adding one removes index 0 and leaves 500.
                        if (h.length() <= 0 || !url.equals(h.getJSONObject(h.length() - 1).optString("url"))) {
                            h.put(new JSONObject().put("title", ttl).put("url", url).put("t", System.currentTimeMillis()));
                            while (h.length() > 500) {
                                h.remove(0);
                            }

                            // Any JSON or storage exception in this block drops only this history
                            // update; the steps below still run.
                            a.saveJsonArray("history", h);
                        }
                    } catch (Exception ex) {
                        // empty
                    }
                }

                // lastUrl keeps the last web url and is left alone by local pages.
                if (url != null && url.startsWith("http")) {
                    ((TabState) this.tabState).lastUrl = url;
                }

                // A pending summarize request fires once, when this tab is visible and a web page
                // has finished; the flag is cleared first so later loads do not reopen the dialog.
                if (((TabState) this.tabState).summarizePending && ((TabState) this.tabState) == ((MainActivity) this.activity).currentTab && url != null && url.startsWith("http")) {
                    ((TabState) this.tabState).summarizePending = false;
                    ((MainActivity) this.activity).appRunner.showAppDialog("page");
                    ((MainActivity) this.activity).showToast("Tap Summarize to summarize this article.");
                }

                // Only loads in non-incognito tabs trigger saveTabs.
                if (!((TabState) this.tabState).incognito) {
                    ((MainActivity) this.activity).saveTabs();
                }
                break;
            case 1:
                AppManager manager = (AppManager) this.activity;
                // App kind: after load, the current app id is passed to yugShow, and the
                // window.yugShow guard makes pages without that function do nothing.
                if (((String) manager.currentAppId) != null) {
                    view.evaluateJavascript("window.yugShow&&yugShow('" + ((String) manager.currentAppId) + "')", null);
                }
                break;
            default:
                super.onPageFinished(view, url);
                break;
        }
    }

    @Override
    public void onReceivedSslError(WebView wv, SslErrorHandler handler, SslError err) {
        switch (kind) {
            case 0:
                // Tabs cancel every certificate error with no way to proceed, and the toast only
                // shows for the visible tab; other kinds use the default handling.
                handler.cancel();
                if (((TabState) this.tabState) == ((MainActivity) this.activity).currentTab) {
                    ((MainActivity) this.activity).showToast("Blocked: this site's security certificate is not valid.");
                }
                break;
            default:
                super.onReceivedSslError(wv, handler, err);
                break;
        }
    }

    /**
     * WebView calls this on a background thread for each request; returning null lets the request
     * go to the network, and a response replaces it.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        switch (kind) {
            case 0:
                AdBlocker blocker = ((MainActivity) activity).adBlocker;
                // With no blocklist loaded, nothing is filtered.
                if (blocker != null) {
                    boolean enabled = ((MainActivity) activity).adBlockEnabled;
                    boolean isMainFrame = request.isForMainFrame();
                    String requestHost = request.getUrl().getHost();
                    String siteHost = ((TabState) tabState).currentHost;
                    Set allowedSites = ((MainActivity) activity).allowedSites;
                    // When the page's own host, lowercased, is in the allowed-sites set, blocking
                    // is off for everything that page loads.
                    boolean allowedHere = siteHost != null && allowedSites != null && allowedSites.contains(siteHost.toLowerCase(Locale.ROOT));
                    // First party means the exact host ignoring case, so a subdomain of the page's
                    // host still counts as third party.
                    boolean firstParty = siteHost != null && requestHost != null && requestHost.equalsIgnoreCase(siteHost);
                    // Blocking applies only when it is enabled, to subresources rather than the
                    // main frame, on sites that are not allowed, and to third-party requests that
                    // have a host.
                    if (enabled && !isMainFrame && !allowedHere && !firstParty && requestHost != null && !requestHost.isEmpty()) {
                        String host = requestHost.toLowerCase(Locale.ROOT);
                        // A trailing dot is dropped, so "x.y.z." is looked up as "x.y.z".
                        if (host.endsWith(".")) {
                            host = host.substring(0, host.length() - 1);
                        }

                        // Check the host and each parent domain down to the registrable one
                        while (true) {
                            if (((HashSet) blocker.entries).contains(host)) {
                                ((TabState) tabState).blockedCount++;
                                // The UI refresh is posted to the main thread because this method
                                // runs on a worker thread, and only the visible tab posts one.
                                if (((TabState) tabState) == ((MainActivity) activity).currentTab) {
                                    ((MainActivity) activity).runOnUiThread(new SettingsMenuTask((MainActivity) activity, 24));
                                }
                                // A blocked request gets an empty 403 response instead of going to
                                // the network.
                                return new WebResourceResponse(
                                        "text/plain",
                                        "utf-8",
                                        403,
                                        "Blocked by Yug",
                                        new HashMap<>(),
                                        new ByteArrayInputStream(new byte[0])
                                );
                            }

                            // Example: for a.b.c.d the lookups are a.b.c.d, then b.c.d, then c.d;
                            // c.d has one dot, so the loop stops there, and a host with no dot
                            // stops after one lookup.
                            int dot = host.indexOf('.');
                            if (dot < 0) {
                                break;
                            }

                            int next = dot + 1;
                            if (host.indexOf('.', next) < 0) {
                                break;
                            }

                            host = host.substring(next);
                        }
                    }
                }
                // Any request that is not blocked returns null and loads normally.
                return null;
            case 1:
                Uri uri = request.getUrl();
                // Rules are tried in list order, and the first rule whose conditions hold serves
                // the request.
                Iterator iterator = ((ArrayList) ((AdBlocker) this.tabState).entries).iterator();

                PathHandler pathHandler;
                String prefix;
                do {
                    if (!iterator.hasNext()) {
                        // When no rule matches, null is returned, so the request goes to the
                        // network.
                        return null;
                    }

                    PathRule rule = (PathRule) iterator.next();
                    prefix = rule.prefix;
                    // A rule matches only an https url with the rule's authority and a path that
                    // starts with its prefix; plain http urls never match.
                    if (uri.getScheme().equals("http")
                            || !uri.getScheme().equals("http") && !uri.getScheme().equals("https")
                            || !uri.getAuthority().equals(rule.authority) || !uri.getPath().startsWith(prefix)) {
                        pathHandler = null;
                    } else {
                        pathHandler = rule.handler;
                    }
                } while (pathHandler == null);

                // replaceFirst reads prefix as a regular expression. Example: with prefix
                // "/assets" and path "/assets/ai/x.html", the suffix is "/ai/x.html", and the
                // slash strip below gives asset "ai/x.html".
                String suffixPath = uri.getPath().replaceFirst(prefix, "");

                try {
                    AssetLoader assetLoader = pathHandler.assetLoader;
                    String assetPath = suffixPath;
                    // The length check leaves a bare "/" unchanged.
                    if (assetPath.length() > 1 && assetPath.charAt(0) == '/') {
                        assetPath = assetPath.substring(1);
                    }

                    InputStream stream = assetLoader.context.getAssets().open(assetPath, AssetManager.ACCESS_STREAMING);
                    // .svgz files are gzip-compressed SVG, so the stream is unwrapped before
                    // WebView reads it.
                    if (assetPath.endsWith(".svgz")) {
                        stream = new GZIPInputStream(stream);
                    }

                    // The MIME type is guessed from the suffix path, and the null encoding leaves
                    // the charset to WebView.
                    return new WebResourceResponse((AssetLoader.guessMimeType(suffixPath)), null, stream);
                } catch (IOException ex) {
                    Log.e("WebViewAssetLoader", "Error opening asset path: " + suffixPath, ex);
                    // A missing or unreadable asset gets an empty response with no type and no
                    // body, so it is not fetched from the network.
                    return new WebResourceResponse(null, null, null);
                }
            default:
                // Other kinds use WebView's default interception.
                return super.shouldInterceptRequest(view, request);
        }
    }
}
