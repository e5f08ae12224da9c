// Shared plumbing of the server stand-ins (SyncServer, BrainServer): an HTTPS server on 127.0.0.1
// with the certificate of the PKCS12 keystore named by -Dstub.keystore (default
// target/stub-keystore.p12, password "yugstub"), and JSON in and out.
package stubs;

import com.sun.net.httpserver.*;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.*;

import javax.net.ssl.*;

import org.json.JSONObject;

public abstract class StubServer implements HttpHandler {
    private HttpsServer server;

    final void open(int port) throws Exception {
        char[] pw = "yugstub".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-keystore.p12"))) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ctx));
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() {
        server.stop(0);
        ((ExecutorService) server.getExecutor()).shutdownNow();
    }

    /** Answers one request; an exception becomes 400 {error}. */
    abstract void serve(HttpExchange ex) throws Exception;

    @Override
    public void handle(HttpExchange ex) {
        try {
            serve(ex);
        } catch (Exception e) {
            try { send(ex, 400, error(new int[1], 400, "Bad request: " + e.getMessage())); } catch (Exception ignored) { }
        } finally {
            ex.close();
        }
    }

    static JSONObject body(HttpExchange ex) throws Exception {
        String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        return raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
    }

    static String bearer(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
    }

    /** Sets code[0] to the status and returns the {error} body. */
    static JSONObject error(int[] code, int status, String message) throws Exception {
        code[0] = status;
        return new JSONObject().put("error", message);
    }

    static void send(HttpExchange ex, int code, String type, byte[] b) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
    }

    static void send(HttpExchange ex, int code, JSONObject o) throws Exception {
        send(ex, code, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }
}
