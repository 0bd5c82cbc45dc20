/*
 * Draws a divider drawable in the gap below each visible RecyclerView row, spanning the row's
 * padded width, except where row ids mark section boundaries.
 */
package com.welriria.apis;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.welriria.SNT.R;

public final class DividerDecoration extends RecyclerView.ItemDecoration {
	public final Drawable divider;
	
	public DividerDecoration(Context context) {
		super();
		
		divider = context.getDrawable(R.drawable.divider_listrow);
	}
	
	@Override
	public final void onDraw(Canvas canvas,RecyclerView parent) {
		int childCount = parent.getChildCount();
		
		for (int ci = 0; ci < childCount; ++ci) {
			View child = parent.getChildAt(ci);
			int noDivID = child.getId();
			int nextID = 0;
			
			// The last visible child has no successor, so nextID stays 0 and only its own id can
			// suppress its divider.
			if (ci < childCount-1) {
				View nextChild = parent.getChildAt(ci+1);
				
				nextID = nextChild.getId();
			}
			
			// No divider on section rows or directly above a section header
			if (noDivID == R.id.no_divider||noDivID == R.id.sectionHeader||
			    noDivID == R.id.sectionFooter||nextID == R.id.sectionHeader) continue;
			
			int left = child.getPaddingLeft();
			int right = child.getWidth()-child.getPaddingRight();
			RecyclerView.LayoutParams lParams = (RecyclerView.LayoutParams)child.getLayoutParams();
			// Example: a child with bottom 200, bottom margin 4 and a 1px drawable gets a divider
			// from 204 to 205.
			int top = child.getBottom()+lParams.bottomMargin;
			
			divider.setBounds(left,top,right,top+divider.getIntrinsicHeight());
			divider.draw(canvas);
		}
	}
}
