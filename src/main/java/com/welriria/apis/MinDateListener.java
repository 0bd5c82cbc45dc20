package com.welriria.apis;

import android.widget.DatePicker;

import app.account.ApiUtils;

/**
 * Keeps the end picker from going earlier than the start picker's date.
 */
public final class MinDateListener implements DatePicker.OnDateChangedListener {
    public final DateRangeDialog host;

    public MinDateListener(final DateRangeDialog host) {
        this.host = host;
    }

    @Override public final void onDateChanged(final DatePicker view,
            final int year, final int month, final int day) {
        // DatePicker months start at 0, so one is added. dateFrom takes day, month, year in that
        // order.
        host.endPicker.setMinDate(ApiUtils.dateFrom(host.startPicker.getDayOfMonth(),
                host.startPicker.getMonth() + 1, host.startPicker.getYear()).getTime());
    }
}
