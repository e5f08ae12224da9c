// Stand-in for EmojiCompat's font-request config: only the member this app's classes use.
package androidx.emoji2.text;

public final class FontRequestEmojiCompatConfig {
    public final FontRequestMetadataLoader metadataLoader;

    public FontRequestEmojiCompatConfig(FontRequestMetadataLoader metadataLoader) {
        this.metadataLoader = metadataLoader;
    }
}
