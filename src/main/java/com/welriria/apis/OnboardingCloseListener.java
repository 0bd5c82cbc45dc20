/*
 * Click handler for the onboarding dialog's close controls. Mode 0 marks the dialog finished
 * before dismissing it, and every other mode only dismisses it.
 */
package com.welriria.apis;

import android.view.View;

public final class OnboardingCloseListener implements
		View.OnClickListener {

    public final OnboardingDialogFragment dialog;

	public final int mode;


	public OnboardingCloseListener(OnboardingDialogFragment dialog, int mode) {
		this.mode = mode;
        this.dialog = dialog;
    }


	@Override
	public void onClick(View v) {
		switch (mode) {
			case 0 :
				dialog.finished = true;
				// falls through
			default :
				dialog.dismiss();
				break;
		}
	}
}
