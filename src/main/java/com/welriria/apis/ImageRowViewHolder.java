/*
 * Abstract list row with an image and a label, inflated from listrow_default_image and attached to
 * the controller's recycler view.
 */
package com.welriria.apis;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welriria.SNT.R;

public abstract class ImageRowViewHolder extends BaseCellViewHolder {
    public final ImageView imageView;
    public final TextView labelView;

    public ImageRowViewHolder(GroupedListController fragment) {
        super(fragment, fragment.vInflater.inflate(R.layout.listrow_default_image, fragment.recyclerView, false));
        imageView = itemView.findViewById(R.id.cellImage);
        labelView = itemView.findViewById(R.id.textLabel);
        // Clearing the row's listener and giving it to the image means only taps on the image
        // reach this holder, and setItemEnabled likewise toggles only the image.
        itemView.setOnClickListener(null);
        imageView.setOnClickListener(this);
    }

    @Override
    public final void setItemEnabled(boolean enabled) { imageView.setEnabled(enabled); }

}
