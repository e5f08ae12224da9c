/*
 * Carries out a choice from the tab list: kind 0 switches to the chosen tab, and any other kind
 * closes it. Closing removes and destroys the tab's WebView, wipes incognito storage when no
 * incognito tab is left, saves the tabs, picks the next current tab, and reopens the tab list.
 */
package app.feed;

import android.webkit.WebStorage;

import app.chundu.yug.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;

public final class TabActionListener implements IndexCallback {
    public final MainActivity activity;
    public final int kind;

    public TabActionListener(MainActivity mainActivity, int i) {
        this.kind = i;
        this.activity = mainActivity;
    }

    @Override
    public final void select(int i) {
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = this.activity;
                mainActivity.switchToTab(mainActivity.tabs.get(i));
                return;
            default:
                MainActivity mainActivity2 = this.activity;
                ArrayList arrayList = mainActivity2.tabs;
                TabState tabState = (TabState) arrayList.get(i);
                // The position is taken before removal so a neighbour can be chosen afterwards.
                int indexOf = arrayList.indexOf(tabState);
                arrayList.remove(tabState);
                mainActivity2.webContainer.removeView(tabState.webView);
                // The WebView is detached and destroyed before the remaining tabs are checked, so
                // it is never reused.
                tabState.webView.destroy();
                Iterator it = arrayList.iterator();
                boolean otherIncognito = false;
                while (it.hasNext()) {
                    if (((TabState) it.next()).incognito) {
                        otherIncognito = true;
                    }
                }
                // Wipe incognito storage once the last incognito tab is closed
                if (tabState.incognito && !otherIncognito) {
                    if (mainActivity2.isMultiProfileEnabled()) {
                        mainActivity2.deleteIncognitoProfile();
                    } else {
                        WebStorage.getInstance().deleteAllData();
                    }
                }
                // Tabs are saved after the removal, so the closed tab is not restored.
                mainActivity2.saveTabs();
                if (arrayList.isEmpty()) {
                    mainActivity2.currentTab = null;
                    // Closing the last tab opens a new one, so the browser is never left without a
                    // tab.
                    mainActivity2.createTab(null, false);
                } else if (mainActivity2.currentTab == tabState) {
                    mainActivity2.currentTab = null;
                    // Picks the tab just before the closed one. Example: closing index 2 of four
                    // tabs selects the tab now at index 1, and closing index 0 selects the tab
                    // that moved into index 0. currentTab is cleared first so the destroyed tab is
                    // no longer current when switchToTab runs.
                    mainActivity2.switchToTab((TabState) arrayList.get(Math.max(0, indexOf - 1)));
                } else {
                    mainActivity2.updateToolbar();
                }
                // The list is shown again so the user can keep switching or closing tabs.
                mainActivity2.showTabList();
                return;
        }
    }
}
