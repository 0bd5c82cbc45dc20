package com.welriria.apis;

import android.content.DialogInterface;

/**
 * A button or item that only closes its alert; kind names the alert (1 new group, 2 sharing
 * notifications, 3 new group member, 5 lift detail).
 */
public final class DismissClickListener implements DialogInterface.OnClickListener {
    public final int kind;

    public DismissClickListener(int kind) { this.kind = kind; }

    @Override
    public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
}
