/*
 * Receives StravaService broadcasts and reacts by kind. Both kinds show the Exception carried in
 * the "noteTag" extra when the error action arrives. Only kind 0 also shows the "Connected with
 * Strava" notice. Any other action is ignored.
 */
package com.welriria.apis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.account.AppContext;
import app.account.StravaService;

public final class StravaReceiver extends BroadcastReceiver {
    public final int kind;

    public StravaReceiver(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (kind) {
            case 0: {
                if (StravaService.errorAction.equals(intent.getAction())) {
                    // The extra is cast to Exception; a missing extra passes through the cast as
                    // null.
                    AppContext.showError((Exception) intent.getSerializableExtra("noteTag"));
                } else if (StravaService.connectedAction.equals(intent.getAction())) {
                    AppContext.showNotice(0, "Connected with Strava", "After you have finished each day's activity, go to the Tracking Detail screen to post the activity to Strava.");
                }
                return;
            } default: {
                if (StravaService.errorAction.equals(intent.getAction())) {
                    AppContext.showError((Exception) intent.getSerializableExtra("noteTag"));
                }
                return;
            }
        }

    }
}
