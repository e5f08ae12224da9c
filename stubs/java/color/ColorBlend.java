// Stand-in for AndroidX's colour compositing helper: only the member this app's classes call.
package color;

public final class ColorBlend {
    /** Draws fg over bg with source-over alpha compositing and returns the resulting ARGB colour. */
    public static int blendColors(int fg, int bg) {
        int fa = fg >>> 24, ba = bg >>> 24;
        int a = 255 - (255 - fa) * (255 - ba) / 255;
        if (a == 0) return 0;
        int out = a << 24;
        for (int shift = 16; shift >= 0; shift -= 8) {
            int f = (fg >> shift) & 0xFF, b = (bg >> shift) & 0xFF;
            out |= ((255 * f * fa + b * ba * (255 - fa)) / (a * 255)) << shift;
        }
        return out;
    }
}
