/*
 * Routes a dialog button press to one of ten actions chosen by the kind fixed at construction, and
 * casts the receiver and payload to the types that kind expects. A type mismatch throws
 * ClassCastException when the button is pressed, not when the listener is built. Kinds 0 to 4 read
 * the payload and leave the switch with break. Kinds 5 and up read only the receiver and return
 * directly. Only kind 9 looks at which button was pressed; every other kind acts the same for any
 * button.
 */
package com.welriria.apis;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.appcompat.widget.SwitchCompat;

import com.welriria.SNT.R;

import java.util.Locale;

import ui.HostActivity;
import data.DataList;
import data.DataMap;
import data.Number;
import app.account.AppContext;
import app.account.LeaderboardService;
import app.account.PushState;
import app.account.TrackingController;

/**
 * Handles one dialog button press; kind fixes the expected types of receiver and payload. Kinds 0
 * and 1 cancel a pending delete at the payload index path. Kind 2 removes the member whose id is
 * in the payload map. Kind 3 starts the payload intent. Kind 4 sends the sharing invitation. Kinds
 * 5 and up take only a receiver (the target): 5 opens the map's location, 6 and 7 the
 * notification permission or settings, 8 deletes or leaves a group, 9 changes or removes the
 * avatar, any other kind turns a switch back on.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {

    /**
     * Fixed at construction and picks the branch in onClick; any value above 9, or any negative
     * value, falls to the default branch.
     */
    public final int kind;
    public final Object receiver;
    /**
     * Null when built with the two-argument constructor; only kinds 0 to 4 read it.
     */
    public final Object payload;

    /**
     * The argument order is receiver, then payload, then kind.
     */
    public DialogClickListener(Object receiver, Object payload, int kind) { this.kind = kind; this.receiver = receiver; this.payload = payload; }

    public DialogClickListener(Object target, int kind) { this(target, null, kind); }

    @Override public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: {
                ((LeaderGroupController) receiver).cancelDelete((IndexPath) payload);
                break;
            }
            case 1: {
                ((GroupMembersFragment) receiver).cancelDelete((IndexPath) payload);
                break;
            }
            case 2: {
                // The group is read from the fragment's group field at press time, and the member
                // id from the payload's "id" entry.
                LeaderboardService.getInstance().removeMember(((GroupMembersFragment) receiver).group, ((DataMap) payload).getString("id"));
                break;
            }
            case 3: {
                ((HostActivity) receiver).startActivity((Intent) payload);
                break;
            }
            case 4: {
                // The receiver is the LeaderboardService and the payload is the list of device
                // entries to invite.
                LeaderboardService lb = (LeaderboardService) receiver;
                // The invitation text combines the inviter's display name, the resort's display
                // name and the sharing group's name in curly quotes.
                String message = lb.user.getString("display_name") + " has invited you to share your location at " + AppContext.resort.displayName() + " with group “" + lb.sharingGroup.getString("group_name") + "”";
                // The deep link has the form <url scheme>://leaderboard/?sharedGroup=<group_id>
                // and is attached below as the notification's link.
                String url = AppContext.context.getString(R.string.app_urlScheme) + "://leaderboard/?sharedGroup=" + lb.sharingGroup.getString("group_id");
                PushState pw = PushState.getInstance();
                DataList members = (DataList) payload;
                // With an empty device list no request is built or sent, so the press does
                // nothing.
                if (members.items.size() > 0) {
                    // Pushwoosh createMessage request addressed to the given devices
                    DataMap content = new DataMap();
                    DataMap notification = new DataMap();
                    DataList platforms = new DataList();
                    // DataMap put and putString take the value first and the key second, so this
                    // stores the message under "en"; every put below follows the same order.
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
                    DataList notifications = new DataList();
                    notifications.add(notification);
                    DataMap request = new DataMap();
                    // The auth token comes from PushState, and the application code comes from the
                    // productionCode entry of the resort's pushCode settings map.
                    request.putString(pw.authToken, "auth");
                    request.putString(((DataMap) AppContext.resort.settings.get("pushCode")).getString("productionCode"), "application");
                    request.put(notifications, "notifications");
                    DataMap body = new DataMap();
                    // The whole call is wrapped as {"request": {...}} before it is posted.
                    body.put(request, "request");
                    pw.postRequest(body, "https://api.pushwoosh.com/json/1.3/createMessage");
                }
                break;
            }
            case 5:
                // Latitude and longitude are boxed into this array to pass to String.format.
                Object[] args = new Object[2];
                MapScrollViewController mapScrollViewController = (MapScrollViewController) receiver;
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Location location = MapScrollViewController.getLocation(mapScrollViewController);
                    args[0] = location.getLatitude();
                    args[1] = location.getLongitude();
                    // Locale.US keeps the decimal separator a dot whatever the device locale; %6f
                    // uses the default precision of six decimals, so a latitude of 46.5 becomes
                    // 46.500000.
                    intent.setData(Uri.parse(String.format(Locale.US, "https://www.google.com/maps/search/?api=1&query=%6f,%6f", args)));
                    mapScrollViewController.host.startActivity(intent);
                    return;
                } catch (Exception e) {
                    AppContext.showMessage(0, "Unable to Open URL");
                    return;
                }
            case 6:
                PushSwitchHolder pushSwitchHolder = (PushSwitchHolder) receiver;
                // Below Android 13 there is no runtime notification permission to request, so the
                // app's notification settings screen opens instead.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    Intent settingsIntent = new Intent();
                    settingsIntent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    // EXTRA_APP_PACKAGE tells the settings screen which app to show, taken from
                    // the host's package name.
                    settingsIntent.putExtra(Settings.EXTRA_APP_PACKAGE, pushSwitchHolder.controller.host.getPackageName());
                    pushSwitchHolder.controller.startActivity(settingsIntent);
                    return;
                }
                // On Android 13 and up, the host is asked for POST_NOTIFICATIONS.
                pushSwitchHolder.controller.host.requestPermission(Manifest.permission.POST_NOTIFICATIONS);
                return;
            case 7:
                // Unlike kind 6, kind 7 opens the settings screen on every Android version.
                Intent notificationIntent = new Intent();
                notificationIntent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                GroupedListController controller = (GroupedListController) receiver;
                notificationIntent.putExtra(Settings.EXTRA_APP_PACKAGE, controller.host.getPackageName());
                controller.startActivity(notificationIntent);
                return;
            case 8:
                DataMap group = (DataMap) receiver;
                // Owners delete the group; anyone else only leaves it, passing the group map's
                // "id" entry.
                if (group.getBoolean("is_owner")) {
                    LeaderboardService service = LeaderboardService.shared();
                    int groupId = group.getInt("group_id");
                    // Local state is cleared before the DELETE is sent. The tracking controller
                    // stops sharing to this group, and if this was the selected group the
                    // selection resets to 0 and the service reloads.
                    if (groupId == TrackingController.getInstance().sharingGroupId) {
                        TrackingController.getInstance().setSharingGroupId(0);
                    }
                    if (groupId == service.selectedGroupId) {
                        service.selectedGroupId = 0;
                        service.reload();
                    }
                    // The request path is resorts/<resort id>/user_groups/<group_id>, sent with
                    // the DELETE method.
                    service.sendRequest(null, "resorts/" + AppContext.resort.getId() + "/user_groups/" + group.getString("group_id"), "DELETE");
                    return;
                }
                LeaderboardService.shared().leaveGroup(group, group.getString("id"));
                return;
            case 9:
                ActionClickListener actionClickListener = (ActionClickListener) receiver;
                // The chooser index decides the action: 0 picks an image with request code 1, and
                // 1 removes the avatar; any other index does nothing.
                if (which == 0) {
                    Intent pickIntent = new Intent();
                    pickIntent.setType("image/*");
                    pickIntent.setAction(Intent.ACTION_PICK);
                    actionClickListener.owner.startActivityForResult(pickIntent, 1);
                } else if (which == 1) {
                    actionClickListener.owner.avatarImage.setImageBitmap(null);
                    ProfileDialogFragment profileDialogFragment = actionClickListener.owner;
                    // Besides blanking the view, the fragment's stored bitmap is nulled and
                    // avatarChanged is set, so the removal is kept in the fragment's state.
                    profileDialogFragment.avatarBitmap = null;
                    profileDialogFragment.avatarChanged = true;
                }
                return;
            default:
                ((SwitchCompat) receiver).setChecked(true);
                return;
        }
    }
}
