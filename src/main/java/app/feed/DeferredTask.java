/*
 * Wraps three blocking jobs as Callables selected by mode: fetching the backup list, logging out,
 * and downloading and parsing one feed. For modes 0 and 1 the source object is an ApiClient, and
 * for any other mode it is a FeedSource.
 */
package app.feed;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import api.ApiClient;

import org.json.JSONObject;

public final class DeferredTask implements Callable {
    public final int mode;
    public final Object source;

    public DeferredTask(int mode, Object source) {
        this.mode = mode;
        this.source = source;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() throws Exception {
        switch (this.mode) {
            case 0:
                return ((ApiClient) this.source).request("GET", "/api/backup", null);
            case 1:
                ApiClient apiClient = (ApiClient) this.source;
                apiClient.getClass();
                ApiResponse response = apiClient.request("POST", "/api/logout", new JSONObject());
                // The token is cleared after the logout request returns, whatever its status.
                apiClient.token = "";
                return response;
            default:
                FeedSource feedSource = (FeedSource) this.source;
                HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(feedSource.url).openConnection();
                // Connecting waits up to 12 s and reading up to 15 s; a timeout throws out of
                // call().
                httpURLConnection.setConnectTimeout(12000);
                httpURLConnection.setReadTimeout(15000);
                httpURLConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) Yug/1.3 feed reader");
                httpURLConnection.setRequestProperty("Accept", "application/rss+xml, application/atom+xml, application/xml, text/xml");
                httpURLConnection.setInstanceFollowRedirects(true);
                // Any status other than 200, including other 2xx codes, fails. For example, a 404
                // throws "HTTP 404" after the connection is closed.
                if (httpURLConnection.getResponseCode() != 200) {
                    Exception failure = new Exception("HTTP " + httpURLConnection.getResponseCode());
                    httpURLConnection.disconnect();
                    throw failure;
                }
                // The stream is closed when parsing finishes or throws.
                try (InputStream inputStream = httpURLConnection.getInputStream()) {
                    return FeedParser.parseFeed(inputStream, feedSource);
                }
        }
    }
}
