/*
 * Binds a section header row in a TrackViewController list. Its root view, inflated from
 * listheader_sectioned, is used directly as a TextView showing the row's title. When the section
 * has a subheadings map, that map's backgroundColor and tintColor are parsed and applied.
 */
package com.welriria.apis;

import android.widget.TextView;

import app.account.ApiUtils;

import data.DataMap;

import com.welriria.SNT.R;

public final class SectionHeaderHolder extends BaseCellViewHolder {

	public final TrackViewController trackViewController;
	
	public SectionHeaderHolder(TrackViewController trackViewController) {
		// The layout root must be a TextView, because bindRow casts itemView to one.
		super(trackViewController, trackViewController.vInflater.inflate(R.layout.listheader_sectioned, trackViewController.recyclerView, false));
		this.trackViewController = trackViewController;
	}

	@Override
	public void bindRow(IndexPath ip) {
		String title = TrackViewController.rowData(trackViewController, ip).getString("title");
		((TextView)itemView).setText(title);
		DataMap section = TrackViewController.getSection(trackViewController, ip.section);
		DataMap topData = section.getMap("subheadings"); 
		// Without subheadings no color is set, so the view keeps the colors it already has.
		if (topData != null) {
			itemView.setBackgroundColor(ApiUtils.parseColor(topData.getString("backgroundColor")));
			((TextView)itemView).setTextColor(ApiUtils.parseColor(topData.getString("tintColor")));
		}
	}

}
