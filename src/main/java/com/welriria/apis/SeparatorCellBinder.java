/*
 * Binds two simple rows: kind 0 is a spacer whose height comes from the cached camera settings,
 * and any other kind is a fixed "More Information…" label.
 */
package com.welriria.apis;

import android.view.ViewGroup;

import app.account.AppContext;
import app.account.CamsManager;

public final class SeparatorCellBinder extends SimpleRowViewHolder {

    public final int kind;

    public SeparatorCellBinder(GroupedListController owner, int kind) {
        super(owner);
        this.kind = kind;
    }

    @Override public final void bindRow(IndexPath ip) {
        switch (kind) {
            case 0: {
                CamsManager cams = CamsManager.getInstance();
                float dy = cams.cachedCams.getFloat("itemSeparator");
                ViewGroup.LayoutParams lp = itemView.getLayoutParams();
                // itemSeparator is treated as dp and scaled to pixels, so 2 at density 3.0 gives 6
                // px; the int cast drops any fraction.
                lp.height = (int)(dy * AppContext.density);
                itemView.setLayoutParams(lp);
                setItemEnabled(false);
                break;
            }
            default: {
                label.setText("More Information…");
                break;
            }
        }
    }
}
