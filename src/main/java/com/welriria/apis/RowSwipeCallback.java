package com.welriria.apis;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Carries the list controller so swipe handling can remove the swiped row from it.
 */
public final class RowSwipeCallback extends ItemTouchHelper.SimpleCallback {
  public GroupedListController controller;
  public RecyclerView recyclerView;
  /** Adapter position of the row swiped last, until the list is touched again. */
  public int position = RecyclerView.NO_POSITION;
  /** A swiped row whose removal did not happen (a declined confirmation) is put back on the next touch. */
  public final View.OnTouchListener touchListener = (v, event) -> {
    if (event.getActionMasked() == MotionEvent.ACTION_DOWN && position != RecyclerView.NO_POSITION) {
      recyclerView.getAdapter().notifyItemChanged(position);
      position = RecyclerView.NO_POSITION;
    }
    return false;
  };

  public RowSwipeCallback(GroupedListController c, Context context) {
    super(0, ItemTouchHelper.LEFT);
    this.controller = c;
  }

  @Override
  public int getSwipeDirs(RecyclerView parent, RecyclerView.ViewHolder holder) {
    return controller.canEditItem(holder) ? super.getSwipeDirs(parent, holder) : 0;
  }

  @Override
  public boolean onMove(RecyclerView parent, RecyclerView.ViewHolder holder, RecyclerView.ViewHolder target) {
    return false;
  }

  @Override
  public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
    position = holder.getBindingAdapterPosition();
    new SwipeResultListener(this, 0).removeSwipedItem();
  }
}
