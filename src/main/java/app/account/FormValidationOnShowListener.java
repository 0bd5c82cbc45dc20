package app.account;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.welriria.apis.ButtonEnableWatcher;

/**
 * Once a dialog with a password and its repetition shows, its positive button is enabled only
 * while both fields hold the same password of at least 6 characters.
 */
public final class FormValidationOnShowListener implements DialogInterface.OnShowListener {
    public final EditText firstInput, secondInput;

    public FormValidationOnShowListener(EditText firstInput, EditText secondInput) {
        this.firstInput = firstInput;
        this.secondInput = secondInput;
    }

    @Override public void onShow(DialogInterface dialog) {
        Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
        ApiUtils.setButtonEnabled(button, false);
        ButtonEnableWatcher watcher = new ButtonEnableWatcher(this, button, 2);
        firstInput.addTextChangedListener(watcher);
        secondInput.addTextChangedListener(watcher);
    }
}
