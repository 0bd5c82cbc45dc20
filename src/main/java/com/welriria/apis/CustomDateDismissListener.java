/*
 * When the custom date popup closes, removes the dimming overlay, saves the start and end picker
 * dates to preferences, updates the dialog's span display, and asks the leaderboard service to
 * refresh with the new range.
 */
package com.welriria.apis;

import android.widget.PopupWindow;

import app.account.ApiUtils;
import app.account.AppPrefs;
import app.account.LeaderboardService;

import com.welriria.SNT.R;

public final class CustomDateDismissListener
		implements PopupWindow.OnDismissListener {

   	public final DateRangeDialog dialog;


	public CustomDateDismissListener(DateRangeDialog dialog) {
    	this.dialog = dialog;
 	}


	@Override
	public void onDismiss() {
		// remove dimming overlay
		dialog.host.findViewById(R.id.rootView).setForeground(null);
		// save start and end dates
		// pickers months are 0-based
		AppPrefs.putDate("RT-LeaderBoardCustomStartDate", //
				ApiUtils.dateFrom(dialog.startPicker.getDayOfMonth(), dialog.startPicker.getMonth() + 1, dialog.startPicker.getYear()));
		AppPrefs.putDate("RT-LeaderboardCustomEndDate", //
				ApiUtils.dateFrom(dialog.endPicker.getDayOfMonth(), dialog.endPicker.getMonth() + 1, dialog.endPicker.getYear()));
		dialog.updateSpanDisplay(0, 0);
		// The refresh runs after both dates are saved, so it sees the newly chosen range.
		LeaderboardService.getInstance().refresh();
	}
}
