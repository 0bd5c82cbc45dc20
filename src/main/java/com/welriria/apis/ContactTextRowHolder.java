/*
 * Takes its contact from the adapter's data by section and fills the base row's views. Kind 1 only
 * renders the detail HTML; any other kind writes the open-now text from ContactsSync into the
 * content view and a weekly listing into the detail view, hides the extra image and the accessory,
 * and disables taps.
 */
package com.welriria.apis;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;

import com.welriria.SNT.R;

import app.account.ContactsSync;
import data.DataList;
import data.DataMap;

/**
 * A contact detail's text, bound by kind (the TextRowHolder style it takes): 0 the opening hours,
 * whether open now and then each day's; 1 the contact's "z_detail" as HTML.
 */
public final class ContactTextRowHolder extends TextRowHolder {
    public final int kind;

    public ContactTextRowHolder(SectionedListAdapter owner, int kind) {
        super(owner, kind);
        this.kind = kind;
    }

    @Override public final void bindRow(IndexPath path) {
        // One contact per section; the row index is not used.
        DataMap contact = (DataMap) ((SectionedListAdapter) adapter).data.get(path.section);
        if (kind == 1) {
            setHtml(contact.getString("z_detail"), null);
            return;
        }
        ((TextView) contentView).setText(ContactsSync.shared().hoursText(contact, new Date()));
        DataList hours = contact.getList("hoursOfOperation");
        // getShortWeekdays is 1-based with Sunday at 1, so entry i of hoursOfOperation is shown as
        // day i+1: the first entry is Sunday, and entries past the seventh are ignored.
        String[] days = DateFormatSymbols.getInstance(Locale.US).getShortWeekdays();
        DateTimeFormatter format = DateTimeFormatter.ofPattern("h:mm a", Locale.US);
        StringBuilder week = new StringBuilder();
        for (int i = 0; hours != null && i < hours.size() && i < 7; i++) {
            // Example: "08:00-17:00" becomes "Sun  8:00 AM – 5:00 PM"; an entry that does not
            // split into exactly two parts on "-", such as "closed", shows Closed.
            String[] range = hours.get(i).toString().split("-");
            week.append(i > 0 ? "\n" : "").append(days[i + 1]).append("  ").append(range.length != 2 ? "Closed"
                    : LocalTime.parse(range[0].trim()).format(format) + " – " + LocalTime.parse(range[1].trim()).format(format));
        }
        ((TextView) detailView).setText(week);
        ((ImageView) extraView).setVisibility(View.GONE);
        itemView.findViewById(R.id.cellImageAccessory).setVisibility(View.GONE);
        setItemEnabled(false);
    }
}
