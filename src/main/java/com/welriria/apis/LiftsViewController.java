/*
 * Shows the session's lift report as a grouped list. Each section is one group from AppSession's
 * groups list, titled by its groupName, and each row is one map from that group's "lifts" list.
 * Counts, cells and headers are read from the shared session on every call, so they follow
 * whatever the session holds at that moment. The menu refresh asks the session to update. On
 * resume the title is rebuilt from an override or from the last update time. Tapping a lift opens
 * its url in a web view, or a detail dialog when it has none.
 */
package com.welriria.apis;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import app.account.ApiUtils;
import app.account.AppContext;
import app.account.AppSession;
import data.DataList;
import data.DataMap;
import com.welriria.SNT.R;

import java.util.Date;

public class LiftsViewController extends GroupedListController {
	
	public static final String LOG_TAG = "LiftsView";

	/**
	 * Only pageTitle is copied from the given map; any other keys are ignored.
	 */
	public static LiftsViewController newInstance(DataMap args) {
		LiftsViewController vc = new LiftsViewController();
		vc.args.putString("pageTitle", args.getString("pageTitle"));
		return vc;
	}
	
	
	/**
	 * These are fixed label arrays. The getters below return the same array objects, not copies.
	 */
	private static final String l_serviceskeys[] = {"No","Bottom","Top","Bottom & Top","Middle","Bottom & Middle"};
	private static final String l_patrol[] = {"No","Yes"};
	public static String[] getPatrolOptions() { return l_patrol; }
	public static String[] getServiceKeys() { return l_serviceskeys; }

	private final BroadcastReceiver receiver = new ControllerReceiver(this, 13);
	private String baseTitle;

	/**
	 * Section picks the group map and row picks the lift inside its "lifts" list. An index past
	 * either list's size fails in the list lookup.
	 */
	public DataMap dictionaryForSectionRow(IndexPath indexPath) {
		return (DataMap) ((DataList) ((DataMap) AppSession.getInstance().groups.get(indexPath.section)).get("lifts")).get(indexPath.row);
	}

	@Override
	public BaseCellViewHolder holderForType(int type) {
		return new LiftCellHolder(this, 3);
	}

	@Override
	public int numberOfRowsInSection(int section) {
		return ((DataList) ((DataMap) AppSession.getInstance().groups.get(section)).get("lifts")).items.size();
	}

	@Override
	public int numberOfSections() {
		return AppSession.getInstance().groups.items.size();
	}

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		// The inherited lFilter and lReceiver fields pair this controller's receiver with the
		// session's update action.
		lFilter = new IntentFilter(AppSession.updateAction);
		lReceiver = receiver;
		baseTitle = args.getString("pageTitle");
		configureFromDictionary(AppSession.getInstance().config);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		inflater.inflate(R.menu.generalrefresh_main, menu);
		host.configureMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.menu_generalrefresh:
			// Progress is shown only when refresh reports true. onPause later calls showProgress
			// with null.
			if ( AppSession.getInstance().refresh(true) )
				AppContext.showProgress("");
			break;
		}
		return true;
	}

	@Override
	public void onPause() {
		AppContext.showProgress(null);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		buildTitle();
	}

	@Override
	public void onStart() {
		super.onStart();
		AppContext.trackEvent("Report", "Lifts");
	}

	@Override
	public void tappedAt(IndexPath indexPath) {
		DataMap lift = dictionaryForSectionRow(indexPath);
		// A lift with a "url" key goes to a web view with an empty title, even if the url value is
		// empty.
		if ( lift.values.containsKey("url") ) host.pushFragment( WebViewController.newInstance(lift.getString("url"),"") );
		else
			new LiftDetailDialog(host, lift);
	}

	@Override
	public String titleForHeaderInSection(int inSection) {
		DataMap section = (DataMap) AppSession.getInstance().groups.get(inSection);
		return section.getString("groupName");
	}

	public void buildTitle() {
		// An override title is used as is; otherwise the base title gets the last update time
		String newTitle = AppSession.overrideTitle;
		if ( newTitle == null ) {
			Date updated = AppSession.getInstance().lastUpdated;
			if ( updated != null )
				newTitle = ApiUtils.formatTitle(baseTitle, updated);
			else
				newTitle = baseTitle;
		}
		args.putString("pageTitle", newTitle);
		// The shown title is read back from the arguments of whichever fragment is in
		// fragmentContainer, not from this controller's args.
		host.titleBar.setTitle(host.fragmentManager.findFragmentById(R.id.fragmentContainer).getArguments().getString("pageTitle"));
	}
}
