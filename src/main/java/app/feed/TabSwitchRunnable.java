package app.feed;

import app.chundu.yug.MainActivity;

/** Brings the tab at index to the front (JsBridge.tabSwitch, which checked the index). */
public final class TabSwitchRunnable implements Runnable {
    public final JsBridge bridge;
    public final int index;

    public TabSwitchRunnable(JsBridge bridge, int index) {
        this.bridge = bridge;
        this.index = index;
    }

    @Override
    public final void run() {
        MainActivity activity = (MainActivity) bridge.host.activity;
        // A tab may have closed between the check and this run on the UI thread.
        if (index < activity.tabs.size()) activity.switchToTab(activity.tabs.get(index));
    }
}
