// Stand-in for AndroidX's fetched-font info: only the members this app's classes read.
// Kept in package fontprovider, not fonts: a classes folder named fonts/ hides the font files Robolectric loads from its own fonts/ folder.
package fontprovider;

import android.net.Uri;

/** resultCode 0 means the font at uri can be opened; any other value is a failure. */
public final class FontResult {
    public final Uri uri;
    public final int resultCode;

    public FontResult(Uri uri, int resultCode) {
        this.uri = uri;
        this.resultCode = resultCode;
    }
}
