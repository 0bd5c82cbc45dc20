/*
 * Abstract list row inflated from listrow_default_simple, exposing its label, main image and
 * accessory image for subclasses to fill, and keeping the owning controller for them.
 */
package com.welriria.apis;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welriria.SNT.R;

public abstract class SimpleRowViewHolder extends BaseCellViewHolder {
    public final TextView label;
    public final ImageView icon;
    public final ImageView accessoryIcon;
    public final GroupedListController owner;

    public SimpleRowViewHolder(GroupedListController owner) {
        // The row is inflated against the recycler view for its layout params but not attached
        // (false), since RecyclerView adds item views itself.
        super(owner, owner.vInflater.inflate(R.layout.listrow_default_simple, owner.recyclerView, false));
        this.owner = owner;
        label = itemView.findViewById(R.id.textLabel);
        icon = itemView.findViewById(R.id.cellImage);
        accessoryIcon = itemView.findViewById(R.id.cellImageAccessory);
    }

}
