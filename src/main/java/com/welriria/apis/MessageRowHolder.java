package com.welriria.apis;

/**
 * A row that only shows a message and cannot be tapped. kind 2 is the tickets list's row for no
 * saved tickets.
 */
public final class MessageRowHolder extends SimpleRowViewHolder {
    public final int kind;

    public MessageRowHolder(GroupedListController owner, int kind) {
        super(owner);
        this.kind = kind;
    }

    @Override public final void bindRow(IndexPath path) {
        label.setText("No saved tickets. Create one from the ticket code on your pass.");
        accessoryIcon.setImageDrawable(null);
        setItemEnabled(false);
    }
}
