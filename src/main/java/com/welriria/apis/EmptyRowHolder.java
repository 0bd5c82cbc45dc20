/*
 * Row holder for rows with no content; bindRow leaves the view untouched.
 */
package com.welriria.apis;

import android.view.View;

public final class EmptyRowHolder extends BaseCellViewHolder {
    public EmptyRowHolder(GroupedListController owner, View view) {
        super(owner, view);
    }

    @Override
    public final void bindRow(IndexPath path) {

    }
}
