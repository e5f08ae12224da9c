package api;

import app.feed.ApiResponse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client of the user's sync server. Every call goes to serverUrl + path with a JSON body and, once
 * signed in, the Bearer token. Only https:// servers are contacted, so the token and the data
 * never travel in cleartext.
 */
public final class ApiClient {
    public final Object serverUrl;
    public Object token;

    public ApiClient(String serverUrl, String token) {
        // Trailing slashes are dropped so that paths starting with "/" join cleanly.
        this.serverUrl = serverUrl == null ? "" : serverUrl.trim().replaceAll("/+$", "");
        this.token = token == null ? "" : token;
    }

    /** True for an https:// address that names a host; "https://" alone or http:// fail. */
    public boolean isSecureUrl() {
        String url = (String) serverUrl;
        if (!url.startsWith("https://")) return false;
        try {
            String host = new URI(url).getHost();
            return host != null && !host.isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isSignedIn() {
        return isSecureUrl() && !((String) token).isEmpty();
    }

    /**
     * Sends one request and reads the JSON reply. On a non-2xx status, body is the server's
     * "error" message (or the raw reply); any exception becomes status 0 with its message.
     */
    public ApiResponse request(String method, String path, JSONObject body) {
        if (!isSecureUrl()) return new ApiResponse(0, null, "The server address must start with https://");
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl + path).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod(method);
            conn.setRequestProperty("Accept", "application/json");
            if (!((String) token).isEmpty()) conn.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = conn.getResponseCode();
            String text = "";
            try (InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream()) {
                // The error stream is null when the server sent no body.
                if (in != null) {
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    byte[] chunk = new byte[8192];
                    int n;
                    while ((n = in.read(chunk)) > 0) buf.write(chunk, 0, n);
                    text = buf.toString("UTF-8");
                }
            }
            JSONObject json;
            try {
                json = new JSONObject(text);
            } catch (Exception notJson) {
                // A reply that is not a JSON object reads as an empty one, so callers never get null.
                json = new JSONObject();
            }
            if (status >= 200 && status < 300) return new ApiResponse(status, json, text);
            String error = json.optString("error", "");
            if (error.isEmpty()) error = text.trim().isEmpty() ? "HTTP " + status : text.trim();
            return new ApiResponse(status, json, error);
        } catch (Exception e) {
            return new ApiResponse(0, null, e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /** Posts the credentials to /api/login or /api/signup and keeps the token the server returns. */
    public ApiResponse authenticate(String path, String email, String password) {
        JSONObject body = new JSONObject();
        try {
            body.put("email", email).put("password", password);
        } catch (Exception e) {
            return new ApiResponse(0, null, e.getMessage());
        }
        ApiResponse response = request("POST", path, body);
        if (response.isSuccess()) token = response.json.optString("token", "");
        return response;
    }

    /**
     * Local entries first, then remote ones, keeping the first entry for each value of key and at
     * most cap entries. A null array counts as empty.
     */
    public static JSONArray mergeArrays(JSONArray local, JSONArray remote, String key, int cap) {
        JSONArray out = new JSONArray();
        HashSet<String> seen = new HashSet<>();
        JSONArray[] lists = {local, remote};
        for (JSONArray list : lists) {
            if (list == null) continue;
            for (int i = 0; i < list.length() && out.length() < cap; i++) {
                JSONObject entry = list.optJSONObject(i);
                if (entry != null && seen.add(entry.optString(key))) out.put(entry);
            }
        }
        return out;
    }

    /**
     * History merged as mergeArrays does by url, then kept as the app keeps it: oldest first by
     * "t", and past cap only the newest cap entries.
     */
    public static JSONArray mergeHistory(JSONArray local, JSONArray remote, int cap) {
        JSONArray merged = mergeArrays(local, remote, "url", Integer.MAX_VALUE);
        ArrayList<JSONObject> entries = new ArrayList<>();
        for (int i = 0; i < merged.length(); i++) entries.add(merged.optJSONObject(i));
        entries.sort(Comparator.comparingLong(e -> e.optLong("t")));
        return new JSONArray(entries.subList(Math.max(0, entries.size() - cap), entries.size()));
    }
}
