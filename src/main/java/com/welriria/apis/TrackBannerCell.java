/*
 * Image row that shows a tracking banner chosen from the track settings: the plain banner outside
 * summer mode, otherwise the hiking or biking version.
 */
package com.welriria.apis;

import android.graphics.drawable.Drawable;

import app.account.AppContext;
import app.account.TrackSettings;

public final class TrackBannerCell extends ImageRowViewHolder  {
	
	public TrackBannerCell(GroupedListController adapter) {
		super(adapter);
	}
	
// ==========================================================================
// tracking specific state

	@Override
	public final void bindRow(IndexPath r) {
		TrackSettings ts = AppContext.trackSettings;
		String key = "track_banner";
		if (ts.summerMode) {
			key = ts.hiking ? "track_banner_hike" : "track_banner_bike";
		} 
		Drawable image = AppContext.drawableNamed(key);
		imageView.setImageDrawable(image);
		
		// A disabled item view delivers no clicks, so this banner never reaches the controller's
		// tap handlers.
		setItemEnabled(false);
	}
	
}
