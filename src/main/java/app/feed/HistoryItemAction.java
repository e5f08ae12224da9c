/*
 * Acts on a chosen string from a list: kind 0 loads it as a URL in the current tab, and any other
 * kind removes it from the allowed-sites set, saves that set, reapplies the ad-block setting and
 * redraws the allowed-sites list.
 */
package app.feed;

import app.chundu.yug.MainActivity;

import java.util.ArrayList;

public final class HistoryItemAction implements IndexCallback {
    public final int kind;
    public final MainActivity activity;
    public final ArrayList history;

    public HistoryItemAction(MainActivity activity, ArrayList history, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.history = history;
    }

    @Override
    public void select(int index) {
        ArrayList h = this.history;
        switch (kind) {
            case 0:
                activity.currentTab.webView.loadUrl((String) h.get(index));
                break;
            default:
                MainActivity a = this.activity;
                a.allowedSites.remove(h.get(index));
                a.saveAllowedSites();
                a.applyAdBlockSetting();
                a.showAllowedSites();
                break;
        }
    }
}
