package com.welriria.apis;

import android.widget.DatePicker;

import app.account.ApiUtils;

/**
 * Keeps the end picker from going earlier than the start picker's date.
 */
public final class MinDateListener implements DatePicker.OnDateChangedListener {
    public final LeaderboardFragment host;

    public MinDateListener(final LeaderboardFragment host) {
        this.host = host;
    }

    @Override public final void onDateChanged(final DatePicker view,
            final int year, final int month, final int day) {
        // DatePicker months start at 0, so one is added. makeDate takes day, month, year in that
        // order.
        host.endPicker.setMinDate(ApiUtils.makeDate(host.startPicker.getDayOfMonth(),
                host.startPicker.getMonth() + 1, host.startPicker.getYear()).getTime());
    }
}
