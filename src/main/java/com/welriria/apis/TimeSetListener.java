/*
 * Stores the picked time as milliseconds under the settings key waiting in the owner's pendingKey,
 * then refreshes that key's summary.
 */
package com.welriria.apis;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import app.account.AppPrefs;

public final class TimeSetListener implements TimePickerDialog.OnTimeSetListener {
    public final SettingsFragment owner;

    public TimeSetListener(SettingsFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        minute = ((minute + 2) / 5) * 5; // round the minutes to the nearest 5 minutes
        // For example, 1:07 rounds to 5 minutes, giving (60 + 5) × 60000 = 3,900,000; 0:59 rounds
        // to 60 and stores the same value as 1:00.
        int timeVal = (hourOfDay * 60 + minute) * 60000;
        AppPrefs.putInt(timeVal, owner.pendingKey);
        owner.updateSummary(owner.pendingKey);
    }
}
