package com.welriria.apis;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * Choices of the profile dialog's picture alert (kind 4): 0 picks another image, 1 removes it.
 */
public final class AvatarAlertListener implements DialogInterface.OnClickListener {
    public final ActionClickListener owner;
    public final int kind;

    public AvatarAlertListener(ActionClickListener owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ProfileDialogFragment fragment = owner.owner;
        if (which == 0) {
            Intent choose = new Intent();
            choose.setType("image/*");
            choose.setAction("android.intent.action.PICK");
            // The result arrives with request code 1, as from the picture's first choice.
            fragment.startActivityForResult(choose, 1);
        } else {
            fragment.avatarBitmap = null;
            fragment.avatarImage.setImageBitmap(null);
            fragment.avatarChanged = true;
        }
    }
}
