/*
 * 24-hour time picker for choosing a refresh interval, titled with the preference name and
 * closable by an outside touch. Every minute change becomes a step of exactly 5 in the direction
 * moved, with its own minute copy kept in step with the picker.
 */
package com.welriria.apis;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

public final class RefreshIntervalPickerDialog extends TimePickerDialog {
    public final String title;
    public int minute;
    public boolean settingMinute = false;

    public RefreshIntervalPickerDialog(Context context, TimeSetListener listener, int hourOfDay, int minute, CharSequence prefTitleString) {
        super(context, listener, hourOfDay, minute, true);
        this.minute = minute;
        title = String.format("%s Refresh Interval", prefTitleString);
        setCanceledOnTouchOutside(true);
        setTitle(title);
    }

    @Override
    public final void onTimeChanged(TimePicker timePicker, int hours, int minutes) {
        super.onTimeChanged(timePicker, hours, minutes);
        setTitle(title);
        if (!settingMinute) { // Step the minute by 5 in the direction the picker moved.
            // A move below the stored minute, or to 59 (a wrap back past 0), counts as a step
            // down: with a stored 0, a picker showing 59 gives -5, then 55.
            if (minutes < minute || minutes == 59) {
                minute -= 5;
            } else if (minutes > minute) {
                minute += 5;
            }
            if (minute < 0) minute += 60;
            minute %= 60;
            // A zero interval is not allowed: at 0 hours, a minute of 0 becomes 5.
            if (minute == 0 && hours == 0) minute = 5;
            // setMinute calls back into onTimeChanged; the flag stops that call from stepping a
            // second time.
            settingMinute = true;
            timePicker.setMinute(minute);
            settingMinute = false;
        }
    }
}
