// Stand-in for AppCompat's colour-list resources and EmojiCompat's font setup and load callback:
// only the members this app's classes call.
package res;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.net.Uri;

import androidx.emoji2.text.FontRequestEmojiCompatConfig;
import androidx.emoji2.text.FontRequestMetadataLoader;
import androidx.emoji2.text.MetadataRepo;

import fontprovider.FontLoader;

import java.util.List;

public final class ThemeColorLists {
    /** Set by the emoji font load: the loaded repo, or why it failed. */
    public volatile MetadataRepo repo;
    public volatile Throwable failure;

    public static ColorStateList resolveColorList(Context c, int id) {
        return c.getColorStateList(id);
    }

    /** A font config on the first provider that serves the emoji font, or null when the device has none. */
    public static FontRequestEmojiCompatConfig createFontConfig(Context c) {
        List<ResolveInfo> found = c.getPackageManager().queryIntentContentProviders(new Intent("androidx.content.action.LOAD_EMOJI_FONT"), 0);
        if (found == null || found.isEmpty() || found.get(0).providerInfo == null) return null;
        Uri font = new Uri.Builder().scheme("content").authority(found.get(0).providerInfo.authority).build();
        return new FontRequestEmojiCompatConfig(new FontRequestMetadataLoader(c, new FontLoader(), font));
    }

    public void onLoaded(MetadataRepo loaded) {
        repo = loaded;
    }

    public void onLoadFailed(Throwable t) {
        failure = t;
    }
}
