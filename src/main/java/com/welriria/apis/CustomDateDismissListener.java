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

   	public final LeaderboardFragment dialog;


	public CustomDateDismissListener(LeaderboardFragment dialog) {
    	this.dialog = dialog;
 	}


	@Override
	public void onDismiss() {
		final LeaderboardFragment dlg = dialog;
		// remove dimming overlay
		dlg.host.findViewById(R.id.rootView).setForeground(null);
		// save start and end dates
		// pickers months are 0-based
		AppPrefs.putString("RT-LeaderBoardCustomStartDate", //
				ApiUtils.formatDate(dlg.startPicker.getDayOfMonth(), dlg.startPicker.getMonth() + 1, dlg.startPicker.getYear()));
		AppPrefs.putString("RT-LeaderboardCustomEndDate", //
				ApiUtils.formatDate(dlg.endPicker.getDayOfMonth(), dlg.endPicker.getMonth() + 1, dlg.endPicker.getYear()));
		// Both dates are stored before the span display updates and the leaderboard refreshes.
		dlg.updateSpanDisplay(0, 0);
		LeaderboardService.getInstance().refresh();
	}
}
