package com.welriria.apis;

import android.content.DialogInterface;

import app.account.LeaderboardService;

/**
 * The Create button of the group screen's new group alert (kind 1): it creates the group named in
 * the name field. The screen's notification settings button is DialogClickListener kind 7.
 */
public final class CreateGroupListener implements DialogInterface.OnClickListener {
    public final LeaderGroupController owner;
    public final int kind;

    public CreateGroupListener(LeaderGroupController owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        LeaderboardService.shared().createGroup(owner.groupNameField.getText().toString());
    }
}
