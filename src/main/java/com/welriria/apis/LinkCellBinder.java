package com.welriria.apis;

import data.DataMap;

/**
 * A row of text that cannot be tapped, bound by kind: 1 an event's date on the event's page.
 */
public final class LinkCellBinder extends SimpleRowViewHolder {
    public final int kind;

    public LinkCellBinder(GroupedListController owner, int kind) {
        super(owner);
        this.kind = kind;
    }

    @Override public final void bindRow(IndexPath path) {
        DataMap event = ((EventDetailController) owner).pageSet;
        label.setText(event.getString("eventDisplayDate"));
        accessoryIcon.setImageDrawable(null);
        setItemEnabled(false);
    }
}
