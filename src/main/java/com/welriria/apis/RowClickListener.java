package com.welriria.apis;

import android.view.View;

/**
 * Taps on a part of a row, picked by kind: 3 a contact's picture in a ContactHybridRowHolder,
 * which opens the contact's detail as its more button does.
 */
public final class RowClickListener implements View.OnClickListener {
    public final Object target;
    public final int kind;

    public RowClickListener(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        ContactHybridRowHolder holder = (ContactHybridRowHolder) target;
        IndexPath row = holder.currentRow();
        if (row != null) holder.controller.tappedAccessoryAt(row);
    }
}
