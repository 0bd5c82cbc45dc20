package com.welriria.apis;

import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * Button listeners of several screens in one class; the kind picks the button. Kind 1 is the
 * access gate's send button (the target is its DialogShowListener); kind 4 closes an image
 * viewer.
 */
public final class ButtonClickListener implements View.OnClickListener {
    public final Object target;
    public final int kind;

    public ButtonClickListener(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 1:
                // The gate stays open until checkAccess accepts the input.
                AccessDialogFragment.checkAccess((AccessDialogFragment) ((DialogShowListener) target).target);
                break;
            case 4:
                ((Fragment) target).getParentFragmentManager().popBackStack();
                break;
        }
    }
}
