/*
 * Binds one list row in one of two layouts, chosen by mode. The first is an event row filled from
 * the event controller's row map. The second is a forecast text-set row filled from the shared
 * forecast report. bindRow runs for each row with its index path and reads the global managers
 * every time, so the row shows the current settings and data. The mode 0 constructor inflates its
 * own layout and looks up its views; the other constructor sets only the mode.
 */
package com.welriria.apis;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.account.EventManager;
import app.account.ForecastManager;

import data.DataList;
import data.DataMap;

import com.welriria.SNT.R;

public final class EventRowViewHolder extends BaseCellViewHolder {

	// 0: event row, 1: text set row; the view fields are reused by both modes
	public final int mode;
	/**
	 * Holds the EventViewController in mode 0; in mode 1, bindRow casts it to an array of the item
	 * row layouts.
	 */
	public Object controller;
	/**
	 * An ImageView in mode 0; an array of item name TextViews in mode 1.
	 */
	public Object picture;
	public TextView title;
	/**
	 * The second-line TextView in mode 0; an array of item value TextViews in mode 1.
	 */
	public Object subtitle;

	public EventRowViewHolder(GroupedListController groupedListController, View view)
	{
		super(groupedListController, view);
		this.mode = 1;
	}

	@Override
	public final void bindRow(IndexPath indexPath)
	{
		TextView subtitleView;
		switch (this.mode) {
			case 0:
				subtitleView = (TextView) this.subtitle;
				TextView titleView = this.title;
				DataMap row = ((EventViewController) this.controller).dictionaryForSectionRow(indexPath);
				// The titleFirst setting decides whether the title or the date goes on the top
				// line; when it is false the two strings swap places.
				if (EventManager.shared().settings.getBoolean("titleFirst")) {
					titleView.setText(row.getString("eventTitle"));
					subtitleView.setText(row.getString("eventDisplayDate"));
				} else {
					titleView.setText(row.getString("eventDisplayDate"));
					subtitleView.setText(row.getString("eventTitle"));
				}
				ImageView imageView = (ImageView) this.picture;
				String imageUrl = row.getString("eventImageURL");
				imageView.setImageBitmap(EventManager.imageForUrl(imageUrl, 0, new IndexPath(indexPath)));
				return;
			default:
				RelativeLayout[] rows = (RelativeLayout[]) this.controller;
				TextView headerView = this.title;
				DataMap textSet = (DataMap) ForecastManager.shared().report.getList("textSets").get(indexPath.row);
				DataList items = textSet.getList("items");
				DataMap titleMap = textSet.getMap("title");
				String titleText = titleMap.getString("value");
				// A text set with no title value hides the header with GONE, so it takes no space
				// instead of leaving an empty line.
				if (titleText == null) {
					headerView.setVisibility(View.GONE);
				} else {
					headerView.setText(titleText);
					headerView.setVisibility(View.VISIBLE);
				}
				// Exactly four slots are filled. With three items, slots 0 to 2 show a name and
				// value and slot 3 is hidden; items past the fourth are never shown.
				for (int index = 0; index < 4; index++) {
					if (index < items.list.size()) {
						DataMap item = items.getMap(index);
						rows[index].setVisibility(View.VISIBLE);
						((TextView[]) this.picture)[index].setText(item.getString("displayName"));
						((TextView[]) this.subtitle)[index].setText(item.getString("value"));
					} else {
						rows[index].setVisibility(View.GONE);
					}
				}
				return;
		}
	}

	// mode 0
	public EventRowViewHolder(EventViewController controller) {
		super(controller, controller.vInflater.inflate(R.layout.listrow_event_hybrid, controller.recyclerView, false));
		this.mode = 0;
		this.controller = controller;

		picture = (ImageView) itemView.findViewById(R.id.picture);
		title = (TextView) itemView.findViewById(R.id.title);

		subtitle = (TextView) itemView.findViewById(R.id.subtitle);
	}
}
