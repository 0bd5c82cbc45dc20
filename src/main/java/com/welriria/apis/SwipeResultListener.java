/*
 * Serves as a fragment result listener, a pull-to-refresh listener and an item action for several
 * controllers. Fragment results, routed on kind, make a TrackViewController reload its data or its
 * track-log section, or make a DateRangeDialog show leaderboard notices. A refresh starts the
 * GroupedListController's refresh. removeSwipedItem finishes a swipe: RowSwipeCallback records the
 * swiped adapter position and then calls it to remove the matching row.
 */
package com.welriria.apis;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentResultListener;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import actions.ItemAction;
import app.account.ProviderHolder;

/**
 * kind picks the target type: 1 expects a DateRangeDialog, 2 (the refresh listener) a
 * GroupedListController, and any other value a TrackViewController. removeSwipedItem expects a
 * RowSwipeCallback.
 */
public final class SwipeResultListener implements FragmentResultListener, SwipeRefreshLayout.OnRefreshListener, ItemAction {
  public final int kind;
  public final Object target;

  public SwipeResultListener(Object target, int kind) {
    this.kind = kind;
    this.target = target;
  }

  public void removeSwipedItem() {
    RowSwipeCallback holderView = (RowSwipeCallback) this.target;
    GroupedListController controller = holderView.controller;
    // The position is read from the controller's swipe helper, not from the callback passed in.
    // When rowAt maps that position to no row, the removal is skipped and only an error is logged.
    IndexPath path = controller.rootAdapter.rowAt(GroupedListController.getSwipeHelper(controller).position);
    if (path != null) {
      holderView.controller.removeItemAt(path);
      return;
    }
    Log.e("++++", "SwipeFault");
  }

  @Override
  public void onRefresh() {
    ((GroupedListController) this.target).startRefresh();
  }

  @Override
  public void onFragmentResult(String key, Bundle result) {
    switch (this.kind) {
      default:
        TrackViewController trackViewController = (TrackViewController) this.target;
        if (key.equals("ChoiceListController")) {
          // Only the RT-LogSeasonYearIndex choice reloads the shared provider and refreshes the
          // controller; other choice results are ignored.
          if ("RT-LogSeasonYearIndex".equals(result.getString("defaultKey"))) {
            ProviderHolder.shared.reload();
            trackViewController.dataUpdated();
          }
        } else if (key.equals("TrackDetailController")) {
          trackViewController.reloadSection(TrackViewController.sectionIndex(trackViewController, "track_logs"));
        }
        break;
      case 1:
        if (key.equals("LeaderDetailController")) {
          ((DateRangeDialog) this.target).showLeaderboardNotices();
        }
        break;
    }
  }
}
