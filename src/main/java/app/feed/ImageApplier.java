/*
 * Finishes one thumbnail load on the thread that runs it. A decoded bitmap goes into the owner's
 * thumbnails map, and the ImageView shows it or, when loading failed, is hidden, but only if its
 * thumb_url tag still names this URL.
 */
package app.feed;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import app.chundu.yug.R;

public final class ImageApplier implements Runnable {
    public final FeedView owner;
    public final String url;
    public final Bitmap bitmap;
    public final ImageView view;

    public ImageApplier(FeedView owner, String url, Bitmap bitmap, ImageView view) {
        this.owner = owner;
        this.url = url;
        this.bitmap = bitmap;
        this.view = view;
    }

    @Override
    public final void run() {
        // The pending entry is cleared whether or not a bitmap arrived.
        this.owner.pendingImages.remove(this.url);
        if (this.bitmap != null) {
            this.owner.thumbnails.put(this.url, this.bitmap);
            if (this.url.equals(this.view.getTag(R.id.thumb_url))) {
                this.view.setImageBitmap(this.bitmap);
            }
        } else if (this.url.equals(this.view.getTag(R.id.thumb_url))) {
            this.view.setVisibility(View.GONE);
        }
    }
}
