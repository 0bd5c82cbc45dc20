/*
 * Wires an AlertDialog's buttons once the dialog is shown, because getButton only returns the
 * buttons after show. The mode picks both the target fragment type and the wiring. It can install
 * a custom positive-button handler, keep the positive button disabled until a text watcher on the
 * fragment's field enables it, or do the profile dialog's full setup. The target must be the type
 * the mode expects, or the cast throws ClassCastException.
 */
package com.welriria.apis;

import android.content.DialogInterface;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.account.ApiUtils;

public final class DialogShowListener implements DialogInterface.OnShowListener {
	
	public final int mode;
	public final Fragment target;
	
	public DialogShowListener(Fragment target, int mode) {
		this.mode = mode;
		this.target = target;	
	}
	
	public final void onShow(DialogInterface dialog) {
		Button b;
		
		switch(mode) {
		case 0:
			b = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE);
			// A listener set straight on the button replaces AlertDialog's own handler, so a
			// positive tap no longer dismisses the dialog by itself.
			b.setOnClickListener(new ButtonClickListener(this, 1));
			break;
			
		case 1:
			b = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE);
			ApiUtils.setButtonEnabled(b, false);
			((LeaderGroupController)target).groupNameField.addTextChangedListener(new ButtonEnableWatcher(this, b, 0));
			break;
			
		case 2:
			b = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE); 
			// Starts from the email field's current text, so a prefilled address leaves the button
			// enabled at once.
			ApiUtils.setButtonEnabled(b, ((GroupMembersFragment)target).emailField.getText().length() > 0);
			((GroupMembersFragment)target).emailField.addTextChangedListener(new InputWatcher(b, 0));
			break;
			
		case 3:
			ProfileDialogFragment dfrag = ((ProfileDialogFragment)target);
			
			AlertDialog adlg = ((AlertDialog)dialog);
			// Both buttons are stored on the fragment so that onSignInResult can turn them back on
			// after a failed attempt.
			dfrag.saveButton = adlg.getButton(AlertDialog.BUTTON_POSITIVE);
			dfrag.cancelButton = adlg.getButton(AlertDialog.BUTTON_NEGATIVE);
			
			ProfileDialogFragment.updateButtonEnabled(dfrag, dfrag.saveButton);
			// One shared watcher serves all four fields, so an edit in any of them reruns the
			// enable check.
			dfrag.fieldWatcher = new InputWatcher(this, 3);
			dfrag.emailField.addTextChangedListener(dfrag.fieldWatcher);
			dfrag.passwordField.addTextChangedListener(dfrag.fieldWatcher);
			dfrag.passwordRepeatField.addTextChangedListener(dfrag.fieldWatcher);
			dfrag.nameField.addTextChangedListener(dfrag.fieldWatcher);
			dfrag.saveButton.setOnClickListener(new ProfileSubmitListener(this));
			break;
			
		// Any unlisted mode expects a TicketCodeDialogFragment target.
		default:
			b = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE);
			ApiUtils.setButtonEnabled(b, false);
			((TicketCodeDialogFragment)target).ticketField.addTextChangedListener(new ButtonEnableWatcher(this, b, 1));
		}
	}
}
