/*
 * Shows a themed list dialog of a lift's details, titled with its formatted name, through the host
 * activity under the tag "LiftDetailAlert", and logs a report event naming the lift.
 */
package com.welriria.apis;

import app.account.ApiUtils;
import app.account.AppContext;
import data.DataMap;
import com.welriria.SNT.R;
import androidx.appcompat.app.AlertDialog;

import ui.HostActivity;

public final class LiftDetailDialog extends AlertDialog {

	public LiftDetailDialog(HostActivity hostActivity, DataMap dataMap)
	{
		super(hostActivity, 0);
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(hostActivity, R.style.DialogTheme);
		alertBuilder.setTitle(ApiUtils.formatTitle(dataMap.getString("name")));
		alertBuilder.setAdapter(new DetailListAdapter(hostActivity, dataMap), new DialogButtonListener(5));
		AlertDialog alertDialogCreate = alertBuilder.create();

		// A transparent selector keeps tapped list rows from being highlighted.
		alertDialogCreate.getListView().setSelector(R.drawable.transparent);
		hostActivity.showDialog(alertDialogCreate, "LiftDetailAlert", true, false);
		AppContext.logEvent("Report", "Lift: " + dataMap.getString("name"));
	}
}
