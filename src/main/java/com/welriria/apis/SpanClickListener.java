package com.welriria.apis;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.welriria.SNT.R;

import app.account.AppContext;
import app.account.AppPrefs;

/**
 * A tap on the leaderboard's span label (kind 0): with the custom span, the date pickers open in a
 * popup over the dimmed screen.
 */
public final class SpanClickListener implements View.OnClickListener {
    public final DateRangeDialog owner;
    public final int kind;

    public SpanClickListener(DateRangeDialog owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        if (AppPrefs.getInt("RT-LeaderboardSpanMode") != 0) return;
        PopupWindow popup = new PopupWindow(owner.popupDatesView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(AppContext.dialogBackground);
        popup.setOnDismissListener(new CustomDateDismissListener(owner));
        owner.host.findViewById(R.id.rootView).setForeground(new ColorDrawable(0x80000000));
        popup.showAsDropDown(v);
    }
}
