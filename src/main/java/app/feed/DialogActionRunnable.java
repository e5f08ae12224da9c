/*
 * Performs one article action picked from a dialog. It dismisses the dialog first, then shares the
 * article, opens it with openUrl (flag false or true) or opens it through createTab, depending on
 * kind. The owner's activity does the work, so owner, dialog and article must all be non-null when
 * this runs.
 */
package app.feed;

import android.app.AlertDialog;
import android.content.Intent;

public final class DialogActionRunnable implements Runnable {
  public final FeedItem article;
  public final FeedView owner;
  public final AlertDialog dialog;
  public final int kind;

  public DialogActionRunnable(FeedView owner, AlertDialog dialog, FeedItem article, int kind) {
    this.kind = kind;
    this.owner = owner;
    this.dialog = dialog;
    this.article = article;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0: {
        FeedView feedView = owner;
        feedView.getClass();
        dialog.dismiss();
        // The chooser sends the title as subject and a two-line body: the title, then the url.
        feedView.activity.startActivity(
            Intent.createChooser(
                new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, article.title)
                    .putExtra(Intent.EXTRA_TEXT, (article.title + "\n" + article.url)),
                "Share"));
        return;
      }
      case 1: {
        FeedView feedView = owner;
        feedView.getClass();
        dialog.dismiss();
        feedView.activity.openUrl(article.url, false);
        return;
      }
      case 2: {
        FeedView feedView = owner;
        feedView.getClass();
        dialog.dismiss();
        feedView.activity.createTab(article.url, false);
        return;
      }
      // Any kind other than 0, 1 or 2 lands here and opens the url with the flag set to true.
      default: {
        FeedView feedView = owner;
        feedView.getClass();
        dialog.dismiss();
        feedView.activity.openUrl(article.url, true);
        return;
      }
    }
  }
}
