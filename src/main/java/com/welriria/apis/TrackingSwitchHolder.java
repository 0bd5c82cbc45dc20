/*
 * Shows tracking as a switch and toggles it, reading the TRACKING bit of the shared
 * TrackingController's mode both to set the switch and to decide whether a state change is needed.
 * updating marks changes made by code, so onCheckedChanged ignores them.
 */
package com.welriria.apis;

import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import app.account.TrackingController;
import com.welriria.app.AppManager;

public final class TrackingSwitchHolder extends SwitchRowHolder {
	public boolean updating;
	public final TrackViewController trackViewController;

	public TrackingSwitchHolder(TrackViewController trackViewController) {
		super(trackViewController);
		this.trackViewController = trackViewController;
	}

	@Override
	public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
		boolean enable = true;
		if (this.updating) {
			return;
		}

		boolean trackingOn = (TrackingController.shared().mode & AppManager.TRACKING) != 0;
		SwitchCompat switchCompat = this.switchView;
		// Turning tracking on also needs canEnableTracking to approve; if it refuses, enable stays
		// false and tracking does not start.
		if (!isChecked || !TrackViewController.canEnableTracking(trackViewController, switchCompat)) {
			enable = false;
		}
		// setState runs only when the wanted state differs from the current TRACKING bit.
		if (trackingOn != enable) {
			TrackingController.shared().setState(enable ? 4 : 20);
		}
		this.updating = true;
		// The switch is resynced from the real mode, so a refused enable flips it back off;
		// updating is true meanwhile, so any change callback this triggers returns at once.
		switchCompat.setChecked((TrackingController.shared().mode & AppManager.TRACKING) != 0);
		this.updating = false;
	}

	@Override
	public final void bindRow(IndexPath indexPath) {
		this.labelView.setText("Tracking");
		this.updating = true;
		boolean trackingOn = (TrackingController.shared().mode & AppManager.TRACKING) != 0;
		this.switchView.setChecked(trackingOn);
		this.updating = false;
	}
}
