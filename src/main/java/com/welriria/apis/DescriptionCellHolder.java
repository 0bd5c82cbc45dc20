/*
 * Fills the row from the owning list's profile, so the owner must be a TrailProfileController. The
 * row keeps only its label and detail: the image and the accessory are hidden.
 */
package com.welriria.apis;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welriria.SNT.R;

/**
 * A trail profile's description, in the label and detail layout (style 3 of TextRowHolder).
 */
public final class DescriptionCellHolder extends TextRowHolder {

    public DescriptionCellHolder(GroupedListController owner, int style) {
        super(owner, style);
    }

    @Override
    public final void bindRow(IndexPath ip) {
        ((TextView) contentView).setText("Description");
        ((TextView) detailView).setText(((TrailProfileController) adapter).profile.getString("hz_description"));
        ((ImageView) extraView).setVisibility(View.GONE);
        itemView.findViewById(R.id.cellImageAccessory).setVisibility(View.GONE);
        // The description is only shown, so the row takes no tap.
        setItemEnabled(false);
    }
}
