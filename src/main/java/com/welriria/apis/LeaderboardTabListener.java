package com.welriria.apis;

import app.account.ApiUtils;
import app.account.AppPrefs;
import app.account.LeaderboardService;
import data.DataList;
import data.StringAttribute;
import tabs.TabItem;
import tabs.TabListener;

/**
 * kind 0 handles the interval tabs. Any other kind handles the order tabs.
 */
public final class LeaderboardTabListener implements TabListener
{
    public final int kind;
    public final LeaderboardFragment owner;

    public LeaderboardTabListener(final LeaderboardFragment owner, final int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onTabReselected(final TabItem tab) {
        this.onTabSelected(tab);
    }

    @Override
    public final void onTabSelected(final TabItem tab) {
        if (this.kind == 0) {
            // With at most one interval tab, span mode 4 is used whatever position was tapped.
            int n2 = (owner.intervalTabs.getTabCount() > 1)? tab.position: 4;

            this.owner.updateSpanDisplay(n2, AppPrefs.getInt("RT-LeaderboardSeasonOffset"));
            AppPrefs.putInt(n2, "RT-LeaderboardSpanMode");
            // Before the owner is initialized, a selection only updates the display and the stored
            // mode, without a refresh.
            if (this.owner.initialized) {
                LeaderboardService.shared().refresh();
            }
            return;
        }

        // The stored order mode indexes statKeys and the label arrays, so it must be within their
        // bounds.
        int order = AppPrefs.getInt("RT-LeaderboardOrderMode");
        int currentTab = tab.position;
        // The days and tracks tabs sort by their own count. Their sort list pairs the stored stat
        // key with the other count.
        if (currentTab == owner.daysTabIndex) {
            LeaderboardService.shared().params.set("total_days_skied", "order_by");
            LeaderboardService.shared().sortOrder = new DataList(new StringAttribute(LeaderboardFragment.statKeys[order]), new StringAttribute("total_tracks"));
        } else if (currentTab == owner.tracksTabIndex) {
            LeaderboardService.shared().params.set("total_tracks", "order_by");
            LeaderboardService.shared().sortOrder = new DataList(new StringAttribute(LeaderboardFragment.statKeys[order]), new StringAttribute("total_days_skied"));
        } else {
            int currentOrder = AppPrefs.getInt("RT-LeaderboardOrderMode");
            // Tab 0 is relabelled with the unit label of the current stat, metric or imperial.
            owner.leaderTabs.tabAt(0).setText(ApiUtils.useMetric ? LeaderboardFragment.metricUnitLabels[currentOrder] : LeaderboardFragment.imperialUnitLabels[currentOrder]);
            LeaderboardService.shared().params.set(LeaderboardFragment.statKeys[currentOrder], "order_by");
            LeaderboardService.shared().sortOrder = new DataList(new StringAttribute("total_days_skied"), new StringAttribute("total_tracks"));
        }

        AppPrefs.putInt(currentTab, "RT-LeaderboardSelectedOrder");
        if (owner.initialized) {
            LeaderboardService.shared().refresh();
        }
    }
}
