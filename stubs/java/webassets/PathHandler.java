// Stand-in for AndroidX WebKit's assets path handler: only the member this app's classes use.
package webassets;

import android.content.Context;

import assets.AssetLoader;

/** Serves the app's bundled assets through its asset loader. */
public final class PathHandler {
    public final AssetLoader assetLoader;

    public PathHandler(Context context) {
        this.assetLoader = new AssetLoader(context);
    }
}
