package com.welriria.apis;

import app.account.ApiUtils;
import app.account.AppContext;
import data.DataMap;
import com.welriria.SNT.R;
import dialog.AlertBuilder;
import dialog.AlertDialog;
import dialog.AlertParams;
import ui.HostActivity;

/**
 * Builds and shows a lift's detail alert as soon as it is constructed. The dialog shown is the one
 * from the builder, not this instance.
 */
public final class LiftDetailDialog extends AlertDialog {

	public LiftDetailDialog(HostActivity hostActivity, DataMap dataMap)
	{
		super(hostActivity, 0);
		AlertClickHandler clickHandler = new AlertClickHandler(hostActivity, dataMap);
		AlertBuilder alertBuilder = new AlertBuilder(hostActivity, R.style.DialogTheme);
		AlertBuilder titledBuilder = alertBuilder.setTitle(ApiUtils.formatTitle(dataMap.getString("name")));
		DismissClickListener dismissListener = new DismissClickListener(5);
		AlertParams alertParams = titledBuilder.params;
		alertParams.itemHandler = clickHandler;
		alertParams.clickListener = dismissListener;
		AlertDialog alertDialogCreate = alertBuilder.create();

		// The transparent selector means tapped list items show no highlight.
		alertDialogCreate.alert.listView.setSelector(R.drawable.transparent);
		hostActivity.showDialog(alertDialogCreate, "LiftDetailAlert", true, false);
		AppContext.logEvent("Report", "Lift: " + dataMap.getString("name"));
	}
}
