package app.chundu.yug;

import android.app.ActivityManager;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.StatFs;

import app.feed.JsBatcher;
import app.feed.ModelInfo;
import app.feed.ModelLoadTask;
import app.feed.TaskRunnable;
import app.feed.TokenStreamListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The on-device model: the models that can be downloaded, their files and checks, and generation
 * through the native engine. Loading, generating and unloading run one at a time on a single
 * worker thread, so the engine only ever sees one caller.
 *
 * Prefs ("yug_llm"): "active" the chosen model id, "wifiOnly", and per model id "dl_" the
 * DownloadManager id of a running download, "ok_" set once the file passed its checksum, "err_"
 * the message of a failed check.
 */
public final class YugLlm {

    /**
     * Lite first, Pro last: a later entry is a larger, better model. The sizes and SHA-256 sums could
     * not be checked against the published files here; verify fails until they match them.
     */
    public static final ModelInfo[] MODELS = {
        new ModelInfo("mini", "Yug AI Lite", "qwen2.5-0.5b-instruct-q4_k_m.gguf", "Qwen/Qwen2.5-0.5B-Instruct-GGUF",
                "qwen2.5-0.5b-instruct-q4_k_m.gguf", 491400032L,
                "dc038f1714fda44661106c0ff187145e8dc7e10bba0ac30fe3f0becfddabcde0", 0.49, "0.5B", "2 GB"),
        new ModelInfo("std", "Yug AI", "Qwen3-1.7B-Q4_K_M.gguf", "unsloth/Qwen3-1.7B-GGUF",
                "Qwen3-1.7B-Q4_K_M.gguf", 1107409472L,
                "037d44eef760d114ca3d849dd4a02382daf8a5f6f5b06aeff8f9874cdb5b7251", 1.11, "1.7B", "3 GB"),
        new ModelInfo("pro", "Yug AI Pro", "Qwen3-4B-Q4_K_M.gguf", "Qwen/Qwen3-4B-GGUF",
                "Qwen3-4B-Q4_K_M.gguf", 2497280256L,
                "657b5905283fd4385621ebf158bd0b4bb6514923a73a5a0111d9e16eb82260b4", 2.5, "4B", "8 GB"),
    };

    /** False when the engine's library is missing: the page is told and nothing native is called. */
    public static boolean nativeLoaded;

    static {
        try {
            System.loadLibrary("yugllm");
            nativeLoaded = true;
        } catch (Throwable t) {
            nativeLoaded = false;
        }
    }

    /** Streams generated text; returning false ends the generation. */
    public interface TokenCb {
        boolean onToken(String t);
    }

    /** Loads a model file with a context of ctx tokens; keepInRam asks to keep the weights resident. */
    public static native boolean nLoad(String path, int ctx, int threads, boolean keepInRam);
    public static native void nUnload();
    /** Ends a running generation after its current token. */
    public static native void nStop();
    /** Generates up to max tokens after the prompt, each passed to cb; null when done, else the error. */
    public static native String nGenerate(String prompt, int max, float temp, TokenCb cb);

    public final Context context;
    public final SharedPreferences prefs;
    public volatile boolean busy;
    public volatile String verifyingId;
    public volatile String loadedModelId;
    // One thread, ended when idle so nothing lingers while the model isn't used.
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    public YugLlm(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("yug_llm", Context.MODE_PRIVATE);
        worker.allowCoreThreadTimeOut(true);
    }

    public static ModelInfo findModel(String id) {
        for (ModelInfo m : MODELS) if (m.id.equals(id)) return m;
        return null;
    }

    private ActivityManager.MemoryInfo memoryInfo() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        return info;
    }

    public long totalRamBytes() { return memoryInfo().totalMem; }

    public long availableMemory() { return memoryInfo().availMem; }

    public long freeStorageBytes() { return new StatFs(modelFile(MODELS[0]).getParent()).getAvailableBytes(); }

    /** Under about 3 GiB of RAM the engine gets a smaller context and keeps nothing pinned. */
    public boolean isLowRam() {
        return totalRamBytes() < 3L * 1024 * 1024 * 1024
                || ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).isLowRamDevice();
    }

    public static int threadCount() { return Math.max(2, Math.min(4, Runtime.getRuntime().availableProcessors())); }

    /** The chosen model when it is installed, else the largest installed one, else null. */
    public String activeModelId() {
        ModelInfo active = findModel(prefs.getString("active", null));
        if (isInstalled(active)) return active.id;
        for (int i = MODELS.length - 1; i >= 0; i--) if (isInstalled(MODELS[i])) return MODELS[i].id;
        return null;
    }

    public boolean isInstalled(ModelInfo model) {
        if (model == null || !prefs.getBoolean("ok_" + model.id, false)) return false;
        File file = modelFile(model);
        return file.isFile() && file.length() == model.sizeBytes;
    }

    /**
     * Models live in the app's external files dir, the place DownloadManager can write to; the
     * internal files dir serves when there is no external storage.
     */
    public File modelFile(ModelInfo model) {
        File base = context.getExternalFilesDir(null);
        File dir = new File(base != null ? base : context.getFilesDir(), "models");
        dir.mkdirs();
        return new File(dir, model.file);
    }

    /** Checks a finished download against its SHA-256 on its own thread; one check at a time. */
    public synchronized void verify(final ModelInfo model) {
        if (verifyingId != null) return;
        verifyingId = model.id;
        prefs.edit().remove("dl_" + model.id).apply();
        new Thread(new Runnable() {
            @Override
            public void run() { checkFile(model); }
        }, "yug-verify").start();
    }

    private void checkFile(ModelInfo model) {
        File file = modelFile(model);
        String err = null;
        try {
            if (file.length() != model.sizeBytes) {
                err = "The download is incomplete (" + formatSize(file.length()) + " of " + formatSize(model.sizeBytes) + "). Download it again.";
            } else {
                MessageDigest sha = MessageDigest.getInstance("SHA-256");
                byte[] buf = new byte[1 << 16];
                try (InputStream in = new FileInputStream(file)) {
                    for (int n; (n = in.read(buf)) > 0; ) sha.update(buf, 0, n);
                }
                StringBuilder hex = new StringBuilder();
                for (byte b : sha.digest()) hex.append(String.format("%02x", b & 0xff));
                if (!hex.toString().equalsIgnoreCase(model.checksum)) err = "The downloaded file is damaged (checksum mismatch). Download it again.";
            }
        } catch (Exception e) {
            err = "Couldn't check the downloaded file: " + e.getMessage();
        }
        if (err == null) {
            prefs.edit().putBoolean("ok_" + model.id, true).remove("err_" + model.id).apply();
        } else {
            file.delete();
            prefs.edit().putString("err_" + model.id, err).remove("ok_" + model.id).apply();
        }
        // Cleared last, so a status read never sees the model neither verifying nor checked.
        verifyingId = null;
    }

    /** Stops a download and removes what it wrote; an installed model is left alone. */
    public void cancelDownload(String id) {
        long downloadId = prefs.getLong("dl_" + id, -1L);
        if (downloadId >= 0L) ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).remove(downloadId);
        prefs.edit().remove("dl_" + id).apply();
        ModelInfo model = findModel(id);
        if (model != null && !isInstalled(model)) modelFile(model).delete();
    }

    public void unload() { worker.execute(new TaskRunnable(1, this)); }

    public void stop() { if (nativeLoaded) nStop(); }

    /** Answers with the active installed model; refusals reach the page as its result text. */
    public synchronized void generate(String[] roles, String[] texts, int max, float temp, boolean think, JsBatcher cb) {
        if (!nativeLoaded) { cb.sendResult("The on-device engine isn't available on this device.", null); return; }
        if (busy) { cb.sendResult("Yug AI is still answering. Wait for it to finish or stop it first.", null); return; }
        String id = activeModelId();
        if (id == null) { cb.sendResult("Download a model in the Model tab first.", null); return; }
        generate(findModel(id), roles, texts, max, temp, think, cb);
    }

    public void generate(ModelInfo model, String[] roles, String[] texts, int max, float temp, boolean think, JsBatcher cb) {
        busy = true;
        worker.execute(new ModelLoadTask(this, model.id, model, cb, roles, texts, max, temp, think));
    }

    /**
     * Runs on the worker with the model loaded. The messages go in the Qwen models' ChatML
     * template; with think off, a Qwen3 turn opens with an empty think block so it answers at once.
     * Success ends with a null result: the streamed text is the answer.
     */
    public void generateLoaded(ModelInfo model, String[] roles, String[] texts, int max, float temp, boolean think, JsBatcher cb) {
        StringBuilder prompt = new StringBuilder();
        for (int i = 0; i < texts.length; i++) {
            String role = "system".equals(roles[i]) || "assistant".equals(roles[i]) ? roles[i] : "user";
            prompt.append("<|im_start|>").append(role).append('\n').append(texts[i]).append("<|im_end|>\n");
        }
        prompt.append("<|im_start|>assistant\n");
        if (!think && model.file.startsWith("Qwen3")) prompt.append("<think>\n\n</think>\n\n");
        cb.sendResult(nGenerate(prompt.toString(), max, temp, new TokenStreamListener(this, cb, new long[1])), null);
    }

    /** Null while more than 300 MB of memory is free, else why the answer had to stop. */
    public String memoryWarning() {
        long free = availableMemory();
        if (free > 300L * 1024 * 1024) return null;
        return "Stopped: the phone is low on memory (" + formatSize(free) + " free). Close other apps and try again.";
    }

    /** After a generation: a model left loaded while memory is short is unloaded. */
    public void onIdle() {
        if (loadedModelId != null && memoryWarning() != null) unload();
    }

    public static String formatSize(long bytes) {
        if (bytes >= 1L << 30) return String.format(Locale.US, "%.1f GB", bytes / (double) (1L << 30));
        if (bytes >= 1L << 20) return (bytes >> 20) + " MB";
        return (bytes >> 10) + " KB";
    }
}
