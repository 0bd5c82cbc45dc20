/*
 * Section header row. It inflates a layout into the controller's list, looks up an optional
 * subtitle, images, button and top line, and fills them from a DataMap in bindHeader. A click
 * first runs the base class's debounced header tap. If collapsible is set, it then flips that
 * section's flag in the controller's collapsibleSections array and reloads the section.
 */
package com.welriria.apis;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.account.ApiUtils;
import app.account.AppContext;
import data.DataMap;

import com.welriria.SNT.R;

import java.util.HashMap;

public abstract class HeaderCellViewHolder extends BaseCellViewHolder {

// ==============================================================
// 
	
	public final TextView titleLabel;
	/**
	 * Every view field except titleLabel is null when the inflated layout lacks that view, so each
	 * use checks for null first.
	 */
	public final TextView subtitleLabel;
	public final ImageView headerImage;
	public final ImageView headerButton;
	public final ImageView secondaryImage;
	public final ImageView topLine;
	public final GroupedListController owner;
	
	public boolean collapsible;
	
	public void onClick(View v) {
		super.onClick(v);
		// The toggle runs on every click and is outside the one-second window that the base
		// onClick applies.
		if (collapsible) {
			IndexPath r = currentRow();
			if (r != null) {
				int s = r.section;
				owner.collapsibleSections[s] = !owner.collapsibleSections[s];
				owner.reloadSection(s);
			}
		}
	}
	
// ==============================================================
// 
	
	public final void bindHeader(DataMap row) {
		final HashMap rowData = row.values;
		titleLabel.setText(row.getString("title"));
		if (topLine != null && rowData.containsKey("lineHeight")) {
			ViewGroup.LayoutParams lyp = topLine.getLayoutParams();
			// lineHeight is in dp; multiplying by density and adding 0.5 before truncating rounds
			// to pixels. For example, 2 dp at density 2.75 gives 5.5 + 0.5 = 6 px.
			lyp.height = (int) (row.getNumber("lineHeight") * AppContext.density + 0.5f);
			topLine.setLayoutParams(lyp);
		}
		if (subtitleLabel != null) {
			subtitleLabel.setText(row.getString("subtitle"));
		}
		if (headerImage != null) {
			headerImage.setImageDrawable(AppContext.drawableNamed(row.getString("image")));
		}
		if (secondaryImage != null) {
			secondaryImage.setImageDrawable(AppContext.drawableNamed(row.getString("image1")));
		}
		// Colors are set only when their key is present, so a recycled header keeps the background
		// or tint of its earlier binding.
		if (rowData.containsKey("backgroundColor")) {
			int c = ApiUtils.parseColor(row.getString("backgroundColor"));
			itemView.setBackgroundColor(c);
		}
		if (rowData.containsKey("tintColor")) {
			int c = ApiUtils.parseColor(row.getString("tintColor"));
			titleLabel.setTextColor(c);
			if (subtitleLabel != null) {
				subtitleLabel.setTextColor(c);
			}
			if (headerButton != null) {
				headerButton.setColorFilter(c);
			}
		}
	}
	
// ==============================================================
//
	
	public HeaderCellViewHolder(GroupedListController owner, int layout) {
		super(owner, owner.vInflater.inflate(layout, owner.recyclerView, false));
		this.owner = owner;
		titleLabel = ((TextView)itemView.findViewById(R.id.headerTitle));
		subtitleLabel = ((TextView)itemView.findViewById(R.id.headerSubtitle));
		headerButton = ((ImageView)itemView.findViewById(R.id.headerButton));
		headerImage = ((ImageView)itemView.findViewById(R.id.headerImage));
		secondaryImage = ((ImageView)itemView.findViewById(R.id.headerImage1));
		topLine = ((ImageView)itemView.findViewById(R.id.topLine));
		if (headerButton != null) {
			// The caret image is set once here; a tintColor in bindHeader later filters it.
			headerButton.setImageResource(R.drawable.carat);
		}
	}
	
}
