package com.welriria.apis;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;

import androidx.appcompat.widget.SwitchCompat;

import java.util.GregorianCalendar;
import java.util.Locale;

import app.account.ApiUtils;
import app.account.AppContext;
import app.account.LeaderboardService;
import app.account.TrackingController;

import data.DataMap;

import com.google.android.filament.utils.a_2;

/**
 * Handles the button for one dialog chosen by kind. The target must be the type that kind expects.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public DialogClickListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        int kind = this.kind;
        Object target = this.target;
        switch (kind) {
            case 0:
                Object[] args = new Object[2];
                MapScrollViewController mapScrollViewController = (MapScrollViewController) target;
                // The catch also covers a null location and the case where no app can open the
                // link. Both end in the same message.
                try {
                    Intent intent = new Intent("android.intent.action.VIEW");
                    Location location = MapScrollViewController.getLocation(mapScrollViewController);
                    GregorianCalendar calendar = ApiUtils.calendar;
                    args[0] = location.getLatitude();
                    args[1] = location.getLongitude();
                    // Locale.US keeps a '.' decimal separator, so the query parses. %6f prints six
                    // decimals, for example 46.5 becomes "46.500000".
                    intent.setData(Uri.parse(String.format(Locale.US, "https://www.google.com/maps/search/?api=1&query=%6f,%6f", args)));
                    mapScrollViewController.host.startActivity(intent);
                    return;
                } catch (Exception e) {
                    AppContext.showMessage(0, "Unable to Open URL");
                    return;
                }
            case 1:
                PushSwitchHolder pushSwitchHolder = (PushSwitchHolder) target;
                // Before API 33 there is no notification runtime permission, so the user is sent
                // to the app's notification settings instead.
                if (Build.VERSION.SDK_INT < 33) {
                    Intent settingsIntent = new Intent();
                    settingsIntent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                    settingsIntent.putExtra("android.provider.extra.APP_PACKAGE", pushSwitchHolder.controller.host.getPackageName());
                    pushSwitchHolder.controller.startActivity(settingsIntent);
                    return;
                }
                pushSwitchHolder.controller.host.requestPermission("android.permission.POST_NOTIFICATIONS");
                return;
            case 2:
                Intent notificationIntent = new Intent();
                notificationIntent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                TrackViewController trackViewController = (TrackViewController) target;
                notificationIntent.putExtra("android.provider.extra.APP_PACKAGE", trackViewController.host.getPackageName());
                trackViewController.startActivity(notificationIntent);
                return;
            case 3:
                DataMap group = (DataMap) target;
                // An owner deletes the whole group. A non-owner only leaves it.
                if (group.getBoolean("is_owner")) {
                    LeaderboardService service = LeaderboardService.shared();
                    int groupId = group.getInt("group_id");
                    // Sharing and the active group are cleared first, so neither still points at
                    // the deleted group.
                    if (groupId == TrackingController.shared().sharingGroupId) {
                        TrackingController.shared().setSharingGroupId(0);
                    }
                    if (groupId == service.activeGroupId) {
                        service.activeGroupId = 0;
                        service.reload();
                    }
                    service.sendRequest(null, a_2.l("resorts/", AppContext.resort.getId(), "/user_groups/", group.getString("group_id")), "DELETE");
                    return;
                }
                LeaderboardService.shared().leaveGroup(group, group.getString("id"));
                return;
            case 4:
                ActionClickListener actionClickListener = (ActionClickListener) target;
                // Button 0 picks an image with request code 1. Button 1 removes the avatar and
                // marks it changed. Any other button does nothing.
                if (which == 0) {
                    Intent pickIntent = new Intent();
                    pickIntent.setType("image/*");
                    pickIntent.setAction("android.intent.action.PICK");
                    actionClickListener.owner.startActivityForResult(pickIntent, 1);
                } else if (which == 1) {
                    actionClickListener.owner.avatarImage.setImageBitmap(null);
                    ProfileDialogFragment profileDialogFragment = actionClickListener.owner;
                    profileDialogFragment.avatarBitmap = null;
                    profileDialogFragment.avatarChanged = true;
                }
                return;
            default:
                ((SwitchCompat) target).setChecked(true);
                return;
        }
    }
}
