// Stand-in for AndroidX WebKit's asset loader helper: only the members this app's classes use.
package assets;

import android.content.Context;

import java.net.URLConnection;
import java.util.Locale;

public final class AssetLoader {
    public final Context context;

    public AssetLoader(Context context) {
        this.context = context;
    }

    /** The MIME type for a path's extension; text/plain when it is not known. */
    public static String guessMimeType(String path) {
        int dot = path.lastIndexOf('.');
        String ext = dot < 0 ? "" : path.substring(dot + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "html": case "htm": return "text/html";
            case "js": case "mjs": return "text/javascript";
            case "css": return "text/css";
            case "json": return "application/json";
            case "txt": return "text/plain";
            case "xml": return "text/xml";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "gif": return "image/gif";
            case "webp": return "image/webp";
            case "svg": case "svgz": return "image/svg+xml";
            case "ico": return "image/x-icon";
            case "woff": return "font/woff";
            case "woff2": return "font/woff2";
            case "ttf": return "font/ttf";
            case "wasm": return "application/wasm";
            default:
                String guessed = URLConnection.guessContentTypeFromName(path);
                return guessed != null ? guessed : "text/plain";
        }
    }
}
