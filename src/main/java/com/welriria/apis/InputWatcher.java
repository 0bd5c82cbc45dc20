/*
 * Reacts to text edits in several dialogs and rows, choosing its behaviour from mode and casting
 * target to the type that mode expects; the other two TextWatcher callbacks do nothing.
 */
package com.welriria.apis;

import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.TransformationMethod;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.account.ApiUtils;

public final class InputWatcher implements TextWatcher {
	public final int mode;
	public final Object target;
	
	public InputWatcher(Object target,int mode) {
		this.mode = mode;
		this.target = target;
	}
	
	@Override
	public final void afterTextChanged(Editable s) {
		switch (mode) {
			// Any mode other than 0, 1 or 2 treats target as a DialogShowListener around a profile
			// dialog: double quotes are stripped from the name, the cursor moves to the end, the
			// save button state is recomputed, and the repeat field copies the password field's
			// transformation so both are masked or shown alike.
			default:
				DialogShowListener listener = (DialogShowListener)target;
				String text = ((ProfileDialogFragment)listener.target).nameField.getText().toString();

				if (text.contains("\"")) {
					((ProfileDialogFragment)listener.target).nameField.setText(text.replace("\"", ""));
					EditText nameField = ((ProfileDialogFragment)listener.target).nameField;
					nameField.setSelection(nameField.getText().length());
				}
				ProfileDialogFragment profile = (ProfileDialogFragment)listener.target;
				ProfileDialogFragment.updateButtonEnabled(profile, profile.saveButton);

				TransformationMethod transformationMethod =
						((ProfileDialogFragment)listener.target).passwordField.getTransformationMethod();
				((ProfileDialogFragment)listener.target).passwordRepeatField.setTransformationMethod(transformationMethod);

				break;
			// Mode 0 enables the button only when the whole text matches Android's email pattern.
			case 0: ApiUtils.setButtonEnabled((Button)target,
					Patterns.EMAIL_ADDRESS.matcher(s.toString()).matches() ); break;
			// Modes 1 and 2 show the row's detail view only while the text is non-empty.
			case 1: ((RowHolder)target).detailText.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE); break;
			case 2: ((View)((TextRowHolder)target).detailView).setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
		}
	}
	
	@Override
	public final void beforeTextChanged(CharSequence s,int start,int count,int after) {
	}
	
	@Override
	public final void onTextChanged(CharSequence s,int start,int before,int count) {
	}
}
