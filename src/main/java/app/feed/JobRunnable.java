/*
 * Holds the work for several callers, and run picks the branch by mode. Mode 0 downloads and
 * decodes a thumbnail, then posts an ImageApplier to the FeedView's handler. Mode 1 installs
 * freshly fetched items, caches them to feed-cache.json and sets the status line. Mode 2 runs a
 * Callable and hands its ApiResponse to the UI thread. Any other mode starts emoji font metadata
 * loading on a given executor. The meaning of target, payload and extra depends on mode.
 */
package app.feed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.emoji2.text.BackgroundLoaderCallback;
import androidx.emoji2.text.FontRequestEmojiCompatConfig;
import androidx.emoji2.text.FontRequestMetadataLoader;

import assets.AssetLoader;
import backup.BackupManager;
import app.chundu.yug.MainActivity;
import tasks.FeedRefreshTask;
import res.ThemeColorLists;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

// Runs one of several background jobs, chosen by mode.
public final class JobRunnable implements Runnable {
    /**
     * Only 0, 1 and 2 are matched explicitly; every other value falls to the emoji font branch.
     */
    public final int mode;
    /**
     * Each branch casts these untyped fields, so a wrong type for the mode throws
     * ClassCastException inside run.
     */
    public final Object target;
    public final Object payload;
    public final Object extra;

    public JobRunnable(Object target, Object payload, Object extra, int mode) {
        this.mode = mode;
        this.target = target;
        this.payload = payload;
        this.extra = extra;
    }

    @Override
    public final void run() {
        // Stays null unless mode 0 decodes successfully, and a null bitmap makes ImageApplier hide
        // the view.
        Bitmap bitmap = null;
        switch (this.mode) {
            case 0: {
                String url = (String) this.payload;
                FeedView view = (FeedView) this.target;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(10000);
                    connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) Yug/1.3");
                    try (InputStream stream = connection.getInputStream();
                         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                        byte[] buffer = new byte[16384];
                        while (true) {
                            int read = stream.read(buffer);
                            // read returns -1 at the end of the stream, and a zero-byte read is
                            // treated as the end too.
                            if (read <= 0) {
                                break;
                            }
                            output.write(buffer, 0, read);
                            // Bodies over 3,000,000 bytes abort the download, and the catch below
                            // swallows the IOException, so the image counts as failed.
                            if (output.size() > 3000000) {
                                throw new IOException("too big");
                            }
                        }
                        byte[] bytes = output.toByteArray();
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // This first decode only fills in the dimensions and allocates no pixels.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                        // Downsample by powers of two while the result stays at least 220x160.
                        int sample = 1;
                        // For a 1000x800 image, 500x400 fits so sample becomes 2, and 250x200 fits
                        // so it becomes 4. At 125 the width is below 220, so decoding uses 4 and
                        // yields about 250x200. If the bounds decode fails, the loop does not run.
                        while (options.outWidth / (sample * 2) >= 220 && options.outHeight / (sample * 2) >= 160) {
                            sample *= 2;
                        }
                        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                        decodeOptions.inSampleSize = sample;
                        bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, decodeOptions);
                    }
                } catch (Throwable ignored) {
                }
                // Posted after success and failure alike, so the pending URL is cleared and the
                // view gets an answer either way.
                view.handler.post(new ImageApplier(view, url, bitmap, (ImageView) this.extra));
                return;
            }
            case 1: {
                FeedView view = (FeedView) this.target;
                // Ends the pull-to-refresh state first, so the spinner stops even when nothing
                // arrived.
                view.refreshing = false;
                view.refreshLayout.setRefreshing(false);
                ArrayList<FeedItem> fresh = (ArrayList<FeedItem>) this.payload;
                // An empty result keeps the previous items and timestamp on screen.
                if (!fresh.isEmpty()) {
                    view.items = fresh;
                    view.lastUpdated = System.currentTimeMillis();
                    try (FileOutputStream fileOutputStream = new FileOutputStream(new File(view.activity.getFilesDir(), "feed-cache.json"))) {
                        // "at" holds lastUpdated in milliseconds and "items" the serialized list.
                        // An item whose toJson throws is left out, and any write failure is
                        // ignored.
                        org.json.JSONObject cacheJson = new org.json.JSONObject().put("at", view.lastUpdated);
                        org.json.JSONArray arr = new org.json.JSONArray();
                        for (FeedItem e : view.items) {
                            try {
                                arr.put(e.toJson());
                            } catch (Exception ignored) {
                            }
                        }
                        cacheJson.put("items", arr);
                        fileOutputStream.write(cacheJson.toString().getBytes("UTF-8"));
                    } catch (Exception ignored) {
                    }
                }
                // updateView runs before the status text is set, so the lines below replace or
                // extend the text it leaves.
                view.updateView();
                if (fresh.isEmpty()) {
                    // With nothing fresh, an empty list means no headlines were ever loaded;
                    // otherwise the older ones are labelled with their age.
                    view.statusView.setText(view.items.isEmpty()
                            ? "Couldn't load headlines. Check your connection and pull down to retry."
                            : "Offline – showing saved headlines from " + FeedView.formatAge(view.lastUpdated) + ".");
                } else {
                    // extra names the sources that failed while others succeeded, and they are
                    // appended to the current status.
                    ArrayList<String> failed = (ArrayList<String>) this.extra;
                    if (!failed.isEmpty()) {
                        view.statusView.setText(view.statusView.getText() + " · Couldn't reach: " + TextUtils.join(", ", failed));
                    }
                }
                return;
            }
            case 2: {
                Callable<ApiResponse> task = (Callable<ApiResponse>) this.payload;
                BackupManager manager = (BackupManager) this.target;
                ApiResponse result;
                try {
                    // Any exception becomes an ApiResponse with code 0 and the exception message.
                    // The result is then handed with the callback to a FeedRefreshTask on the
                    // activity's UI thread.
                    result = task.call();
                } catch (Exception e) {
                    result = new ApiResponse(0, null, e.getMessage());
                }
                ((MainActivity) manager.activity).runOnUiThread(new FeedRefreshTask((ResultCallback) this.extra, 4, result));
                return;
            }
            default: {
                AssetLoader loader = (AssetLoader) this.target;
                ThemeColorLists registration = (ThemeColorLists) this.payload;
                ThreadPoolExecutor executor = (ThreadPoolExecutor) this.extra;
                try {
                    FontRequestEmojiCompatConfig config = ThemeColorLists.createFontConfig(loader.context);
                    // A missing config is thrown so that it takes the same failure path as a load
                    // error.
                    if (config == null) {
                        throw new RuntimeException("EmojiCompat font provider not available on this device.");
                    }
                    FontRequestMetadataLoader metadataLoader = config.metadataLoader;
                    // The executor is set under the loader's lock before load is called.
                    synchronized (metadataLoader.lock) {
                        metadataLoader.executor = executor;
                    }
                    config.metadataLoader.load(new BackgroundLoaderCallback(registration, executor));
                } catch (Throwable e) {
                    // On failure the registration is told and the executor is shut down; on
                    // success the executor is left running for the load.
                    registration.onLoadFailed(e);
                    executor.shutdown();
                }
                return;
            }
        }
    }
}
