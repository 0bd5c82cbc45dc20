/*
 * Binds one list row for either of two screens: contact rows for ContactViewController and
 * notification rows for PushViewController. The constructor that is called sets viewType and
 * inflates that screen's layout. buttonsOrText holds six ImageButtons for contacts or the message
 * TextView for notifications, so bindRow must cast it the way the constructor filled it. The
 * holder is the click listener for the accessory view and, for contact rows, for each of the six
 * buttons.
 */
package com.welriria.apis;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welriria.SNT.R;

import app.account.ApiUtils;
import app.account.AppContext;
import app.account.ContactsSync;
import data.DataMap;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;

public final class MessageCellHolder extends BaseCellViewHolder {
    /**
     * 0 for contact rows and 1 for notification rows, fixed by the constructor.
     */
    public final int viewType;
    public final TextView titleView;
    public final TextView timeView;
    /**
     * An ImageButton[6] when viewType is 0, and the message TextView when it is 1.
     */
    public final Object buttonsOrText;
    public final View accessoryView;

    public final GroupedListController owner;

    @Override
    public final void bindRow(IndexPath path) {
        switch(viewType) {
            case 0: {
                ContactViewController cOwner = (ContactViewController)owner;
                DataMap dict = ContactViewController.contactAt(cOwner, path);
                ImageButton[] buttons = (ImageButton[])this.buttonsOrText;
                String name = dict.stringForKey("name");
                HashMap fields = dict.map;
                this.titleView.setText(ApiUtils.formatName(name));
                String dateText = ContactsSync.getInstance().hoursText(dict, new Date());
                this.timeView.setText(dateText);
                // Icons follow the order of ContactsSync.keys, one per key the contact has,
                // filling at most six buttons, and each shown button is tagged with its key. For
                // example, a contact with two of the keys shows buttons 0 and 1 and hides buttons
                // 2 to 5.
                int buttonPosition = 0;
                String[] keys = ContactsSync.keys;
                int idx = keys.length;
                for(int i = 0; i < idx; ++i) {
                    if(buttonPosition >= 6) break;
                    String key = keys[i];
                    if(fields.containsKey(key)) {
                        int imageID = ContactsSync.iconIds[i];
                        Drawable icon = AppContext.resources.getDrawable(imageID);
                        buttons[buttonPosition].setImageDrawable(icon);
                        buttons[buttonPosition].setTag(key);
                        buttons[buttonPosition].setVisibility(View.VISIBLE);
                        ++buttonPosition;
                    }
                }
                for(; buttonPosition < 6; ++buttonPosition) {
                    buttons[buttonPosition].setVisibility(View.GONE);
                }
                // The accessory view is shown only when the contact has more than one of the
                // owner's contact keys.
                int setCnt = 0;
                for(String contact : ContactViewController.contactKeys(cOwner)) {
                    if(fields.containsKey(contact))
                        ++setCnt;
                }
                this.accessoryView.setVisibility(setCnt > 1 ? View.VISIBLE : View.GONE);
                return;
            }
            // Any viewType other than 0 is bound as a notification.
            default:
            case 1: {
                PushViewController pOwner = (PushViewController)owner;
                DataMap dict = pOwner.dictionaryForSectionRow(path);
                String title = dict.stringForKey("title");
                this.titleView.setText(title);
                // An empty or missing title hides the title view.
                this.titleView.setVisibility(title == null || title.length() == 0 ? View.GONE : View.VISIBLE);
                ((TextView)this.buttonsOrText).setText(dict.stringForKey("body"));
                String url = dict.stringForKey("url");
                // The accessory button appears only when the notification has a url.
                this.accessoryView.setVisibility(url != null ? View.VISIBLE : View.GONE);
                DateFormat timeFormatter = PushViewController.getTimeFormatter();
                this.timeView.setText(timeFormatter.format(dict.dateForKey("date")));
                return;
            }
        }
    }

    public MessageCellHolder(ContactViewController controller) {
        // Inflated against the recycler view without attaching, as RecyclerView requires for
        // holder views.
        super(controller, controller.vInflater.inflate(R.layout.listrow_contact_simple, controller.recyclerView, false));
        viewType = 0;
        owner = controller;
        buttonsOrText = new ImageButton[6];
        titleView = itemView.findViewById(R.id.title);
        timeView = itemView.findViewById(R.id.hours);
        accessoryView = itemView.findViewById(R.id.cellImageAccessory);
        accessoryView.setOnClickListener(this);
        ((ImageButton[])buttonsOrText)[0] = itemView.findViewById(R.id.b0);
        ((ImageButton[])buttonsOrText)[1] = itemView.findViewById(R.id.b1);
        ((ImageButton[])buttonsOrText)[2] = itemView.findViewById(R.id.b2);
        ((ImageButton[])buttonsOrText)[3] = itemView.findViewById(R.id.b3);
        ((ImageButton[])buttonsOrText)[4] = itemView.findViewById(R.id.b4);
        ((ImageButton[])buttonsOrText)[5] = itemView.findViewById(R.id.b5);
        // Clicks on each of the six buttons, like those on the accessory, go to this holder.
        for(int i = 0; i < 6; ++i) {
            ((ImageButton[])this.buttonsOrText)[i].setOnClickListener(this);
        }
        // The opaque row background is used only when the controller asks for it.
        if(controller.prefersOpaqueCells)
            itemView.setBackgroundResource(R.drawable.background_listitem_opaque);
        super.setItemEnabled(false);
    }

    public MessageCellHolder(PushViewController controller) {
        super(controller, controller.vInflater.inflate(R.layout.listrow_notification, controller.recyclerView, false));
        viewType = 1;
        owner = controller;
        titleView = itemView.findViewById(R.id.title);
        timeView = itemView.findViewById(R.id.time);
        buttonsOrText = itemView.findViewById(R.id.message);
        accessoryView = itemView.findViewById(R.id.button);
        accessoryView.setOnClickListener(this);
        super.setItemEnabled(false);
    }
}
