package com.welriria.apis;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import app.account.LeaderboardService;

/**
 * A button of the group screen's alerts: kind 0 opens the app's notification settings, kind 1
 * creates the group named in the name field.
 */
public final class NotificationSettingsListener implements DialogInterface.OnClickListener {
    public final LeaderGroupController owner;
    public final int kind;

    public NotificationSettingsListener(LeaderGroupController owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (kind == 0) {
            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, owner.host.getPackageName());
            owner.host.startActivity(intent);
        } else {
            LeaderboardService.shared().createGroup(owner.groupNameField.getText().toString());
        }
    }
}
