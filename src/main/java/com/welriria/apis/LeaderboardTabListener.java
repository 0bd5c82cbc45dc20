/*
 * Handles both tab strips of a DateRangeDialog, chosen by kind: kind 0 is the time span strip and
 * any other kind is the ranking strip. Each selection updates the dialog or the shared
 * LeaderboardService query, saves the choice in AppPrefs and refreshes the leaderboard only once
 * owner.initialized is true. A reselected tab goes through the same path, so tapping it again
 * reapplies the choice and refreshes.
 */
package com.welriria.apis;

import app.account.ApiUtils;
import app.account.AppPrefs;
import app.account.LeaderboardService;
import data.DataList;
import data.StringAttribute;
import com.google.android.material.tabs.TabLayout;

public final class LeaderboardTabListener implements TabLayout.OnTabSelectedListener
{
    public final int kind;
    public final DateRangeDialog owner;

    public LeaderboardTabListener(final DateRangeDialog owner, final int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onTabUnselected(final TabLayout.Tab tab) {
    }

    @Override
    public final void onTabReselected(final TabLayout.Tab tab) {
        // Reselecting reapplies the selection and triggers another refresh.
        this.onTabSelected(tab);
    }

    @Override
    public final void onTabSelected(final TabLayout.Tab tab) {
        if (this.kind == 0) {
            // With more than one interval tab the mode is the tab position; a strip with a single
            // tab always uses mode 4.
            int spanMode = (owner.intervalTabs.getTabCount() > 1)? tab.getPosition(): 4;

            this.owner.updateSpanDisplay(spanMode, AppPrefs.getInt("RT-LeaderboardSeasonOffset"));
            AppPrefs.putInt(spanMode, "RT-LeaderboardSpanMode");
            if (this.owner.initialized) {
                LeaderboardService.shared().refresh();
            }
            return;
        }

        // The saved order mode indexes statKeys, so it must be within that array's range.
        int order = AppPrefs.getInt("RT-LeaderboardOrderMode");
        int currentTab = tab.getPosition();
        // Days or tracks tabs order by that total and then sort by the chosen stat followed by the
        // other total.
        if (currentTab == owner.daysTabIndex) {
            LeaderboardService.shared().queryParams.putString("total_days_skied", "order_by");
            LeaderboardService.shared().sortOrder = new DataList(new StringAttribute(DateRangeDialog.statKeys[order]), new StringAttribute("total_tracks"));
        } else if (currentTab == owner.tracksTabIndex) {
            LeaderboardService.shared().queryParams.putString("total_tracks", "order_by");
            LeaderboardService.shared().sortOrder = new DataList(new StringAttribute(DateRangeDialog.statKeys[order]), new StringAttribute("total_days_skied"));
        } else {
            int currentOrder = AppPrefs.getInt("RT-LeaderboardOrderMode");
            // Any other tab orders by the chosen stat, and the first ranking tab is relabelled
            // with that stat's metric or imperial unit label.
            owner.leaderTabs.getTabAt(0).setText(ApiUtils.useMetric ? DateRangeDialog.metricUnitLabels[currentOrder] : DateRangeDialog.imperialUnitLabels[currentOrder]);
            LeaderboardService.shared().queryParams.putString(DateRangeDialog.statKeys[currentOrder], "order_by");
            LeaderboardService.shared().sortOrder = new DataList(new StringAttribute("total_days_skied"), new StringAttribute("total_tracks"));
        }

        // The tab position is saved, not the order mode.
        AppPrefs.putInt(currentTab, "RT-LeaderboardSelectedOrder");
        if (owner.initialized) {
            LeaderboardService.shared().refresh();
        }
    }
}
