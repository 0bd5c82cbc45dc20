/*
 * Handles the ticket code dialog's buttons: kind 0 only dismisses it, and any other kind reads the
 * typed code, dismisses the dialog and hands the code to TicketStore.
 */
package com.welriria.apis;

import android.content.DialogInterface;

import app.account.TicketStore;

public final class TicketCodeClickListener implements DialogInterface.OnClickListener {

    public final TicketCodeDialogFragment dialog;
    public final int kind;

    public TicketCodeClickListener(TicketCodeDialogFragment dialog, int kind) {this.kind = kind; this.dialog = dialog;}

    @Override public final void onClick(DialogInterface dialogInterface, int button) {
        switch (kind) {
        case 0:
            dialog.dismiss();
            break;
        default:
            // The code is lowercased with the default locale, so "AB12" and "ab12" are added
            // alike, and the text is read before the dialog is dismissed.
            String code = dialog.ticketField.getText().toString().toLowerCase();
            dialog.dismiss();
            TicketStore.getInstance().addTicketCode(code);
            break;
        }
    }
}
