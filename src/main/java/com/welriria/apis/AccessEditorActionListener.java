package com.welriria.apis;

import android.view.KeyEvent;
import android.widget.TextView;

/**
 * The keyboard's action key in the access gate's field sends the input, as the send button does.
 */
public final class AccessEditorActionListener implements TextView.OnEditorActionListener {
    public final AccessDialogFragment dialog;

    public AccessEditorActionListener(AccessDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        AccessDialogFragment.checkAccess(dialog);
        return true;
    }
}
