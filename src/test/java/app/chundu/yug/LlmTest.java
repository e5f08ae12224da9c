/*
 * Exercises the on-device model feature through the JavaScript bridge that the model dialog's
 * WebView exposes, covering the JSON status, downloads through the shadowed DownloadManager, file
 * verification, activation, deletion and streamed answers. setUp fakes 4 GB of total memory with 3
 * GB free and ample storage, opens the "model" dialog and picks up the bridge. Each test then
 * shapes memory, storage and installed files with mem, free and install before calling the bridge.
 * Answers are observed through gen, which pumps the main looper by hand. State carries between
 * steps through llm.prefs, the model files and the shadowed system services.
 */
package app.chundu.yug;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import app.feed.JsBridge;
import app.feed.ModelInfo;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class LlmTest {
    static final long GB = 1L << 30, MB = 1L << 20;
    MainActivity a;
    YugLlm llm;
    JsBridge b;
    WebView wv;

    @Before
    public void setUp() throws Exception {
        // Every test needs the native library; refusalsAndErrorsReachThePageAsText clears this
        // static flag for a while and then restores it.
        assertTrue(YugLlm.nativeLoaded);
        a = Ui.start();
        llm = a.llmClient;
        mem(4 * GB, 3 * GB);
        // 2,000,000 blocks of 4096 bytes is 8,192,000,000 bytes, about 7.6 GB, so storage checks
        // pass unless a test lowers it.
        free(2000000);
        a.appRunner.showAppDialog("model");
        wv = (WebView) a.appRunner.webView;
        // The WebView and its bridge are read only after the dialog is shown, looked up under the
        // interface name the page uses.
        b = (JsBridge) shadowOf(wv).getJavascriptInterface("Android");
    }

    void mem(long total, long avail) {
        ActivityManager.MemoryInfo i = new ActivityManager.MemoryInfo();
        i.totalMem = total;
        i.availMem = avail;
        // The shadow returns this info to later getMemoryInfo calls, so a change also reaches
        // checks made partway through an answer.
        shadowOf((ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(i);
    }

    /** Free space of the models dir, in 4 KB blocks. */
    void free(int blocks) {
        // Registers 3,000,000 total blocks with free and available both set to blocks, on the
        // folder holding the first model's file, which the tests treat as the folder for every
        // model.
        ShadowStatFs.registerStats(llm.modelFile(YugLlm.MODELS[0]).getParentFile(), 3000000, blocks, blocks);
    }

    /** A model as a finished, checked download leaves it: a file of its size (sparse) and its "ok_" mark. */
    void install(String id) throws Exception {
        ModelInfo m = YugLlm.findModel(id);
        // setLength gives the file its exact size without writing data, so size checks pass, but
        // the content is never the real model, which is why a checksum check fails in
        // completeFileFailingItsChecksumIsDeleted.
        try (RandomAccessFile f = new RandomAccessFile(llm.modelFile(m), "rw")) { f.setLength(m.sizeBytes); }
        // commit writes synchronously, so the mark is visible to the very next status call.
        llm.prefs.edit().putBoolean("ok_" + id, true).commit();
    }

    JSONObject status() throws Exception { return new JSONObject(b.llmStatus()); }

    JSONObject entry(String id) throws Exception {
        JSONArray ms = status().getJSONArray("models");
        // A linear search that returns null when the model is not listed, as "pro" is below 7 GB
        // of total memory.
        for (int i = 0; i < ms.length(); i++) if (ms.getJSONObject(i).getString("id").equals(id)) return ms.getJSONObject(i);
        return null;
    }

    ShadowDownloadManager dm() { return shadowOf((DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE)); }

    ShadowDownloadManager.ShadowRequest request(String id) { return shadowOf(dm().getRequest(llm.prefs.getLong("dl_" + id, -1))); }

    /**
     * Asks the page's bridge for an answer to one user message and returns every script the page
     * got until yugDone. With mid, the worker is held while it posts its first chunk (by holding
     * the main queue's lock) and mid runs then.
     */
    List<String> gen(String text, Runnable mid) throws Exception {
        // Builds the request {"messages":[{"role":"user","content":text}]}.
        String req = new JSONObject().put("messages", new JSONArray()
                .put(new JSONObject().put("role", "user").put("content", text))).toString();
        ShadowWebView s = shadowOf(wv);
        ShadowLooper l = shadowOf(Looper.getMainLooper());
        // Serves as the baseline for spotting new scripts, which the loop below compares by
        // reference rather than by content.
        String last = s.getLastEvaluatedJavascript();
        // Holding the queue's monitor blocks any thread that tries to post a message, so the
        // worker stalls inside JsBatcher at its first chunk. posting detects that stall, mid then
        // runs, and releasing the lock lets the worker go on. With llmStop as mid, only "w1" is
        // streamed.
        synchronized (Looper.getMainLooper().getQueue()) {
            b.llmGenerate(7, req);
            if (mid != null) {
                Ui.waitFor(LlmTest::posting);
                mid.run();
            }
        }
        List<String> out = new ArrayList<>();
        // Runs for up to 10 seconds. The scripts posted by the worker are executed one task at a
        // time on this thread, and when the queue is idle the thread yields so the worker can make
        // progress.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            String js = s.getLastEvaluatedJavascript();
            if (js != last) {
                out.add(last = js);
                if (js.startsWith("yugDone(")) return out;
            } else if (!l.isIdle()) l.runOneTask();
            else Thread.yield();
        }
        throw new AssertionError("no yugDone: " + out);
    }

    static boolean posting() {
        // Looks for any BLOCKED thread that has a JsBatcher frame on its stack, meaning it is
        // waiting on the queue lock that gen holds.
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
            if (e.getKey().getState() == Thread.State.BLOCKED)
                for (StackTraceElement f : e.getValue()) if (f.getClassName().equals("app.feed.JsBatcher")) return true;
        return false;
    }

    /** The streamed text: yugChunk's strings joined. */
    static String text(List<String> scripts) throws Exception {
        StringBuilder sb = new StringBuilder();
        // In each yugChunk script, argument 1 holds the text piece.
        for (String js : scripts) if (js.startsWith("yugChunk(")) sb.append(args(js).getString(1));
        return sb.toString();
    }

    static JSONArray args(String js) throws Exception {
        // Takes the text between the first '(' and the last ')' and parses it as a JSON array, so
        // yugDone(7,null,null) becomes [7,null,null].
        return new JSONArray("[" + js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')) + "]");
    }

    static String done(List<String> scripts) throws Exception {
        // The last script is yugDone. Argument 0 is the request id that gen passed in, argument 1
        // is an error text or null, and argument 2 must be null.
        JSONArray d = args(scripts.get(scripts.size() - 1));
        assertEquals(7, d.getLong(0));
        assertTrue(d.isNull(2));
        return d.isNull(1) ? null : d.getString(1);
    }

    static String words(int n) {
        StringBuilder sb = new StringBuilder();
        // words(3) gives "w1 w2 w3". generateStreamsInBatchesThenDone expects the streamed answer
        // to equal this text.
        for (int i = 1; i <= n; i++) sb.append(i > 1 ? " w" : "w").append(i);
        return sb.toString();
    }

    @Test
    public void statusListsModelsByRam() throws Exception {
        JSONObject st = status();
        assertTrue(st.getBoolean("lib"));
        assertTrue(st.getBoolean("wifiOnly"));
        assertEquals("std", st.getString("recommended"));
        assertEquals(4096, st.getInt("ctx"));
        assertNull(entry("pro"));
        assertFalse(entry("std").getBoolean("optional"));
        assertTrue(entry("mini").getBoolean("optional"));
        assertEquals("Unknown model.", b.llmDownload("pro"));
        // At 6.5 GB of total memory "pro" stays hidden, at 7 GB all three models are listed and
        // "pro" can be downloaded, and at 2 GB "mini" is recommended with a low flag and a
        // 2048-token context.
        mem((long) (6.5 * GB), GB);
        assertNull(entry("pro"));
        mem(7 * GB, GB);
        assertEquals(3, status().getJSONArray("models").length());
        assertEquals("", b.llmDownload("pro"));
        mem(2 * GB, GB);
        st = status();
        assertEquals("mini", st.getString("recommended"));
        assertTrue(st.getBoolean("low"));
        assertEquals(2048, st.getInt("ctx"));
        assertEquals("Unknown model.", b.llmDownload("nope"));
    }

    @Test
    public void downloadNeedsRoomAndWifi() throws Exception {
        // Lite needs its 491400032 bytes + 500 MB: 247970.7 blocks of 4 KB.
        free(247970);
        // The need is 491400032 + 524288000 = 1015688032 bytes, which is 968.6 MB, shown truncated
        // as 968. 247970 blocks give 1015685120 bytes, which falls short, while 247971 blocks give
        // 1015689216 bytes, which is enough.
        assertTrue(b.llmDownload("mini").startsWith("Not enough free storage. Yug AI Lite needs 968 MB free"));
        assertFalse(llm.prefs.contains("dl_mini"));
        free(247971);
        assertEquals("", b.llmDownload("mini"));
        ShadowDownloadManager.ShadowRequest r = request("mini");
        ModelInfo m = YugLlm.findModel("mini");
        assertEquals(Uri.parse(m.url), r.getUri());
        assertEquals(Uri.fromFile(llm.modelFile(m)), r.getDestination());
        // The default wifi-only setting forbids metered networks, while the std request made after
        // llmWifiOnly(false) allows them.
        assertFalse(r.getAllowedOverMetered());
        free(2000000);
        b.llmWifiOnly(false);
        assertFalse(status().getBoolean("wifiOnly"));
        assertEquals("", b.llmDownload("std"));
        assertTrue(request("std").getAllowedOverMetered());
        // Cancel stops the download and removes its partial file.
        assertTrue(llm.modelFile(m).createNewFile());
        long id = llm.prefs.getLong("dl_mini", -1);
        b.llmCancel("mini");
        assertNull(dm().getRequest(id));
        assertFalse(llm.prefs.contains("dl_mini"));
        assertFalse(llm.modelFile(m).exists());
    }

    @Test
    public void downloadStatesAndVerify() throws Exception {
        b.llmDownload("mini");
        ShadowDownloadManager.ShadowRequest r = request("mini");
        r.setStatus(DownloadManager.STATUS_RUNNING);
        r.setBytesSoFar(1000);
        assertEquals("downloading", entry("mini").getString("state"));
        assertEquals(1000, entry("mini").getLong("got"));
        r.setStatus(DownloadManager.STATUS_PAUSED);
        assertEquals("paused", entry("mini").getString("state"));
        r.setStatus(DownloadManager.STATUS_FAILED);
        assertEquals("failed", entry("mini").getString("state"));
        // A failed state is reported once, and the next status no longer carries it.
        assertFalse(entry("mini").has("state"));
        // A finished download is checked on its own thread; this one wrote nothing.
        b.llmDownload("mini");
        request("mini").setStatus(DownloadManager.STATUS_SUCCESSFUL);
        assertEquals("verifying", entry("mini").getString("state"));
        Ui.waitFor(() -> llm.verifyingId == null);
        JSONObject e = entry("mini");
        assertFalse(e.getBoolean("installed"));
        // The shadowed download wrote nothing, so the file is reported as 0 KB of the expected 468
        // MB.
        assertEquals("The download is incomplete (0 KB of 468 MB). Download it again.", e.getString("err"));
    }

    @Test
    public void completeFileFailingItsChecksumIsDeleted() throws Exception {
        install("mini");
        // Removing the mark while the full-size file is present makes status start a verification
        // of that file.
        llm.prefs.edit().remove("ok_mini").commit();
        assertEquals("verifying", entry("mini").getString("state"));
        assertEquals("mini", llm.verifyingId);
        Ui.waitFor(() -> llm.verifyingId == null);
        assertEquals("The downloaded file is damaged (checksum mismatch). Download it again.", entry("mini").getString("err"));
        assertFalse(llm.modelFile(YugLlm.findModel("mini")).exists());
    }

    @Test
    public void installedModelsActivatedAndDeleted() throws Exception {
        install("mini");
        install("std");
        JSONObject st = status();
        // With both models installed and none chosen, "std" is active.
        assertEquals("std", st.getString("active"));
        assertTrue(entry("mini").getBoolean("installed"));
        b.llmSetActive("mini");
        assertEquals("mini", status().getString("active"));
        assertNull(done(gen("hi", null)));
        assertEquals("mini", llm.loadedModelId);
        b.llmDelete("mini");
        // Unloading finishes asynchronously, hence the wait.
        Ui.waitFor(() -> llm.loadedModelId == null);
        assertFalse(llm.modelFile(YugLlm.findModel("mini")).exists());
        // Deleting the active model clears the "active" preference, so status falls back to "std".
        assertFalse(llm.prefs.contains("active"));
        assertFalse(entry("mini").getBoolean("installed"));
        assertEquals("std", status().getString("active"));
    }

    @Test
    public void generateStreamsInBatchesThenDone() throws Exception {
        install("std");
        String q = words(40);
        List<String> s = gen(q, null);
        assertNull(done(s));
        assertEquals(q, text(s));
        assertEquals("w1", args(s.get(0)).getString(1));
        // Forty words arrive in fewer than 40 scripts, so chunks are batched.
        assertTrue(s.size() - 1 < 40);
        assertEquals("std", llm.loadedModelId);
        assertFalse(status().getBoolean("busy"));
    }

    @Test
    public void stopAndClosingTheDialogEndIt() throws Exception {
        install("std");
        List<String> s = gen(words(40), () -> b.llmStop());
        assertEquals("w1", text(s));
        assertNull(done(s));
        s = gen(words(40), () -> {
            ((Dialog) a.appRunner.dialog).dismiss();
            shadowOf(Looper.getMainLooper()).idle();
        });
        assertEquals("w1", text(s));
    }

    @Test
    public void lowMemoryMidAnswerStopsAtToken16() throws Exception {
        install("std");
        // Cuts available memory to 200 MB while the worker is paused at its first chunk. The
        // answer is expected to stop after 16 words with a notice, and the model is then unloaded.
        List<String> s = gen(words(40), () -> mem(4 * GB, 200 * MB));
        assertEquals(words(16) + "\n\n[Stopped: the phone is low on memory (200 MB free). Close other apps and try again.]", text(s));
        assertNull(done(s));
        Ui.waitFor(() -> llm.loadedModelId == null);
    }

    @Test
    public void liteStandsInWhenMemoryIsShort() throws Exception {
        install("std");
        // 600 MB available is below the about 852 MB that "std" needs. With nothing else installed
        // the request is refused, and once "mini" is installed it answers instead, behind a
        // notice.
        mem(4 * GB, 600 * MB);
        assertEquals("Not enough free memory to start Yug AI (needs about 852 MB free, 600 MB available)."
                + " Close other apps and try again, or download Yug AI Lite in the Model tab.", done(gen("hi", null)));
        install("mini");
        List<String> s = gen("hi there", null);
        assertEquals("[Not enough free memory for Yug AI right now – using Yug AI Lite instead.]\n\nhi there", text(s));
        assertNull(done(s));
        assertEquals("mini", llm.loadedModelId);
    }

    @Test
    public void refusalsAndErrorsReachThePageAsText() throws Exception {
        assertEquals("Download a model in the Model tab first.", done(gen("hi", null)));
        // "ok_" alone is not installed: the file must be there at its full size.
        llm.prefs.edit().putBoolean("ok_std", true).commit();
        assertTrue(llm.modelFile(YugLlm.findModel("std")).createNewFile());
        assertEquals("Download a model in the Model tab first.", done(gen("hi", null)));
        install("mini");
        // 2 GB of total memory sets the context to 2048. The test expects 2046 words to count as
        // 2048 tokens, which reaches the limit.
        mem(2 * GB, GB);
        assertEquals("The conversation is too long for the model (2048 tokens, limit 2048). Start a new chat.",
                done(gen(words(2046), null)));
        // "{}" has no messages, so the reply is a yugCb error rather than yugDone, and the test
        // waits for that script directly.
        b.llmGenerate(8, "{}");
        Ui.waitFor(() -> "yugCb(8,false,\"Bad request\")".equals(shadowOf(wv).getLastEvaluatedJavascript()));
        YugLlm.nativeLoaded = false;
        try {
            assertFalse(status().getBoolean("lib"));
            assertEquals("The on-device engine isn't available on this device.", done(gen("hi", null)));
            // Stopping must not throw when the engine is absent.
            b.llmStop();
        } finally {
            YugLlm.nativeLoaded = true;
        }
    }
}
