/*
 * Builds the popup from its data map in the constructor and shows it at once, centred on the
 * owner's view. While it is up, a receiver for the foreground action is registered. onDismiss
 * unregisters it and clears the owner's popup field, which HomeViewController checks before
 * showing another popup. Both buttons use PopupClickListener with this popup: the more button
 * carries "more" and the close button null.
 */
package com.welriria.apis;

import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welriria.SNT.R;
import com.welriria.cells.MultiActionReceiver;

import app.account.AppContext;
import data.ByteData;
import data.DataMap;

/**
 * The server's popup message over the home screen: its image, title and text, a button to its
 * page when it has a "url", and a close button. Coming back to the foreground closes it
 * (MultiActionReceiver kind 4).
 */
public final class HomePopup implements PopupWindow.OnDismissListener {
    public final HomeViewController owner;
    public final DataMap data;
    public final PopupWindow window;
    private final MultiActionReceiver receiver = new MultiActionReceiver(this, 4);

    public HomePopup(HomeViewController owner, DataMap data) {
        this.owner = owner;
        this.data = data;
        View view = owner.getLayoutInflater().inflate(R.layout.popup_home, null);
        ImageView image = view.findViewById(R.id.image);
        ByteData imageData = (ByteData) data.get("imageData");
        // imageData holds raw bytes that are decoded at full size; without them the image view
        // leaves the layout.
        if (imageData != null) image.setImageBitmap(BitmapFactory.decodeByteArray(imageData.bytes, 0, imageData.bytes.length));
        else image.setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.title)).setText(data.getString("title"));
        ((TextView) view.findViewById(R.id.message)).setText(data.getString("message"));
        View more = view.findViewById(R.id.moreButton);
        // With no url the more button is hidden, though it still gets its listener.
        more.setVisibility(data.getString("url") != null ? View.VISIBLE : View.GONE);
        more.setOnClickListener(new PopupClickListener(this, "more", 1));
        view.findViewById(R.id.closeButton).setOnClickListener(new PopupClickListener(this, null, 1));
        // The last argument makes the window focusable, so it takes key events such as back ahead
        // of the screen under it.
        window = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setBackgroundDrawable(AppContext.dialogBackground);
        // Set before showing, so every dismiss, including one from close(), passes through
        // onDismiss.
        window.setOnDismissListener(this);
        AppContext.broadcastManager.registerReceiver(receiver, new IntentFilter(".appToForeground"));
        window.showAtLocation(owner.requireView(), Gravity.CENTER, 0, 0);
    }

    public void close() { window.dismiss(); }

    @Override
    public void onDismiss() {
        AppContext.broadcastManager.unregisterReceiver(receiver);
        // The field is cleared only while the owner still points at this popup, so a newer popup
        // set in the meantime is kept.
        if (owner.popup == this) owner.popup = null;
    }
}
