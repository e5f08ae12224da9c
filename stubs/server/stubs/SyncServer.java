// Stands in for the user's own sync server that ApiClient talks to: accounts, the sync document
// with its rev, the latest 3 backups and published pages, kept in memory. HTTPS on 127.0.0.1.
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SyncServer extends StubServer {
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();                // token -> email
    private final Map<String, JSONObject> docs = new HashMap<>();             // email -> {rev, data}
    private final Map<String, ArrayList<JSONObject>> backups = new HashMap<>(); // email -> {id, created, size}, newest first
    private final Map<String, Object> backupData = new HashMap<>();           // email/id -> data
    private final Map<String, String> pages = new HashMap<>();                // slug -> html
    private final SecureRandom random = new SecureRandom();

    public static SyncServer start(int port) throws Exception {
        SyncServer s = new SyncServer();
        s.open(port);
        return s;
    }

    public static void main(String[] args) throws Exception {
        SyncServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("Sync server stand-in on https://127.0.0.1:" + s.port());
    }

    @Override
    synchronized void serve(HttpExchange ex) throws Exception {
        String p = ex.getRequestURI().getPath();
        if (p.startsWith("/p/")) {
            String html = pages.get(p.substring(3));
            send(ex, html == null ? 404 : 200, "text/html; charset=utf-8", (html == null ? "Not found." : html).getBytes(StandardCharsets.UTF_8));
            return;
        }
        int[] code = {200};
        JSONObject out = answer(ex.getRequestMethod() + " " + p, body(ex), bearer(ex), code);
        send(ex, code[0], out);
    }

    private JSONObject answer(String route, JSONObject in, String tok, int[] code) throws Exception {
        if (route.equals("POST /api/signup") || route.equals("POST /api/login")) {
            String email = in.optString("email").trim().toLowerCase(), pw = in.optString("password");
            if (route.endsWith("signup")) {
                if (email.indexOf('@') < 1) return error(code, 400, "Enter a valid email address.");
                if (pw.length() < 8) return error(code, 400, "Password must be at least 8 characters.");
                if (passwords.containsKey(email)) return error(code, 409, "An account with this email already exists.");
                passwords.put(email, pw);
                docs.put(email, new JSONObject().put("rev", 0));
                backups.put(email, new ArrayList<JSONObject>());
            } else if (!pw.equals(passwords.get(email))) return error(code, 401, "Wrong email or password.");
            String t = String.format("%032x", new BigInteger(128, random));
            tokens.put(t, email);
            return new JSONObject().put("token", t);
        }
        if (route.equals("POST /api/logout")) { tokens.remove(tok); return new JSONObject(); }
        String user = tokens.get(tok);
        if (user == null) return error(code, 401, "Sign in again.");
        ArrayList<JSONObject> list = backups.get(user);
        switch (route) {
            case "GET /api/sync":
                return docs.get(user);
            case "PUT /api/sync":
                long rev = docs.get(user).getLong("rev");
                if (in.optLong("rev", -1) != rev) return error(code, 409, "Sync conflict");
                docs.get(user).put("rev", rev + 1).put("data", in.opt("data"));
                return new JSONObject().put("rev", rev + 1);
            case "GET /api/backup":
                return new JSONObject().put("backups", new JSONArray(list));
            case "POST /api/backup":
                Object data = in.opt("data");
                if (data == null) return error(code, 400, "Nothing to back up.");
                String id = String.format("%016x", new BigInteger(64, random));
                list.add(0, new JSONObject().put("id", id).put("created", System.currentTimeMillis() / 1000)
                        .put("size", data.toString().getBytes(StandardCharsets.UTF_8).length));
                backupData.put(user + "/" + id, data);
                while (list.size() > 3) backupData.remove(user + "/" + list.remove(3).getString("id"));
                return new JSONObject().put("id", id);
            case "POST /api/publish":
                String name = in.optString("name").trim(), html = in.optString("html");
                if (html.isEmpty()) return error(code, 400, "Nothing to publish.");
                // The same account and name publish to the same address, so publishing again updates the page.
                String slug = name.toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
                slug = (slug.isEmpty() ? "page" : slug) + "-" + Integer.toHexString((user + "\n" + name).hashCode());
                pages.put(slug, html);
                return new JSONObject().put("url", "https://127.0.0.1:" + port() + "/p/" + slug);
        }
        if (route.startsWith("GET /api/backup/")) {
            Object data = backupData.get(user + "/" + route.substring(16));
            return data == null ? error(code, 404, "No such backup.") : new JSONObject().put("data", data);
        }
        return error(code, 404, "Not found.");
    }
}
