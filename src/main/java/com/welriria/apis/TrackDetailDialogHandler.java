/*
 * Handles a button on a track detail dialog: kind 0 opens a profile dialog, and any other kind
 * marks Strava consent as shown and uploads the owner's track log.
 */
package com.welriria.apis;

import android.content.DialogInterface;

import app.account.AppPrefs;
import app.account.StravaService;

public final class TrackDetailDialogHandler implements DialogInterface.OnClickListener
{
    public final int kind;
    public final TrackDetailController owner;

    public TrackDetailDialogHandler(final TrackDetailController owner, final int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        // The button index which is ignored, and only kind selects the action.
        switch (this.kind) {
            default: {
                // The consent flag is saved before the upload is started.
                AppPrefs.putBoolean("RT-StravaConsentShown", true);
                StravaService.shared().upload(this.owner.trackLog);
                return;
            }
            case 0: {
                ProfileDialogFragment dialog = ProfileDialogFragment.newInstance(false);
                this.owner.host.showDialog(dialog, "profileDialog");
            }
        }
    }
}
