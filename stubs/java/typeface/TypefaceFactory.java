// Stand-in for AndroidX's typeface builder: only the members this app's classes call.
package typeface;

import android.content.Context;
import android.graphics.Typeface;
import android.os.ParcelFileDescriptor;

import fontprovider.FontResult;

public final class TypefaceFactory {
    public static final TypefaceFactory impl = new TypefaceFactory();

    /** A typeface from the first font whose result is 0, in the given style; null when none opens. */
    public Typeface createFromFonts(Context c, FontResult[] fonts, int style) {
        for (FontResult font : fonts) {
            if (font.resultCode != 0) continue;
            try (ParcelFileDescriptor fd = c.getContentResolver().openFileDescriptor(font.uri, "r")) {
                if (fd == null) continue;
                Typeface typeface = new Typeface.Builder(fd.getFileDescriptor()).build();
                return typeface == null ? null : Typeface.create(typeface, style);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }
}
