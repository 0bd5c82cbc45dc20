/*
 * Shows the Strava connect screen, with a message and a connect button whose clicks go to a
 * NoticeClickListener built with 1. onCreateView builds the filter of StravaService connect,
 * disconnect and error actions, and onStart registers receiver with that filter, which relies on
 * onCreateView having run first; onStop unregisters the same receiver.
 */
package com.welriria.apis;

import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import app.account.AppContext;
import app.account.StravaService;

import com.welriria.SNT.R;

/**
 * Listens for Strava connect, disconnect and error broadcasts, but only between onStart and onStop.
 */
public class StravaFragment extends androidx.fragment.app.Fragment {
	// ********************************************************************************************
	//region FIELDS

	public IntentFilter actionFilter;
	/**
	 * Created once with the fragment and shared by the onStart registration and the onStop
	 * unregistration, so both calls refer to the same object.
	 */
	public final StravaReceiver receiver = new StravaReceiver(0);

	//endregion

	// ********************************************************************************************
	//region PUBLIC METHODS

	@Override // Fragment
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override // Fragment
	public View onCreateView(
		LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View fragmentView = inflater.inflate(
			R.layout.stravaview, container, false);

		ImageButton button = fragmentView.findViewById(R.id.connect);
		TextView info = fragmentView.findViewById(R.id.message);
		info.setText(R.string.stravaMessage);

		button.setOnClickListener(new NoticeClickListener(1));

		actionFilter = new IntentFilter();
		actionFilter.addAction(StravaService.connectedAction);
		actionFilter.addAction(StravaService.disconnectedAction);
		// The receiver reports errors, so it listens for them too.
		actionFilter.addAction(StravaService.errorAction);
		return fragmentView;
	}

	@Override // Fragment
	public void onStart() {
		super.onStart();
		AppContext.broadcastManager.registerReceiver(receiver, actionFilter);
	}

	@Override // Fragment
	public void onStop() {
		AppContext.broadcastManager.unregisterReceiver(receiver);
		super.onStop();
	}

	//endregion
}
