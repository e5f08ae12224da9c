// Stands in for the user's "brain" AI server that JsBridge.brainCall and imageCall relay to: health,
// chat, search, page reading, image and video generation. HTTPS on 127.0.0.1; every request needs
// "Authorization: Bearer <token>"; answers are made from the request. A path prefix (.../api) is ignored.
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.*;
import java.util.regex.*;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BrainServer extends StubServer {
    private static final Pattern MEDIA = Pattern.compile("/v1/(images|videos)(/generations|/stats|/jobs/(\\w+)|/(\\w+)(\\.png|\\.mp4|\\.jpg)?)?");
    private final String token;
    private final Map<String, JSONObject> media = new LinkedHashMap<>();  // id -> {id, prompt, status, url}
    private final int[] generated = new int[2], downloads = new int[2];  // images, videos
    private final SecureRandom random = new SecureRandom();

    public BrainServer(String token) { this.token = token; }

    public static BrainServer start(int port, String token) throws Exception {
        BrainServer s = new BrainServer(token);
        s.open(port);
        return s;
    }

    public static void main(String[] args) throws Exception {
        String tok = args.length > 1 ? args[1] : String.format("%024x", new BigInteger(96, new SecureRandom()));
        BrainServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8444, tok);
        System.out.println("Brain server stand-in on https://127.0.0.1:" + s.port() + "  token: " + tok);
    }

    @Override
    synchronized void serve(HttpExchange ex) throws Exception {
        String p = ex.getRequestURI().getPath();
        p = p.replaceFirst("^.+?(?=/health$|/v1/|/yug/)", "");
        int[] code = {200};
        JSONObject in = body(ex), out;
        Matcher mm = MEDIA.matcher(p);
        if (token == null || token.isEmpty() || !token.equals(bearer(ex))) {
            out = error(code, 401, "Missing or wrong token.");
        } else if (p.equals("/health")) {
            String hf = ex.getRequestHeaders().getFirst("X-HF-Token");
            out = new JSONObject().put("ok", true).put("hf", hf != null && !hf.trim().isEmpty()).put("paths", new JSONArray(Arrays.asList(
                    "/health", "/v1/chat/completions", "/yug/search", "/yug/read", "/v1/images/...", "/v1/videos/...")));
        } else if (p.equals("/v1/chat/completions")) {
            JSONArray msgs = in.optJSONArray("messages");
            String last = null;
            for (int i = 0; msgs != null && i < msgs.length(); i++)
                if ("user".equals(msgs.getJSONObject(i).optString("role"))) last = msgs.getJSONObject(i).optString("content").trim();
            int words = last == null || last.isEmpty() ? 0 : last.split("\\s+").length;
            JSONObject msg = new JSONObject().put("role", "assistant").put("content", "You said: \"" + last + "\" (" + words + (words == 1 ? " word)." : " words)."));
            out = last == null ? error(code, 400, "No user message.")
                    : new JSONObject().put("choices", new JSONArray().put(new JSONObject().put("message", msg).put("finish_reason", "stop")));
        } else if (p.equals("/yug/search")) {
            String q = in.optString("q").trim();
            JSONArray results = new JSONArray();
            for (String w : new LinkedHashSet<>(Arrays.asList(q.toLowerCase().split("[^\\p{L}\\p{N}]+"))))
                if (!w.isEmpty() && results.length() < 5)
                    results.put(new JSONObject().put("title", Character.toUpperCase(w.charAt(0)) + w.substring(1))
                            .put("url", "https://example.org/wiki/" + w).put("snippet", "A page about " + w + ", a word of \"" + q + "\"."));
            out = q.isEmpty() ? error(code, 400, "Missing q.") : new JSONObject().put("query", q).put("results", results);
        } else if (p.equals("/yug/read")) {
            String url = in.optString("url").trim();
            URI u = url.matches("https?://[^\\s]+") ? URI.create(url) : null;
            String host = u == null ? null : u.getHost(), words = u == null ? "" : u.getPath().replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
            out = host == null ? error(code, 400, "Missing or bad url.") : new JSONObject().put("url", url)
                    .put("text", "A page on " + host + "." + (words.isEmpty() ? "" : " Its address speaks of: " + words + "."));
        } else if (mm.matches()) {
            out = media(ex, mm, in, code);
            if (out == null) return;
        } else {
            out = error(code, 404, "Not found.");
        }
        send(ex, code[0], out);
    }

    /** /v1/images and /v1/videos: list, generations, stats, jobs/<id>, <id> (GET or DELETE), <id>.png/.mp4/.jpg. */
    private JSONObject media(HttpExchange ex, Matcher mm, JSONObject in, int[] code) throws Exception {
        String kind = mm.group(1), pre = kind.equals("images") ? "img_" : "vid_", ext = mm.group(5);
        String sub = mm.group(2) == null ? "" : mm.group(2), id = mm.group(4) != null ? mm.group(4) : mm.group(3);
        int k = pre.equals("img_") ? 0 : 1;
        JSONArray list = new JSONArray();
        for (JSONObject o : media.values()) if (o.getString("id").startsWith(pre)) list.put(o);
        JSONObject item = id == null || !id.startsWith(pre) ? null : media.get(id);
        if (sub.isEmpty()) return new JSONObject().put("data", list);
        if (sub.equals("/stats")) return new JSONObject().put("generated", generated[k]).put("stored", list.length()).put("downloads", downloads[k]);
        if (sub.equals("/generations") && ex.getRequestMethod().equals("POST")) {
            String prompt = in.optString("prompt").trim();
            if (prompt.isEmpty()) return error(code, 400, "Missing prompt.");
            id = pre + String.format("%016x", new BigInteger(64, random));
            generated[k]++;
            media.put(id, item = new JSONObject().put("id", id).put("prompt", prompt).put("status", "done")
                    .put("url", "/v1/" + kind + "/" + id + (k == 0 ? ".png" : ".mp4")));
            return item;
        }
        if (item == null || (ext != null && ext.equals(".png") != (k == 0))) return error(code, 404, "No such item.");
        if (ext == null) return ex.getRequestMethod().equals("DELETE") ? new JSONObject().put("id", media.remove(id).get("id")).put("deleted", true) : item;
        downloads[k]++;
        byte[] text = item.getString("prompt").getBytes(StandardCharsets.UTF_8);
        if (ext.equals(".mp4")) {
            // An "ftyp" box, then a "free" box holding the prompt.
            send(ex, 200, "video/mp4", ByteBuffer.allocate(32 + text.length).putInt(24).put("ftypisom\0\0\2\0isommp41".getBytes(StandardCharsets.ISO_8859_1))
                    .putInt(8 + text.length).put("free".getBytes(StandardCharsets.ISO_8859_1)).put(text).array());
            return null;
        }
        // A 16x16 picture in a colour that derives from the prompt, darker in its lower half.
        int rgb = item.getString("prompt").hashCode() & 0xffffff;
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 256; i++) img.setRGB(i % 16, i / 16, i < 128 ? rgb : (rgb >> 1) & 0x7f7f7f);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, ext.substring(1), png);
        send(ex, 200, ext.equals(".png") ? "image/png" : "image/jpeg", png.toByteArray());
        return null;
    }
}
