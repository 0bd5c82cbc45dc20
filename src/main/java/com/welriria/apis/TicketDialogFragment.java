/*
 * Shows one ticket full screen with its QR code, type, description, owner and serial. onCreate
 * looks the ticket up in TicketStore by the "ticketID" argument. onCreateDialog then marks the
 * activity window secure, raises brightness and builds the dialog, and onDestroy undoes both
 * window changes on the same activity. The secure flag and brightness are set on the host
 * activity's window, not the dialog's, so they stay in force until onDestroy runs.
 */
package com.welriria.apis;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.welriria.SNT.R;

import java.util.EnumMap;

import ui.HostActivity;
import tickets.Ticket;
import app.account.AppContext;
import app.account.TicketStore;

public class TicketDialogFragment extends DialogFragment {

    public Ticket ticket;
    public HostActivity activity;

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because "ticketID" is used as the key into TicketStore's tickets, it must match how
        // that collection is keyed.
        int ix = getArguments().getInt("ticketID");
        TicketStore store = TicketStore.getInstance();
        ticket = (Ticket) store.tickets.get(ix);
        // Kept so onDestroy can restore the same window.
        activity = (HostActivity) getActivity();
    }

    @Override public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // block screenshots and show the code at full brightness
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        android.view.WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // 1.0 is full brightness.
        lp.screenBrightness = 1.0F;
        activity.getWindow().setAttributes(lp);
        LayoutInflater inflater = activity.getLayoutInflater();
        Bitmap bitmap = null;
        View ul = inflater.inflate(R.layout.ticketview, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogUpDownTheme);
        builder.setView(ul).setPositiveButton("Done", new DialogButtonListener(9));
        AlertDialog alert = builder.create();
        ImageView logoImageView = (ImageView) ul.findViewById(R.id.logo);
        ImageView imageView = (ImageView) ul.findViewById(R.id.codeImage);
        TextView messageView = (TextView) ul.findViewById(R.id.message);
        TextView ticketTypeView = (TextView) ul.findViewById(R.id.ticketType);
        TextView ticketDescriptionView = (TextView) ul.findViewById(R.id.ticketDescription);
        TextView ticketOwnerView = (TextView) ul.findViewById(R.id.ticketOwner);
        TextView ticketSerialView = (TextView) ul.findViewById(R.id.ticketSerial);
        messageView.setText("Go to gondola and present this code to attendant");
        ticketTypeView.setText(ticket.type());
        ticketDescriptionView.setText(ticket.description());
        logoImageView.setImageResource(R.mipmap.ic_launcher);
        try {
            // This is 280 dp in pixels, so at density 3.0 the code is 840 × 840.
            int size = (int) (AppContext.density * 280.0);
            EnumMap<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            // Uses a one-module quiet zone around the code instead of the library default.
            hints.put(EncodeHintType.MARGIN, Integer.valueOf(1));
            BitMatrix matrix = new QRCodeWriter().encode(ticket.serial, BarcodeFormat.QR_CODE, size, size, hints);
            // RGB_565 is enough since only black and white are drawn, and it uses half the memory
            // of ARGB_8888.
            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
            for (int x = 0; x < size; x++) {
                for (int y = 0; y < size; y++) {
                    // Set matrix bits become black pixels and the rest white.
                    bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
        } catch (Exception e) {
            // an encoding failure is ignored
        }
        // If encoding failed, bitmap is still null and the image view shows nothing.
        imageView.setImageBitmap(bitmap);
        ticketOwnerView.setText(this.ticket.owner);
        String serial = this.ticket.serial;
        ticketSerialView.setText(serial);
        return alert;
    }

    @Override public final void onDestroy() {
        // A value of 0 under the FLAG_SECURE mask clears just that flag.
        activity.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_SECURE);
        android.view.WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // -1 means no override, so the window returns to the user's brightness setting.
        lp.screenBrightness = -1.0F;
        activity.getWindow().setAttributes(lp);
        super.onDestroy();
    }

    @Override public final void onStart() {
        super.onStart();
        // This is logged on every start, so returning to the dialog logs it again.
        AppContext.logEvent("Action", "Tickets: display code");
        // Stretches the dialog over the full window on a dark gray background.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));
    }
}
