/*
 * Enables or disables a button after each text edit, by a rule picked by mode. The (Button,
 * TextView) constructor sets mode 3, which needs non-empty text; the other constructor takes the
 * mode from its index argument. Modes 0 and 1 reach their field or pattern through the target of a
 * DialogShowListener, while mode 2 compares two inputs of a FormValidationOnShowListener. Only
 * afterTextChanged does work; the other two callbacks return at once in every mode.
 */
package com.welriria.apis;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.TransformationMethod;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.account.ApiUtils;
import app.account.FormValidationOnShowListener;

public final class ButtonEnableWatcher implements TextWatcher {

	public final Button button;
	/**
	 * Holds the TextView in mode 3 and the dialog listener otherwise; each branch casts it to the
	 * type its mode expects, and any index other than 0 to 2 takes the TextView branch.
	 */
	public final Object target;
	public final int mode;

	public ButtonEnableWatcher(Button button, TextView editText) {
		mode = 3;
		this.button = button;
		target = editText;
	}

	public ButtonEnableWatcher(DialogInterface.OnShowListener dialogListener, Button button, int index) {

		mode = index;
		target = dialogListener;
		this.button = button;
	}

	@Override
	public void afterTextChanged(Editable s) {

		boolean enabled;

		switch (mode) {
			case 0: {

				CharSequence chars;
				String text;

				DialogShowListener owner =
					(DialogShowListener) target;
				chars = ((LeaderGroupController) owner.target)
					.groupNameField
					.getText();
				text = chars.toString();

				// Quotes are stripped and the cursor is put back at the end, so typing ab"cdef
				// leaves abcdef, six characters, which enables the button. If this watcher is
				// attached to that field, setText runs it again, and that pass finds no quote, so
				// it stops.
				if (text.contains("\"")) {
					text = text.replace("\"", "");

					((LeaderGroupController) owner.target)
						.groupNameField
						.setText(text);

					EditText field = ((LeaderGroupController) owner.target)
						.groupNameField;
					field.setSelection(
						field
							.getText()
							.length());
				}

				enabled = (((LeaderGroupController) owner.target)
					.groupNameField
					.getText()
					.length() >= 6);

				ApiUtils.setButtonEnabled(button, enabled);
				break;
			}
			case 1: {

				String s1 = s.toString();
				// Checks the edited text s itself, not a field: it must match codePattern and be
				// exactly 11 characters long, so a matching 10-character code still leaves the
				// button disabled.
				enabled = (((TicketCodeDialogFragment)
					((DialogShowListener) target).target).codePattern.matcher(s1)
					.matches()
					&& s1.length() == 11);

				ApiUtils.setButtonEnabled(button, enabled);
				break;
			}
			case 2: {

				FormValidationOnShowListener owner =
					(FormValidationOnShowListener) target;

				enabled = (owner.firstInput.getText().length() >= 6
					&& owner.firstInput
					.getText().toString()
					.equals(owner.secondInput
						.getText()
						.toString()));

				ApiUtils.setButtonEnabled(button, enabled);

				// Copies the first input's transformation method to the second, so both inputs
				// show their text the same way.
				TransformationMethod transformationMethod =
					owner.firstInput.getTransformationMethod();
				owner.secondInput.setTransformationMethod(transformationMethod);
				break;
			}
			default: {

				TextView owner = (TextView) target;
				ApiUtils.setButtonEnabled(button, owner.getText().length() > 0);
				break;
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		switch (mode) {
			case 0: {
				return;
			}
			case 1:
			case 2: {
				return;
			}
			default:
				return;
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

		switch (mode) {
			case 0: {
				return;
			}
			case 1:
			case 2: {
				return;
			}
			default:
				return;
		}
	}
}
