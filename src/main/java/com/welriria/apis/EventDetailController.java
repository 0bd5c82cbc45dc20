/*
 * Shows one event as a single-section grouped list headed by the event title.
 * numberOfRowsInSection assigns row types while counting: an image row only when there is an image
 * URL, a link row always, and a detail row when a link or detail text exists. viewTypeAt uses the
 * row index as the type, and holderForType maps types back to binders. Tapping any row opens a web
 * view with the link, or with the detail text when no link exists. onCreate registers a receiver
 * for EventManager broadcasts.
 */
package com.welriria.apis;

import android.content.IntentFilter;
import android.os.Bundle;

import app.account.AppContext;
import app.account.EventManager;

import data.DataMap;

public final class EventDetailController extends GroupedListController {

	public final DataMap pageSet;
	
	public int linkRowType;
	public int detailRowType;
	public int imageRowType;

	public final ControllerReceiver receiver = new ControllerReceiver(this, 7);
	
	public EventDetailController(DataMap pageSet) {
		this.pageSet = pageSet;		
	}

	@Override
	public BaseCellViewHolder holderForType(int type) {		
		if (type == imageRowType) return new ImageCellBinder(this, 3);
		if (type == linkRowType) return new LinkCellBinder(this, 1);
		if (type == detailRowType) return new SeparatorCellBinder(this, 1);
		return null;
	}

	@Override
	public int numberOfRowsInSection(int section) {
		int idx = 0;
		// Types are numbered in row order, e.g. image and link present gives image 0, link 1,
		// detail 2 and a count of 3; with no image, link is 0 and detail 1.
		if (pageSet.objectForKey("eventImageURL") != null) imageRowType = idx++;
		linkRowType = idx++;
		if (pageSet.objectForKey("eventLink") != null || pageSet.objectForKey("eventDetail") != null) detailRowType = idx++;
		return idx;
	}

	@Override
	public int numberOfSections() { return 1; }

	@Override
	public int viewTypeAt(IndexPath path) { return path.row; }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		lFilter = new IntentFilter(EventManager.ACTION);
		lReceiver = receiver;
		showFirstHeader = true;

		// Starting at -1 keeps the type of a row that is not shown from matching any real row
		// index.
		imageRowType = linkRowType = detailRowType = -1;
	}

	@Override
	public String titleForHeaderInSection(int section) {
		return pageSet.getString("eventTitle");	
	}

	@Override
	public void tappedAt(IndexPath path) {
		String url = pageSet.getString("eventLink");
		String title = pageSet.getString("eventTitle");
		// The tapped path is ignored; without an eventLink the eventDetail text is shown as page
		// content instead.
		WebViewController vc = (url != null? WebViewController.newInstance(url, title ): WebViewController.newInstanceWithString(pageSet.getString("eventDetail"), title));
		host.pushController(vc);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		AppContext.logEvent("Events & Deals", "Event: " + pageSet.getString("eventTitle"));
	}
	
	
}
