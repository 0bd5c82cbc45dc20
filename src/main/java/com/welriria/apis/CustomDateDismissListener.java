package com.welriria.apis;

import android.widget.PopupWindow;

import app.account.ApiUtils;
import app.account.AppPrefs;
import app.account.LeaderboardService;

import com.welriria.SNT.R;

/**
 * When the custom date popup closes, saves both picker dates and refreshes the leaderboard.
 */
public final class CustomDateDismissListener
		implements PopupWindow.OnDismissListener {

   	public final DateRangeDialog dialog;


	public CustomDateDismissListener(DateRangeDialog dialog) {
    	this.dialog = dialog;
 	}


	@Override
	public void onDismiss() {
		final DateRangeDialog dlg = dialog;
		// remove dimming overlay
		dlg.host.findViewById(R.id.rootView).setForeground(null);
		// save start and end dates
		// pickers months are 0-based
		AppPrefs.putDate("RT-LeaderBoardCustomStartDate", //
				ApiUtils.dateFrom(dlg.startPicker.getDayOfMonth(), dlg.startPicker.getMonth() + 1, dlg.startPicker.getYear()));
		AppPrefs.putDate("RT-LeaderboardCustomEndDate", //
				ApiUtils.dateFrom(dlg.endPicker.getDayOfMonth(), dlg.endPicker.getMonth() + 1, dlg.endPicker.getYear()));
		// Both dates are stored before the span display updates and the leaderboard refreshes.
		dlg.updateSpanDisplay(0, 0);
		LeaderboardService.getInstance().refresh();
	}
}
