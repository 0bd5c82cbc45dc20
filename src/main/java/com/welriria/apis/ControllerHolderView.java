package com.welriria.apis;

import android.content.Context;

import swipe.SwipeCallback;

/**
 * Carries the list controller so swipe handling can remove the swiped row from it.
 */
public final class ControllerHolderView extends SwipeCallback {
  public final GroupedListController controller;

  public ControllerHolderView(GroupedListController c, Context context) {
    super(context);
    this.controller = c;
  }
}
