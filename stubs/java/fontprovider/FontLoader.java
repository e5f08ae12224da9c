// Stand-in for AndroidX's font provider helper: this app's classes only hold it, fetching is in p_2.c().
package fontprovider;

public final class FontLoader {
}
