package app.feed;

import android.content.DialogInterface;
import android.net.Uri;

/**
 * Dialog button handler that loads a URL into one tab. Mode 0 expects a String. Any other mode
 * expects a Uri and also sets the tab's httpAllowedHost.
 */
public final class TabUrlClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Comparable value;
    public final TabState tab;

    public TabUrlClickListener(TabState tabState, Comparable str, int i) {
        this.mode = i;
        this.tab = tabState;
        this.value = str;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        TabState tab = this.tab;
        Comparable value = this.value;
        switch (mode) {
            case 0:
                tab.webView.loadUrl((String) value);
                return;
            default:
                Uri uri = (Uri) value;
                // Only the host is kept, not the full URL. Uri.getHost() is null for a Uri without
                // an authority.
                tab.httpAllowedHost = uri.getHost();
                tab.webView.loadUrl(uri.toString());
                return;
        }
    }
}
