package app.feed;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One relayed request to the user's brain server, run on a worker thread; JsBridge has checked
 * the path. kind 0 (brainCall): GET for /health, else POST of a, with b as the optional Hugging
 * Face token. kind 1 (imageCall): a is the method, b the body sent with a POST. The answer goes
 * to the page's callback cb.
 */
public final class BrainRequestThread implements Runnable {
    public final JsBridge bridge;
    public final String base;
    public final String path;
    public final String a;
    public final String token;
    public final String b;
    public final long cb;
    public final int kind;

    public BrainRequestThread(JsBridge bridge, String base, String path, String a, String token, String b, long cb, int kind) {
        this.bridge = bridge;
        this.base = base;
        this.path = path;
        this.a = a;
        this.token = token;
        this.b = b;
        this.cb = cb;
        this.kind = kind;
    }

    @Override
    public final void run() {
        String method;
        String body;
        if (kind == 0) {
            method = "/health".equals(path) ? "GET" : "POST";
            body = a;
        } else {
            method = a;
            body = "POST".equals(a) ? b : null;
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(base + path).openConnection();
            conn.setConnectTimeout(15000);
            // Generation can take minutes on the server.
            conn.setReadTimeout(300000);
            conn.setRequestMethod(method);
            if (token != null && !token.isEmpty()) conn.setRequestProperty("Authorization", "Bearer " + token);
            if (kind == 0 && b != null && !b.isEmpty()) conn.setRequestProperty("X-HF-Token", b);
            if ("POST".equals(method)) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write((body == null ? "" : body).getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = conn.getResponseCode();
            byte[] bytes = new byte[0];
            try (InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream()) {
                if (in != null) {
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    byte[] chunk = new byte[16384];
                    int n;
                    while ((n = in.read(chunk)) > 0) buf.write(chunk, 0, n);
                    bytes = buf.toByteArray();
                }
            }
            String type = conn.getContentType() == null ? "" : conn.getContentType();
            // Images and videos reach the page as base64 text (imageSave and videoSave take that form).
            String text = type.startsWith("image/") || type.startsWith("video/")
                    ? Base64.encodeToString(bytes, Base64.NO_WRAP) : new String(bytes, StandardCharsets.UTF_8);
            if (status >= 200 && status < 300) bridge.host.postToUi(cb, true, text);
            else bridge.host.postToUi(cb, false, "HTTP " + status + ": " + text);
        } catch (Exception e) {
            bridge.host.postToUi(cb, false, e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }
}
