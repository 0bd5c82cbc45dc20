/*
 * Shows one page of app settings, built from the XML resource and screen whose names equal
 * prefType; one class serves the main, tracking and refresh pages, and clicking a sub-page key
 * pushes a new instance for that page. Summaries are rebuilt in onResume and, while the fragment
 * is resumed, whenever a shared preference on the page changes. Such a change sets prefsChanged,
 * and onStop then applies the new values to app state and broadcasts settingsChangedAction. On the
 * main page settingsReceiver listens for account changes from onCreatePreferences until onDestroy.
 */
package com.welriria.apis;

import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import app.account.ApiUtils;
import app.account.AppContext;
import app.account.AppPrefs;
import app.account.AuthManager;
import app.account.TrackingController;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import data.DataList;
import data.DataMap;

import com.welriria.SNT.R;

import ui.HostActivity;

public class SettingsFragment extends androidx.preference.PreferenceFragmentCompat
	implements SharedPreferences.OnSharedPreferenceChangeListener {
	// ********************************************************************************************
	//region FIELDS
	public static final String settingsChangedAction = AppContext.packageName + ".settingsChanged";

	/**
	 * Parallel to refreshIntervalKeys: index n pairs a controller name with the key that holds its
	 * refresh interval, and onCreatePreferences walks both arrays by the same index.
	 */
	public static final String[] viewControllerNames = {
		"ConditionsViewController",
		"LiftsViewController",
		"EventViewController",
		"DealViewController",
		"ParkingViewController",
		"PhotoViewController",
		"TrailViewController",
		"CamViewController" };

	public static final String[] refreshIntervalKeys = {
		"RT-RefreshIntervalConditions",
		"RT-RefreshIntervalLifts",
		"RT-RefreshIntervalEvents",
		"RT-RefreshIntervalDeals",
		"RT-RefreshIntervalParking",
		"RT-RefreshIntervalPhotos",
		"RT-RefreshIntervalTrails",
		"RT-RefreshIntervalCams"
	};

	/**
	 * cloudSetting is RT-UseCloud as read when the page was built, then as last applied. onStop
	 * compares against it to detect a storage change.
	 */
	public int cloudSetting, storageNamesRes, storageValuesRes;
	/**
	 * Set when a preference shown on this page changes and cleared in onStop once the change is
	 * applied, so a visit without edits applies and broadcasts nothing.
	 */
	public boolean prefsChanged = false;

	public Bundle arguments;
	public HostActivity host;
	public Resources resources;
	/**
	 * pendingKey names the interval that the open picker dialog edits; it is set just before the
	 * dialog shows.
	 */
	public String prefType, pendingKey;

	public final ControllerReceiver settingsReceiver = new ControllerReceiver(this, 10);
	public final TimeSetListener dialogListener = new TimeSetListener(this);

	//endregion

	// ********************************************************************************************
	//region CREATION

	public static SettingsFragment newInstance(String prefType) {

		SettingsFragment fragment = new SettingsFragment();
		// The arguments are attached before they are filled; the fragment holds this same Bundle,
		// so the later puts still reach it.
		Bundle args = new Bundle();

		fragment.setArguments(args);
		args.putString("prefType", prefType);
		// Placeholder title; onCreatePreferences overwrites pageTitle from the root screen.
		args.putString("pageTitle", "Settings");

		return fragment;
	}

	// Builds the preference hierarchy for the page named by prefType
	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

		host = (HostActivity) getActivity();
		arguments = getArguments();
		prefType = arguments.getString("prefType");

		resources = getResources();
		// Looks the XML resource up by name, so prefType preferences_track loads the
		// preferences_track xml resource.
		int preferencesResId = resources.getIdentifier(prefType, "xml", AppContext.packageName);

		// Inflate the XML and show the screen whose key is prefType. A missing key or a
		// non-screen preference with that key throws rather than showing an empty page.
		setPreferencesFromResource(preferencesResId, prefType);

		// Only the main page listens for account changes; onDestroy unregisters under the same
		// test.
		if (prefType.equals("preferences_main")) {
			IntentFilter signInFilter = new IntentFilter(AuthManager.accountChangedAction);
			AppContext.broadcastManager.registerReceiver(settingsReceiver, signInFilter);
		}

		PreferenceScreen screen = getPreferenceScreen();
		arguments.putString("pageTitle", screen.getTitle().toString());

		if (prefType.equals("preferences_main")) {

			if (!AppContext.resort.seasonsEnabled) {
				Preference preferenceGroup = screen.findPreference("RT-ActiveSeason");
				if (preferenceGroup != null) {
					preferenceGroup.getParent().removePreference(preferenceGroup);
				}
			}
		}
		else if (prefType.equals("preferences_track")) {

			// Without usable Google Play services the storage choice is removed, and
			// updateStorageOptions then finds nothing to fill.
			if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(AppContext.context,
				GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE) != ConnectionResult.SUCCESS) {
				Preference preferenceGroup = screen.findPreference("RT-UseCloud");

				if (preferenceGroup != null) {
					preferenceGroup.getParent().removePreference(preferenceGroup);
				}
			}

			updateStorageOptions();

			if (!AppContext.stravaEnabled) {
				Preference preferenceGroup = screen.findPreference("pref_stravaconnect");
				if (preferenceGroup != null) {
					preferenceGroup.getParent().removePreference(preferenceGroup);
				}
			}
		}
		else if (prefType.equals("preferences_refresh")) {
			int n = 0;
			for (String vcName : viewControllerNames) {

				// j counts the view items scanned before one whose controllerName equals vcName;
				// when none matches, j ends equal to the list size, for example 5 of 5, and that
				// controller's interval preference is removed from the screen.
				int j = 0;
				DataList viewItems;

				// When the resort id is 11 the view list comes from MountainViews data; otherwise it
				// comes from the resort's view config.
				if (AppContext.resortId == 11) {
					viewItems = (DataList)
						((DataMap) ApiUtils.loadData(null, "MountainViews")).get("viewItems");
				}
				else {
					viewItems = (DataList)
						AppContext.resort.viewConfig.get("viewItems");
				}

				for (Object nsFrag : viewItems.list) {

					DataMap dict = (DataMap) nsFrag;
					// Runs for key n once per scanned item, writing the same summary each time.
					updateIntervalSummary(refreshIntervalKeys[n]);

					if (dict.getString("controllerName").equals(vcName))
						break;

					j++;
				}

				if (j == viewItems.list.size()) {
					screen.removePreference(findPreference(refreshIntervalKeys[n]));
				}

				n++;
			}
		}

		cloudSetting = AppPrefs.getInt("RT-UseCloud");
	}

	//endregion

	// ********************************************************************************************
	//region ACTIONS

	@Override
	public final boolean onPreferenceTreeClick(Preference preference) {

		// Returning true marks the click as handled, so the preference library does nothing
		// further; false leaves its default handling in place, as for the list keys and for
		// pref_refreshDefaults, which falls through to the final return.
		String prefKey = preference.getKey();

		// Logs the title of each listed key as a Settings action before the click is handled
		// below.
		if (prefKey.equals("preferences_track")
			|| prefKey.equals("RT-DisplayMetric")
			|| prefKey.equals("RT-ActiveSeason")
			|| prefKey.equals("pref_notifications")
			|| prefKey.equals("RT-AnalyticsAllowed")
			|| prefKey.equals("pref_refreshDefaults")
			|| prefKey.equals("pref_system")) {

			AppContext.logEvent("Action",
				String.format("Settings: %s", preference.getTitle()));
		}

		if (prefKey.equals("pref_manageAccount")) {
			AuthManager.getInstance().manageAccount(host,
				true);
			return false;
		}
		else if (prefKey.equals("pref_notifications")) {

			GroupedListController vc = PushViewController.newInstance(
				null);
			vc.args.putBoolean("hideHeader", true);
			host.pushFragment(vc);
			return false;
		}
		else if (prefKey.equals("RT-UseCloud")) {
			updateStorageOptions();
			return false;
		}
		else if (prefKey.equals("preferences_track")) {
			host.pushFragment(
				newInstance(prefKey));
			return true;
		}

		else if (prefKey.equals("preferences_refresh")) {
			host.pushFragment(
				newInstance(prefKey));
			return true;
		}

		else if (prefKey.equals("RT-RefreshIntervalConditions")
			|| prefKey.equals("RT-RefreshIntervalLifts")
			|| prefKey.equals("RT-RefreshIntervalEvents")
			|| prefKey.equals("RT-RefreshIntervalDeals")
			|| prefKey.equals("RT-RefreshIntervalParking")
			|| prefKey.equals("RT-RefreshIntervalPhotos")
			|| prefKey.equals("RT-RefreshIntervalTrails")
			|| prefKey.equals("RT-RefreshIntervalCams")) {

			long msecs = AppPrefs.getLong(prefKey);
			// Converts the stored milliseconds to whole minutes and splits them for the picker:
			// 5,400,000 ms is 90 min, passed as 1 hour and 30 minutes.
			int mins = (int)(msecs / (60 * 1000L));

			Dialog dialog = new RefreshIntervalPickerDialog(host,
				dialogListener,
				mins / 60, mins % 60,
				preference.getTitle());

			pendingKey = prefKey;
			dialog.show();
			return true;
		}

		else if (prefKey.equals("pref_refreshDefaults")) {

			// Writes -1 to every interval key, then rewrites each summary from what AppPrefs
			// returns for it.
			for (String key : refreshIntervalKeys) {
				AppPrefs.setLong(-1L, key);
				updateIntervalSummary(key);
			}
		}
		else if (prefKey.equals("pref_system")) {

			Intent intent = new Intent();
			intent.setAction(
				Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

			// Points the intent at the system app-details settings screen for this app's package.
			Uri uri = Uri.fromParts("package", AppContext.packageName, null);
			intent.setData(uri);
			startActivity(intent);
			return true;
		}
		else if (prefKey.equals("pref_stravaconnect")) {
			androidx.fragment.app.Fragment fragment = new StravaFragment();
			Bundle args = new Bundle();
			fragment.setArguments(args);
			args.putString("pageTitle", "Strava");
			host.pushFragment(fragment);
			return true;
		}

		return false;
	}

	public final void updateStorageOptions() {

		ListPreference preference =
			(ListPreference) findPreference("RT-UseCloud");

		// Removed on a device without Play services: there are no options to set.
		if (preference == null) {
			return;
		}

		// A value of 0 selects the storageNames and storageValues arrays; any other value selects
		// the GD pair.
		if (AppPrefs.getInt("RT-UseCloud") == 0) {
			storageNamesRes = R.array.storageNames;
			storageValuesRes = R.array.storageValues;
		}
		else {
			storageNamesRes = R.array.storageNamesGD;
			storageValuesRes = R.array.storageValuesGD;
		}

		preference.setEntries(
			preference.getContext().getResources().getTextArray(storageNamesRes));

		preference.setEntryValues(
			preference.getContext().getResources().getTextArray(storageValuesRes));
	}

	//endregion

	// ********************************************************************************************
	//region ACCESSORS

	public final void updateAccountSummary() {
		if (prefType.equals("preferences_main")) {
			Preference preference =
				findPreference("pref_manageAccount");

			// A guest user counts as not signed in, as does having no user.
			if (AuthManager.getInstance().getUser() != null
				&& !AuthManager.getInstance().isGuest()) {

				preference.setSummary(
					"Manage Profile:   Signed in as "
						+ AuthManager.getInstance().profile.getString("display_name"));
			}
			else {
				preference.setSummary("Profile & Account:  not signed in");
			}
		}
	}

	public final boolean updateIntervalSummary(String prefKey) {

		// Returns whether prefKey is a preference on this page, whatever the key, which lets
		// onSharedPreferenceChanged ignore keys shown elsewhere; only interval keys on the refresh
		// page get a new summary.
		Preference preference = findPreference(prefKey);

		if (preference != null
			&& prefType.equals("preferences_refresh")) {

			if (prefKey.equals("RT-RefreshIntervalConditions")
				|| prefKey.equals("RT-RefreshIntervalLifts")
				|| prefKey.equals("RT-RefreshIntervalEvents")
				|| prefKey.equals("RT-RefreshIntervalDeals")
				|| prefKey.equals("RT-RefreshIntervalParking")
				|| prefKey.equals("RT-RefreshIntervalPhotos")
				|| prefKey.equals("RT-RefreshIntervalTrails")
				|| prefKey.equals("RT-RefreshIntervalCams")) {

				long millis = AppPrefs.getLong(prefKey);
				// Whole minutes are split into hours and remaining minutes: 45 gives 45 min, 120
				// gives 2 hr, and 90 gives 1 hr 30 min.
				int mins = (int)(millis / (60 * 1000L));
				int hours = mins / 60;

				String summary;
				if (hours == 0) {
					summary = String.format("%d min", mins % 60);
				}
				else if (mins % 60 == 0) {
					summary = String.format("%d hr", hours);
				}
				else {
					summary = String.format("%d hr %d min", hours, mins % 60);
				}

				preference.setSummary(summary);
			}
		}

		return (preference != null);
	}

	//endregion

	// ********************************************************************************************
	//region UI OVERRIDES

	@Override // Fragment
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// Clears the items already in the menu, so this page shows none; setHasOptionsMenu in
		// onCreateView makes this callback run.
		menu.clear();
	}

	@Override // PreferenceFragmentCompat
	public View onCreateView(
		LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View fragmentView = super.onCreateView(
			inflater, container, savedInstanceState);

		int color = AppContext.resources.getColor(
			android.R.color.background_light);
		fragmentView.setBackgroundColor(color);

		Drawable divider = AppContext.resources.getDrawable(
			R.drawable.divider_listrow);

		// A null divider gets height 0; the list is laid out again with the new divider.
		setDivider(divider);

		// Keep the content below the action bar
		TypedValue typedValue = new TypedValue();
		// 96 px is used when the theme does not resolve actionBarSize; otherwise that attribute's
		// dimension is converted to pixels.
		int padding = 96;

		if (host.getTheme().resolveAttribute(
			android.R.attr.actionBarSize, typedValue, true)) {

			padding = TypedValue.complexToDimensionPixelSize(
				typedValue.data, resources.getDisplayMetrics());
		}
		fragmentView.setPadding(0, padding, 0, 0);

		setHasOptionsMenu(true);
		return fragmentView;
	}

	@Override
	public void onDestroy() {

		if (prefType.equals("preferences_main")) {
			AppContext.broadcastManager.unregisterReceiver(settingsReceiver);
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		// The change listener is active only while resumed, so edits made elsewhere, such as on a
		// pushed sub-page, are not seen here.
		getPreferenceScreen().getSharedPreferences()
			.unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		getPreferenceScreen().getSharedPreferences()
			.registerOnSharedPreferenceChangeListener(this);

		// Summaries are rebuilt on every resume because edits made while paused never reached
		// onSharedPreferenceChanged.
		if (prefType.equals("preferences_main")) {
			updateAccountSummary();
			updateSummary("RT-DisplayMetric");
			updateSummary("RT-ActiveSeason");
			updateSummary("RT-AnalyticsAllowed");
		}
		else if (prefType.equals("preferences_track")) {
			updateSummary("RT-UseCloud");
			updateSummary("RT-BatteryLevel");
			updateSummary("RT-AutoSuspend");
			updateSummary("RT-TrackReplayRate");
		}
	}

	@Override // SharedPreferences.OnSharedPreferenceChangeListener
	public void onSharedPreferenceChanged(SharedPreferences prefs, String prefKey) {

		// Only keys present on this page mark the settings as changed; updateSummary then acts
		// only for list preferences.
		if (updateIntervalSummary(prefKey)) {
			prefsChanged = true;
			updateSummary(prefKey);
		}
	}

	@Override // Fragment
	public void onStart() {
		super.onStart();
		if (prefType.equals("preferences_main")) {
			AppContext.logEvent("Action", "Settings");
		}
	}

	@Override
	public void onStop() {

		// Nothing is applied unless a change was seen since the last stop.
		if (prefsChanged) {
			if (prefType.equals("preferences_main")) {
				ApiUtils.useMetric = AppPrefs.getBoolean("RT-DisplayMetric");
			}
			else if (prefType.equals("preferences_track")) {

				int cloud = AppPrefs.getInt("RT-UseCloud");

				// On a storage change, a nonzero value turns on the cloud first-run flag; event 20
				// goes to the tracker, storage is switched and the new value is recorded, so a
				// later stop without another change skips this block.
				if (cloudSetting != cloud) {

					if (cloud != 0) {
						AppContext.cloudFirstRun = true;
						AppPrefs.setBoolean("RT-CloudFirstRun", true);
					}

					TrackingController tracker = TrackingController.getInstance();
					tracker.postEvent(20);

					AppContext.setCloudStorage(cloud);
					cloudSetting = cloud;
				}

				TrackingController tracker = TrackingController.getInstance();
				int battery = AppPrefs.getInt("RT-BatteryLevel");

				// RT-BatteryLevel is used as an index into batteryModes, so it must lie within
				// that array.
				tracker.batteryMode =
					TrackingController.batteryModes[battery];

				tracker.applySettings();
			}

			// The broadcast goes out only after the new values are applied, and then the flag is
			// cleared.
			AppContext.sendBroadcast(settingsChangedAction);
			prefsChanged = false;
		}

		super.onStop();
	}

	public final void updateSummary(String prefKey) {

		Preference preference = findPreference(prefKey);

		// Only list preferences with entries get a summary: their title string, a colon, two
		// spaces and the label of the selected entry.
		if (preference instanceof ListPreference) {

			ListPreference listPref = (ListPreference) preference;

			if (listPref.getEntries().length > 0) {
				int titleRes = 0;

				if (prefKey.equals("RT-DisplayMetric")) {
					titleRes = R.string.prefUnitTitle;
				}
				else if (prefKey.equals("RT-ActiveSeason")) {
					titleRes = R.string.prefSeasonTitle;
				}
				else if (prefKey.equals("RT-AnalyticsAllowed")) {
					titleRes = R.string.prefAnalyticsTitle;
				}
				else if (prefKey.equals("RT-UseCloud")) {
					titleRes = R.string.prefStorageTitle;
				}
				else if (prefKey.equals("RT-BatteryLevel")) {
					titleRes = R.string.prefLogBatteryTitle;
				}
				else if (prefKey.equals("RT-AutoSuspend")) {
					titleRes = R.string.prefLogSuspendTitle;
				}
				else if (prefKey.equals("RT-TrackReplayRate")) {
					titleRes = R.string.prefReplayRateTitle;
				}
				else if (prefKey.equals("pref_stravaconnect")) {
					titleRes = R.string.prefStravaTitle;
				}

				preference.setSummary(String.format("%s:  %s",
					resources.getString(titleRes),
					listPref.getEntry()));
			}
		}
	}

	//endregion
}
