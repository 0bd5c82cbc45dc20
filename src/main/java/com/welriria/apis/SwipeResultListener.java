package com.welriria.apis;

import android.os.Bundle;
import android.util.Log;

import actions.ItemAction;
import app.account.ProviderHolder;

/**
 * kind picks the target type: 1 expects a LeaderboardFragment, and any other value a
 * TrackViewController. removeSwipedItem expects a ControllerHolderView.
 */
public final class SwipeResultListener implements androidx.fragment.app.j1_2, ItemAction {
  public final int kind;
  public final Object target;

  public SwipeResultListener(Object target, int kind) {
    this.kind = kind;
    this.target = target;
  }

  public void removeSwipedItem() {
    ControllerHolderView holderView = (ControllerHolderView) this.target;
    GroupedListController controller = holderView.controller;
    IndexPath path = controller.rootAdapter.indexPathAt(GroupedListController.swipeState(controller).position);
    // A null path means the swiped position maps to no row. Nothing is removed, and only a log
    // entry is made.
    if (path != null) {
      holderView.controller.removeItemAt(path);
      return;
    }
    Log.e("++++", "SwipeFault");
  }

  @Override
  public void l(Bundle result, String key) {
    switch (this.kind) {
      default:
        TrackViewController trackViewController = (TrackViewController) this.target;
        // key names the controller that produced the result.
        if (key.equals("ChoiceListController")) {
          // Data is reloaded only when the choice made was the season-year index.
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
          ((LeaderboardFragment) this.target).showLeaderboardNotices();
        }
        break;
    }
  }
}
