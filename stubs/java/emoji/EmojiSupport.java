// Stand-in for EmojiCompat's metadata-load callback and font file helpers: only the members this app's classes call.
package emoji;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.emoji2.text.MetadataRepo;

import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public abstract class EmojiSupport {
    public abstract void onLoaded(MetadataRepo repo);

    public abstract void onFailed(Throwable t);

    /** Maps the font file behind uri read-only, or null when it cannot be opened. */
    public static MappedByteBuffer mapFile(Context c, Uri uri) {
        try (ParcelFileDescriptor fd = c.getContentResolver().openFileDescriptor(uri, "r")) {
            if (fd == null) return null;
            try (FileInputStream in = new FileInputStream(fd.getFileDescriptor())) {
                FileChannel channel = in.getChannel();
                return channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** The font's bytes as a read-only view from the start, kept as the repo's metadata. */
    public static ByteBuffer readMetadata(MappedByteBuffer buffer) {
        ByteBuffer view = buffer.asReadOnlyBuffer();
        view.rewind();
        return view;
    }
}
