/*
 * Hides the soft keyboard when the user touches a dialog fragment's view. Mode 0 expects an
 * AccessDialogFragment target, and any other mode expects a ProfileDialogFragment.
 */
package com.welriria.apis;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.DialogFragment;

public final class KeyboardDismissTouchListener implements View.OnTouchListener {
	
	public final DialogFragment target;
	public final int mode;
	
	public KeyboardDismissTouchListener(DialogFragment target, int mode) {
		this.mode = mode; 
		this.target = target;
	}

	public final boolean onTouch(View v, MotionEvent e) {
		
		switch(mode) {
		case 0:
			final AccessDialogFragment frag0 = (AccessDialogFragment)target;
			if (frag0.activity.getCurrentFocus() != null) {
				InputMethodManager imm = (InputMethodManager) frag0.activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
				// Uses the input field's application window token, so the keyboard closes
				// whichever view holds focus.
				imm.hideSoftInputFromWindow(frag0.input.getApplicationWindowToken(), 0);
			}
			break;
			
		default:
			ProfileDialogFragment frag1 = (ProfileDialogFragment)target;
			View focusedView = frag1.host.getCurrentFocus();
			if (focusedView != null) {
				InputMethodManager imm = (InputMethodManager) frag1.host.getSystemService(Activity.INPUT_METHOD_SERVICE);
				// HIDE_NOT_ALWAYS leaves open a keyboard that the user opened explicitly.
				imm.hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		
	    // Returning true consumes the touch, so the touched view does no further handling of it.
	    return true;
	}
}
