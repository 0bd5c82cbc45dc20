/*
 * Shows push notifications in two modes chosen by activeTabIndex. Mode 0 lists recent messages
 * grouped by day and has a tab bar. Mode 1 lists topic switches in one section with the tab bar
 * hidden. On resume it requests fresh message history from PushState, at most once a minute and
 * only when online. It then recomputes each topic's "enabled" flag from stored preferences and
 * location. Row, header and footer callbacks branch on the same index, so the index must match the
 * data the list is drawing.
 */
package com.welriria.apis;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.account.ApiUtils;
import app.account.AppContext;
import app.account.AppPrefs;
import app.account.LocationMonitor;
import app.account.PushState;
import data.DataList;
import data.DataMap;
import com.google.android.material.tabs.TabLayout;
import com.welriria.SNT.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PushViewController extends GroupedListController {
	/**
	 * 0 is Recent Messages and 1 is Subscribed Topics. It is set in onCreate from hideHeader.
	 */
	int activeTabIndex;

	/**
	 * Saves PushState's topics when run. Callers obtain it through getRefreshTask.
	 */
	private final Runnable refreshTask = () -> PushState.getInstance().saveTopics();
	private final BroadcastReceiver receiver = new ControllerReceiver(this, 15);
	private final TabLayout.OnTabSelectedListener headerListener = new TabSelectionListener(this, 0);
	
	public static PushViewController newInstance(DataMap args) {
		PushViewController listview = new PushViewController();
		listview.args.putString("pageTitle", "Subscribed Topics");
		// With null args, hideHeader is never stored here, so onCreate starts on the messages
		// mode.
		if ( args != null ) listview.args.putBoolean("hideHeader", args.getBoolean("hideHeader"));
		return listview;
	}

	public DataMap dictionaryForSectionRow(IndexPath indexPath) {
		// Always reads messageSections, whatever the mode. The row indexes a message inside the
		// day list at that section.
		return (DataMap) ((DataList) PushState.getInstance().messageSections.get(indexPath.section)).get(indexPath.row);
	}

	@Override
	public BaseCellViewHolder holderForType(int type) {
		if ( activeTabIndex == 0 )
			return new MessageCellHolder(this);
		else
			return new PushSwitchHolder(this);
	}

	@Override
	public int numberOfRowsInSection(int section) {
		if ( activeTabIndex == 0 )
			return ((DataList) PushState.getInstance().messageSections.get(section)).items.size();
		else
			return PushState.getInstance().topics.items.size();
	}

	@Override
	public int numberOfSections() {
		if ( activeTabIndex == 0 )
			return PushState.getInstance().messageSections.items.size();
		else
			return 1;
	}

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		resID = R.layout.fragview_push;
		isGrouped = true;
		lFilter = new IntentFilter(PushState.updateAction);
		lReceiver = receiver;
		footersEnabled(true);

		// hideHeader true fixes the controller on the topics mode. onCreateView then hides the tab
		// bar, so mode 0 cannot be reached.
		activeTabIndex = args.getBoolean("hideHeader")?1:0;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
		View rv = super.onCreateView(inflater,container,savedState);

		View headerGroup = rv.findViewById(R.id.headerGroup);

		// Tabs are added only in messages mode. Tab 0 is selected before the listener is attached.
		if ( activeTabIndex == 1 )
			headerGroup.setVisibility(View.GONE);
		else {
			TabLayout tabbar = (TabLayout)rv.findViewById(R.id.pushTab);
			
			TabLayout.Tab tab = tabbar.newTab();
			tab.setText("Recent Messages");
			tabbar.addTab(tab);

			tab = tabbar.newTab();
			tab.setText("Subscribed Topics");
			tabbar.addTab(tab);

			tabbar.getTabAt(0).select();
			
			tabbar.addOnTabSelectedListener(headerListener);
		}
		
		return rv;
	}

	@Override
	public void onPause() {
		AppContext.showProgress(null);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Request the message history again once the last fetch is more than a minute old
		PushState state = PushState.getInstance();
		// A fetch at 10:00:00 is repeated only after 10:01:00. lastFetch must not be null.
		if ( System.currentTimeMillis() > state.lastFetch.getTime() + DateUtils.MINUTE_IN_MILLIS ) {
			if ( AppContext.isOnline() ) {
				// The push code settings map must hold a "pushCode" map with a productionCode
				// string.
				String appCode = ((DataMap) AppContext.resort.settings.get("pushCode")).getString("productionCode");
				DataMap params = new DataMap();
				DataMap request = new DataMap();
				// DataMap.put takes the value first and the key second. For example, 15 is stored
				// under "limitMessages", and the app code under "value" with "applicationCode"
				// under "searchBy".
				params.put(state.authToken, "auth");
				params.put("applicationCode", "searchBy");
				params.put(appCode, "value");
				params.put(15, "limitMessages");
				request.putMap(params, "request");
				state.postRequest(request, "https://cp.pushwoosh.com/json/1.3/getPushHistory");
				AppContext.showProgress("");
			} else
				AppContext.showMessage("Cannot retrieve messages");
		}

		// Mark each topic as enabled or not from the stored settings
		PushState current = PushState.getInstance();
		// Without stored prefs, the topics keep whatever "enabled" values they already had.
		if ( current.prefs != null ) {
			boolean allowed = current.notificationsAllowed();
			for ( Object o : current.topics.items ) {
				DataMap topic = (DataMap) o;
				String tag = topic.getString("pw_notification_tag_name");
				boolean enabled;
				// When notifications are not allowed, every topic is off. Example: a tag stored as
				// 2 is on, and a tag stored as 0 or missing is off.
				if ( !allowed )
					enabled = false;
				else if ( "basedistance".equals(tag) ) {
					enabled = false;
					if ( AppPrefs.getFlag("RT-InResortPushAllowed") ) {
						// The returned instance is discarded, and only the static nearbyIndex is
						// read next.
						LocationMonitor.getInstance();
						enabled = LocationMonitor.nearbyIndex != -1;
					}
				} else
					enabled = current.prefs.getInt(tag, 0) > 0;
				topic.put(enabled, "enabled");
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		AppContext.trackEvent("Report", "Notifications");
	}

	@Override
	public void tappedAt(IndexPath indexPath) {
		DataMap message = dictionaryForSectionRow(indexPath);
		host.pushFragment( WebViewController.newInstance(message.getString("url"),message.getString("title")));
	}

    /**
     * Both formatters use the default locale. The day format gives the full weekday, the
     * standalone month name and the day number.
     */
    private static final SimpleDateFormat dayFormatter = new SimpleDateFormat("EEEE LLLL d");
    private static final SimpleDateFormat timeFormatter = new SimpleDateFormat("h:mm a");
    public static SimpleDateFormat getTimeFormatter() { return timeFormatter; }

	@Override
	public String titleForFooterInSection(int inSection) {
		String resortName = AppContext.resort.displayName();
		
		if ( activeTabIndex == 0 ) {
			// In messages mode, only an empty first section gets the footer, built from the
			// resource string with the resort name. messageSections must hold at least one list.
			if ( (inSection == 0) && ((DataList) PushState.getInstance().messageSections.get(0)).items.size() == 0 )
				return String.format(getString(R.string.recentMessageFooter), resortName);
		} else
			return "Choose the topics on which the resort may send you messages.\n\n"+
				"When you choose “All topics while I'm near "+resortName+"”"+
 				", and you are at or near "+resortName+", you will receive all messages, regardless"+
				" of your other topic settings.";
		return null;
	}

	@Override
	public String titleForHeaderInSection(int inSection) {
		// The section's first message date picks the label: Today, then Yesterday (compared with
		// now minus one day in milliseconds), otherwise the long day format. An empty section, or
		// topics mode, gets no header.
		if ( activeTabIndex == 0 ) {
			DataList section = (DataList) PushState.getInstance().messageSections.get(inSection);
			if ( section.items.size() > 0 ) {
				Date d = ((DataMap) section.get(0)).getDate("date");
				if ( ApiUtils.isSameDay(null, d) )
					return "Today";
				else
					if ( ApiUtils.isSameDay(new Date(System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS),d) )
						return "Yesterday";
					else
						return dayFormatter.format(d);
			}
		}
		return null;
	}

	public static Runnable getRefreshTask(PushViewController controller) {
		return controller.refreshTask;
	}
}
