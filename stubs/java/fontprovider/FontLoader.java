// Stand-in for AndroidX's font provider helper: this app's classes only hold it, fetching is in FontRequestMetadataLoader.retrieveFontInfo().
package fontprovider;

public final class FontLoader {
}
