package com.welriria.apis;

import android.content.DialogInterface;
import android.content.Intent;

import com.welriria.SNT.R;

import activities.HostActivity;
import oc.d_2;
import data.DataList;
import data.DataMap;
import data.Number;
import app.account.AppContext;
import app.account.LeaderboardService;
import app.account.PushState;

/**
 * Handles one dialog button press; kind fixes the expected types of receiver and payload. Kinds 0
 * and 1 cancel a pending delete at the payload index path. Kind 2 removes the member whose id is
 * in the payload map. Kind 3 starts the payload intent.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {

    public final int kind;
    public final Object receiver;
    public final Object payload;

    public DialogClickListener(Object receiver, Object payload, int kind) { this.kind = kind; this.receiver = receiver; this.payload = payload; }

    @Override public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: {
                ((EmailFormFragment) receiver).cancelDelete((IndexPath) payload);
                break;
            }
            case 1: {
                ((PasswordFormFragment) receiver).cancelDelete((IndexPath) payload);
                break;
            }
            case 2: {
                LeaderboardService.getInstance().removeMember(((PasswordFormFragment) receiver).group, ((DataMap) payload).getString("id"));
                break;
            }
            case 3: {
                ((HostActivity) receiver).startActivity((Intent) payload);
                break;
            }
            default: {
                // Default kind: the receiver is the LeaderboardService and the payload is the list
                // of device entries to invite.
                LeaderboardService lb = (LeaderboardService) receiver;
                String message = lb.user.getString("display_name") + " has invited you to share your location at " + AppContext.resort.displayName() + " with group “" + lb.sharingGroup.getString("group_name") + "”";
                String url = d_2.h(AppContext.context.getString(R.string.app_urlScheme), "://leaderboard/?sharedGroup=", lb.sharingGroup.getString("group_id"));
                PushState pw = PushState.getInstance();
                DataList members = (DataList) payload;
                // An empty device list sends nothing.
                if (members.items.size() > 0) {
                    // Pushwoosh createMessage request addressed to the given devices
                    DataMap content = new DataMap();
                    DataMap notification = new DataMap();
                    DataList platforms = new DataList(2);
                    // DataMap.putString takes the value first and the key second, so this is
                    // content["en"] = message.
                    content.putString(message, "en");
                    platforms.add(new Number(1));
                    platforms.add(new Number(3));
                    notification.putString("now", "send_date");
                    notification.putString("true", "ignore_user_timezone");
                    notification.put(content, "content");
                    notification.put(members, "devices");
                    notification.put(new Number(0), "android_priority");
                    notification.put(platforms, "platforms");
                    notification.putString("Share Your Location", "ios_title");
                    notification.putString("Share Your Location", "android_header");
                    notification.putString(url, "link");
                    DataList notifications = new DataList(1);
                    notifications.add(notification);
                    DataMap request = new DataMap();
                    request.putString(pw.authToken, "auth");
                    // The resort's "pushCode" setting must be a map holding "productionCode", or
                    // this cast fails.
                    request.putString(((DataMap) AppContext.resort.settings.get("pushCode")).getString("productionCode"), "application");
                    request.put(notifications, "notifications");
                    DataMap body = new DataMap();
                    body.put(request, "request");
                    // The request is posted as {"request": {auth, application, notifications}}.
                    pw.postRequest(body, "https://api.pushwoosh.com/json/1.3/createMessage");
                }
                break;
            }
        }
    }
}
