/*
 * Adapts a list of contact maps into sections, one per contact, whose rows are the chosen keys
 * that have non-empty values. The constructor computes those per-section key lists once, and
 * keyAt, the row counts, the view types and tap handling all read from them. View types map key
 * names to four holder kinds. A single-contact list logs a screen view event on start.
 */
package com.welriria.apis;

import android.content.IntentFilter;
import android.os.Bundle;

import app.account.ApiUtils;
import app.account.AppContext;
import app.account.ContactsSync;
import data.DataList;
import data.DataMap;

import java.util.ArrayList;

public final class SectionedListAdapter extends GroupedListController {

	public final ArrayList visibleKeys = new ArrayList(6);
	public final DataList data;
	public final ControllerReceiver receiver;


	/**
	 * Each section keeps the caller's key order but only the keys with non-empty strings. For
	 * example, keys [name, phone, z_detail] with an empty phone give [name, z_detail]. Changes to
	 * the data after construction are not reflected in visibleKeys.
	 */
	public SectionedListAdapter(DataList data, ArrayList keys) {
		ArrayList sections;

		receiver = new ControllerReceiver(this, 5);
		this.data = data;
		sections = data.items;
		for (Object obj : sections) {
			DataMap sd = (DataMap)obj;
			ArrayList sectionKeys = new ArrayList(9);
			for (Object obj2 : keys) {
				String k = (String)obj2;
				String s = sd.getString(k);
				if (s!=null && !s.isEmpty())
					sectionKeys.add(k);
			}

			visibleKeys.add(sectionKeys);
		}
	}


	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		// Hands the base class an intent filter for the contacts update action, together with this
		// adapter's receiver.
		lFilter = new IntentFilter(ContactsSync.updateAction);
		lReceiver = receiver;
		showFirstHeader = true;
	}


	@Override
	public void onStart() {
		super.onStart();
		// Only a single-contact list counts as a contact detail screen and logs the viewed
		// contact's formatted name.
		if (data.items.size()==1) {
			String name = titleForHeaderInSection(0);
			Bundle state = new Bundle(3);
			state.putString("screen_class", "Contact");
			state.putString("screen_name", "Contact Detail");
			state.putString("app_contact_name", name);
			AppContext.logEvent(state, "screen_view");
		}
	}


	@Override
	public BaseCellViewHolder holderForType(int type) {
		// The type numbers match viewTypeAt: 0 is image keys, 1 is z_detail, 2 is
		// hoursOfOperation, and 3 is every other key.
		return type==0 ? new ImageCellBinder(this, 1) //
				: type==1 ? new ContactTextRowHolder(this, 1) //
					: type==2 ? new ContactTextRowHolder(this, 0) //
						: new LiftCellHolder(this, 1);
	}


	public String keyAt(IndexPath ip) {
		// Throws if the index path is outside the key lists built at construction.
		return (String)((ArrayList)visibleKeys.get(ip.section)).get(ip.row);
	}


	@Override
	public int numberOfSections() {
		// data is set at construction
		return data.items.size();
	}


	@Override
	public int numberOfRowsInSection(int sec) {
		// visible keys array is set at construction
		return ((ArrayList)visibleKeys.get(sec)).size();
	}


	@Override
	public int viewTypeAt(IndexPath ip) {
		String key = keyAt(ip);
		if (key.equals("imageUrl") || key.equals("image"))
			return 0;
		if (key.equals("z_detail"))
			return 1;
		if (key.equals("hoursOfOperation"))
			return 2;

		return 3;
	}


	@Override
	public String titleForHeaderInSection(int idx) {
		DataMap sec = (DataMap)data.get(idx);
		String title = sec.getString("name");
		return ApiUtils.formatTitle(title);
	}


	@Override
	public void tappedAt(IndexPath ip) {
		// Passes the tapped key, its contact map and the host to ContactsSync to act on.
		ContactsSync.getInstance().handleTap(keyAt(ip), (DataMap)data.get(ip.section), host);
	}
}
