/*
 * Applies a choice from the dialog that toggles ads on a site. It saves the allowed-sites set,
 * refreshes the views, and reloads the current tab so the page is fetched again under the new
 * setting.
 */
package app.feed;

import android.content.DialogInterface;

import app.chundu.yug.MainActivity;

import java.util.Set;

public final class SiteAllowListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    /**
     * True means the domain is already allowed, so the tap removes it; false adds it.
     */
    public final boolean allowed;
    public final String domain;

    public SiteAllowListener(MainActivity mainActivity, boolean allowed, String domain) {
        this.activity = mainActivity;
        this.allowed = allowed;
        this.domain = domain;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        MainActivity mainActivity = this.activity;
        Set allowedSites = mainActivity.allowedSites;
        if (this.allowed) {
            allowedSites.remove(this.domain);
        } else {
            allowedSites.add(this.domain);
        }
        // Saving follows the change to the shared set, so the stored list and the in-memory set
        // stay the same.
        mainActivity.saveAllowedSites();
        mainActivity.refreshViews();
        mainActivity.currentTab.webView.reload();
    }
}
