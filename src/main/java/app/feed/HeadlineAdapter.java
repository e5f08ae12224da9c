/*
 * Turns the feed view's visible list into list rows, or into one placeholder row when that list is
 * empty. Article rows are built once with tagged title, meta and thumbnail children, then recycled
 * and refilled by looking up those children by tag. A thumbnail comes from the feed's bitmap cache
 * when it is there; otherwise an https image URL is queued on the feed's executor through a
 * JobRunnable, and the feed's pending set keeps the same URL from being submitted twice.
 */
package app.feed;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.chundu.yug.MainActivity;
import app.chundu.yug.R;

public final class HeadlineAdapter extends BaseAdapter {
    public final FeedView feed;

    public HeadlineAdapter(FeedView feed) {
        this.feed = feed;
    }

    @Override public int getCount() {
        // An empty list still reports one row so that the placeholder can be shown.
        return feed.visible.isEmpty() ? 1 : feed.visible.size();
    }

    @Override public Object getItem(int position) {
        // The item is just its position; the row's data is the entry of feed.visible at that
        // index.
        return position;
    }

    @Override public long getItemId(int position) {
        return position;
    }

    @Override public int getViewTypeCount() {
        // Type 1 is the placeholder and type 0 an article row, so the ListView passes only
        // recycled article rows back to article positions.
        return 2;
    }

    @Override public int getItemViewType(int position) {
        return feed.visible.isEmpty() ? 1 : 0;
    }

    @Override public boolean isEnabled(int position) {
        // The placeholder row cannot be clicked; when articles exist, every row is enabled.
        return !feed.visible.isEmpty();
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        MainActivity context = feed.activity;
        if (feed.visible.isEmpty()) {
            TextView empty = new TextView(context);
            empty.setText(feed.refreshing ? "Loading headlines\u2026" : "No headlines yet. Pull down to refresh.");
            empty.setTextColor(context.textColor);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(context.dp(16), context.dp(48), context.dp(16), context.dp(48));
            return empty;
        }
        // Only a LinearLayout is reused; any other view leads to a new row being built.
        LinearLayout row = (convertView instanceof LinearLayout) ? (LinearLayout) convertView : null;
        if (row == null) {
            row = new LinearLayout(context);
            row.setPadding(context.dp(16), context.dp(10), context.dp(12), context.dp(10));
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight(context.dp(64));
            LinearLayout text = new LinearLayout(context);
            text.setOrientation(LinearLayout.VERTICAL);
            TextView title = new TextView(context);
            title.setTag("title");
            title.setTextColor(context.textColor);
            title.setTextSize(15);
            title.setMaxLines(3);
            title.setEllipsize(TextUtils.TruncateAt.END);
            title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            TextView meta = new TextView(context);
            meta.setTag("meta");
            meta.setTextColor(0xFF888888);
            meta.setTextSize(12);
            meta.setPadding(0, context.dp(4), 0, 0);
            text.addView(title);
            text.addView(meta);
            // Zero width with weight 1 lets the text column take whatever space the 88 dp
            // thumbnail leaves.
            row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            ImageView img = new ImageView(context);
            img.setTag("img");
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Together with the rounded background set below, clipping to the outline gives the
            // image rounded corners.
            img.setClipToOutline(true);
            GradientDrawable r = new GradientDrawable();
            r.setCornerRadius(context.dp(10));
            r.setColor(context.surfaceColor);
            img.setBackground(r);
            img.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(
                    context.dp(88), context.dp(64));
            ip.leftMargin = context.dp(12);
            row.addView(img, ip);
        }
        FeedItem article = feed.visible.get(position);
        TextView title = row.findViewWithTag("title");
        TextView meta = row.findViewWithTag("meta");
        ImageView img = row.findViewWithTag("img");
        title.setText(article.title);
        String metaText = article.source + (article.timestamp > 0 ? " \u00B7 " + FeedView.formatAge(article.timestamp) : "");
        // On the top tab, a priority of 2 or more is shown as a source count of priority / 2 + 1
        // with integer division, so 2 or 3 shows "in 2 sources" and 4 shows "in 3 sources".
        if (feed.section.equals("top") && article.priority >= 2) {
            metaText += " \u00B7 in " + (article.priority / 2 + 1) + " sources";
        }
        meta.setText(metaText);
        row.setContentDescription(article.title + ". " + metaText);
        // Records on the view which thumbnail URL it now belongs to, replacing the tag left by any
        // earlier article the recycled row held.
        img.setTag(R.id.thumb_url, article.imageUrl);
        if (article.imageUrl == null) {
            img.setVisibility(View.GONE);
        } else {
            img.setVisibility(View.VISIBLE);
            Bitmap bmp = feed.thumbnails.get(article.imageUrl);
            if (bmp != null) {
                img.setImageBitmap(bmp);
            } else {
                // Clearing the image first keeps a recycled row from showing the previous
                // article's picture while this one is not cached.
                img.setImageDrawable(null);
                String url = article.imageUrl;
                // Only https URLs are fetched; add returns false when the URL is already pending,
                // so the download is not submitted twice.
                if (url.startsWith("https://") && feed.pendingImages.add(url)) {
                    feed.executor.submit(new JobRunnable(feed, url, img, 0));
                }
            }
        }
        return row;
    }
}
