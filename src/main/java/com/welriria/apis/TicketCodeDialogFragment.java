/*
 * Builds a non-cancelable alert holding a ticket code field, titled from the "pageTitle" argument.
 * Its Create and Cancel buttons both use TicketCodeClickListener with this fragment. onCreate must
 * run first, because it caches the host activity and compiles codePattern, which matches only
 * ASCII letters and digits, the empty string included.
 */
package com.welriria.apis;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.welriria.SNT.R;
import app.account.AppContext;
import ui.HostActivity;

import java.util.regex.Pattern;

public class TicketCodeDialogFragment extends DialogFragment
{
    public EditText ticketField;
    public Pattern codePattern;
    public HostActivity host;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        codePattern = Pattern.compile("^[a-zA-Z0-9]*$");
        host = (HostActivity) getActivity();
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Arguments must be set, or reading the title throws.
        Bundle args = getArguments();
        final String title = args.getString("pageTitle");
        final AlertDialog.Builder builder = new AlertDialog.Builder(host, R.style.DialogTheme);

        View view = host.getLayoutInflater().inflate(R.layout.dialog_enterticket, null);
        ticketField = view.findViewById(R.id.ticketCode);
        builder.setView(view)
            .setTitle(title)
            .setPositiveButton("Create", new TicketCodeClickListener(this, 1))
            .setNegativeButton("Cancel", new TicketCodeClickListener(this, 0));

        Dialog dialog = builder.create();
        dialog.setOnShowListener(new DialogShowListener(this, 4));

        // The back key and taps outside do not dismiss the dialog; only its buttons close it.
        setCancelable(false);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setBackgroundDrawable(AppContext.dialogBackground);

        return dialog;
    }
}
