/*
 * Base row holder for a grouped list: subclasses fill the row in bindRow, and this class sends
 * clicks on the row view to the owning GroupedListController. currentRow maps the holder's adapter
 * position back to a section and row. Clicks are debounced through a last-click time kept per
 * controller, so a second tap on any row of the same controller within one second is dropped.
 */
package com.welriria.apis;

import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welriria.SNT.R;

public abstract class BaseCellViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
	
	public abstract void bindRow(IndexPath r);

	public final GroupedListController adapter;
	
// ==========================================================================
	
	public void setItemEnabled(boolean enabled) {
		itemView.setEnabled(enabled);
	}
	
	/**
	 * Colors only TextView descendants, including nested groups. v itself is not colored.
	 */
	public static void setTextColorRecursive(View v, int color) {
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			int count = g.getChildCount();
			for (int i = 0; i < count; ++i) {
				View iv = g.getChildAt(i);
			    // Button and EditText are TextView subclasses, so they are colored too; a TextView
			    // child is colored but never descended into.
			    if (iv instanceof TextView) {
			        ((TextView)iv).setTextColor(color);
			    }
				else if (iv instanceof ViewGroup) {
			        setTextColorRecursive(iv, color);
			    }
			}
		}
	}
	
// ==============================================================
//

	public BaseCellViewHolder(GroupedListController adapter, View v) {
		super(v);
		this.adapter = adapter;
		v.setOnClickListener(this);
		// The row view is registered with the controller, so a long press can open the
		// controller's context menu.
		adapter.registerForContextMenu(v);	
	}
	
	public void onClick(View src) {
		long now = SystemClock.elapsedRealtime();
		// The window is measured on the monotonic elapsedRealtime clock, and the stored time is
		// read again rather than reusing now.
		if (now - GroupedListController.getLastClickTime(adapter) > 1000) {
			GroupedListController.setLastClickTime(adapter, SystemClock.elapsedRealtime());
			
			 IndexPath ir = currentRow();
			 if (ir != null) {
				 
				 // A negative row marks a section header; this check comes before the accessory
				 // and button checks.
				 if (ir.row < 0) {
					 adapter.tappedHeaderAt(ir.section);
				 }
				 else if (src.getId() == R.id.cellImageAccessory) {
					 adapter.tappedAccessoryAt(ir);
				 }
				 else if (src.getTag() == null) {
					 adapter.tappedAt(ir);
				 }
				 else {
					 adapter.tappedButtonAt(ir, src.getTag().toString());
				 }
			 }
		}
	}
	
	/**
	 * Get the index path of this ViewHolder's position in the enclosing Adapter, or null if it has none
	 */
	public final IndexPath currentRow() {
		int pos = getBindingAdapterPosition();
		// NO_POSITION is returned while the holder is detached or its removal is pending;
		// otherwise rootAdapter.rowAt turns the flat adapter position into a section and row.
		return pos == RecyclerView.NO_POSITION ? null : adapter.rootAdapter.rowAt(pos);
	}
	
}
