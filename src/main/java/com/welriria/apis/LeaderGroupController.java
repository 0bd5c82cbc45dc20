/*
 * Shows a two-section grouped list. Section 0 holds a settings row and, outside sharing mode, a
 * display-options row; section 1 lists the leaderboard service's groups. Service and sign-in
 * broadcast actions are collected into the inherited filter alongside a receiver, and refreshing
 * fetches the groups. Taps open settings, a display-options list dialog, or the members screen for
 * a group. Swiping a group only asks for confirmation. In sharing mode, destroying the screen can
 * prompt, at most once per stored interval, to enable notifications.
 */
package com.welriria.apis;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import callbacks.ResultHandler;
import com.welriria.SNT.R;
import app.account.AppContext;
import app.account.AppPrefs;
import app.account.AuthManager;
import app.account.LeaderboardService;
import data.DataMap;
import notify.Notifier;

import java.util.Date;

public class LeaderGroupController extends GroupedListController {

    /**
     * Assigned to lReceiver in onCreate, next to the filter of service and sign-in actions.
     */
    public final ControllerReceiver receiver = new ControllerReceiver(this, 11);
    /**
     * Registered in onCreate for results posted under "ChoiceListController", which ClickHandler
     * posts after a list choice changes.
     */
    public final ResultHandler choiceListener = new ResultHandler(6);

    /**
     * Set while the New Group alert is built, so the listeners created with this controller can
     * read the entered name.
     */
    public EditText groupNameField;
    public int settingsRow;
    public int displayRow;
    /**
     * Row count of section 0, computed in onCreate and returned by numberOfRowsInSection.
     */
    public int sectionOneRowCount;
    /**
     * Chooses the help page, footer text, logged label and whether the display row exists. It is
     * read in onCreate, so it must be set before then.
     */
    public boolean sharingMode;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        lFilter = new IntentFilter(LeaderboardService.groupsUpdatedAction);
        lFilter.addAction(LeaderboardService.statusChangedAction);
        lFilter.addAction(LeaderboardService.errorAction);
        lFilter.addAction(AuthManager.signInChangedAction);
        lFilter.addAction(LeaderboardService.followingChangedAction);
        lFilter.addAction(LeaderboardService.accountChangedAction);
        lFilter.addAction(LeaderboardService.scoresUpdatedAction);
        lReceiver = receiver;

        // Grouped mode makes TableAdapter inflate the grouped header and footer layouts.
        isGrouped = true;

        footersEnabled(true);
        refreshEnabled(true);

        // Passing this as the lifecycle owner ties the listener to this fragment.
        getParentFragmentManager().setFragmentResultListener("ChoiceListController", this, choiceListener);

        // Rows of the first section
        int rc = sectionOneRowCount;
        // Starting from the field's current value (0 on a fresh instance), settingsRow gets 0 and
        // displayRow gets 1 unless sharingMode is set, giving a count of 2, or 1 in sharing mode.
        settingsRow = rc++;
        if (!sharingMode)
            displayRow = rc++;
        sectionOneRowCount = rc;
    }

    @Override
    public final BaseCellViewHolder holderForType(int type) {
        // The view type equals the section (see viewTypeAt), so section 0 rows use
        // SummaryRowHolder and group rows use RowViewHolder.
        if (type == 0) {
            return new SummaryRowHolder(this, 1);
        } else {
            return new RowViewHolder(this);
        }
    }

    @Override
    public final int viewTypeAt(IndexPath pos) {
        return pos.section;
    }

    @Override
    public final int numberOfSections() {
        return 2;
    }

    @Override
    public final int numberOfRowsInSection(int section) {
        // Section 1 has no rows while the service's groups list is null.
        return section == 0 ? sectionOneRowCount : LeaderboardService.shared().groups != null ? LeaderboardService.shared().groups.items.size() : 0;
    }

    @Override
    public final boolean canEditItemAt(IndexPath pos) {
        // Only group rows can be swiped; the section 0 rows stay fixed.
        return pos.section == 1;
    }

    /**
     * Nothing is removed here; a confirmation alert is shown instead. Its wording depends on
     * is_owner: an owner sees "Delete" and a warning that all members are removed, while a member
     * sees "Remove" and a note that rejoining needs an invitation. The confirm listener gets the
     * group map, and the cancel listener gets this controller and the position.
     */
    @Override
    public final void removeItemAt(IndexPath pos) {
        DataMap dm = (DataMap) LeaderboardService.shared().groups.get(pos.row);
        boolean isOwner = dm.getBool("is_owner");
        String actionTitle, groupName = dm.getString("group_name");

        String message;
        if (!isOwner) {
            actionTitle = "Really remove yourself from group " + groupName + "?";
            message = "To rejoin you must be invited.";
        } else {
            actionTitle = "Really delete group " + groupName + "?";
            message = "All members will be removed from the group.";
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(host, R.style.DialogTheme);
        builder.setTitle(actionTitle);
        builder.setMessage(message);
        builder.setIcon(R.drawable.ic_dialog_alert);
        builder.setPositiveButton(isOwner ? "Delete" : "Remove", new DialogClickListener(dm, 8));
        builder.setNegativeButton("Cancel", new DialogClickListener(this, pos, 0));
        host.showAlert(builder.create(), "ManageGroupAlert", false, false);
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Existing items are cleared first so that inflating does not add the group menu twice.
        menu.clear();
        inflater.inflate(R.menu.leaderboard_group, menu);

        host.prepareMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Creating a group needs a signed-in user. Otherwise an error is shown, and the item still
        // counts as handled.
        if (itemId == R.id.leaderGroup) {
            if (LeaderboardService.shared().user != null) {
                View view = host.getLayoutInflater().inflate(R.layout.alert_nameview, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(host, R.style.DialogTheme);
                builder.setView(view).setTitle("New Group");
                builder.setMessage("Enter the name of the group");
                builder.setPositiveButton("Create", new CreateGroupListener(this, 1));
                builder.setNegativeButton("Cancel", new DialogButtonListener(1));

                AlertDialog dialog = builder.create();

                // The field is looked up from the inflated view before the dialog shows, so the
                // show listener and the Create listener can reach it.
                groupNameField = view.findViewById(R.id.groupName);
                groupNameField.setHint("minimum 6 characters");
                groupNameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

                dialog.setOnShowListener(new DialogShowListener(this, 1));
                host.showAlert(dialog, "GroupNameAlert", false, true);
            } else {
                AppContext.showError(0, "Cannot Create Group", "You must be signed-in to create a group.");
            }
            return true;
        }
        if (itemId == R.id.leaderGroupInfo) {
            // The help page and its title depend on the mode.
            WebViewController webController = null;
            if (sharingMode)
                webController = WebViewController.newInstance("file:///android_asset/help/Sharing.html", "Location Sharing");
            else
                webController = WebViewController.newInstance("file:///android_asset/help/Leaderboard_group.html", "Leaderboard");
            host.presentController(webController, "groupInfo");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final String titleForHeaderInSection(int section) {
        // Only section 1 has a title. The null returned for section 0 makes TableAdapter use an
        // empty header row.
        String headerText = null;
        switch (section) {
        case 1:
            headerText = "Groups I Belong to";
            break;
        }
        return headerText;
    }

    @Override
    public final String titleForFooterInSection(int section) {
        // Section 0 returns null, which TableAdapter renders as an empty footer row.
        String footerText = null;
        switch (section) {
        case 1:
            String signIn;
            if (sharingMode) {
                signIn = "Sign in to view or manage location-sharing groups.";
                footerText = "To turn group sharing on or off, tap the group's menu item on the Trail Map screen.\n\n";
            } else {
                signIn = "Sign in to view or manage leaderboard groups.";
                footerText = "";
            }

            // Being signed out wins first, then a null or empty groups list. Only when groups
            // exist is the mode prefix kept: in sharing mode, for example, the Trail Map tip
            // precedes the usage instructions.
            if (LeaderboardService.shared().user == null)
                footerText = signIn;
            else if (LeaderboardService.shared().groups == null || LeaderboardService.shared().groups.items.size() <= 0)
                footerText = (sharingMode ?
                                // @formatter:off
						         "Tap + to create a group for sharing locations."
						         : "Tap + to create a leaderboard group.");
                                 // @formatter:on
            else
                footerText = footerText
                    + "To view and manage group membership, tap the group item."
                    + "\n\n"
                    + "Swipe to delete a group you own (\u25cf), or to remove yourself from a group owned by someone else (\u25cb).";
            break;
        }
        return footerText;
    }

    @Override
    public final void tappedAt(IndexPath pos) {
        if (pos.section == 0) {
            // settingsRow is tested before displayRow, so a tap on settingsRow always opens
            // settings.
            if (pos.row == settingsRow) {
                AuthManager.shared().openSettings(host, false);

            } else if (pos.row == displayRow) {
                // Changing display options needs a signed-in user; the stored preference map is
                // shown in a list dialog.
                if (LeaderboardService.shared().user != null) {
                    DataMap dm = (DataMap) AppPrefs.getObject("RT-LeaderboardHideUserName");
                    ListDialogFragment dialog = new ListDialogFragment(dm, null);
                    host.showDialogFragment(dialog, "dialog");
                } else {
                    AppContext.showError(0, "Leaderboard Display", "You must be signed in to change display properties.");
                }
            }
            return;
        }

        // Any other tap is in section 1, whose row indexes the groups list directly. The group's
        // name is passed both as the page title and as groupName.
        DataMap dm = (DataMap) LeaderboardService.shared().groups.get(pos.row);
        String pageTitle = dm.getString("group_name");
        GroupedListController fragment = new GroupMembersFragment();
        Bundle args = fragment.args;
        args.putString("pageTitle", pageTitle);
        args.putString("groupName", pageTitle);

        host.pushController(fragment);
    }

    @Override
    public final void onPause() {
        // An empty result is posted under "LeaderDetailController" on each pause, so any listener
        // registered under that key hears when this screen leaves the foreground.
        getParentFragmentManager().setFragmentResult("LeaderDetailController", new Bundle());
        super.onPause();
    }

    @Override
    public final void onStart() {
        super.onStart();

        AppContext.logEvent("Activity", sharingMode ? "Manage groups (sharing)" : "Manage groups (leaderboard)");
    }

    @Override
    public final void startRefresh() {
        // Pull-to-refresh fetches the groups; the completion callback is given this controller.
        LeaderboardService.shared().fetchGroups(new PostResultCallback(this, 1));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        if (sharingMode) {
            // Ensure there are groups and no notifications
            if (LeaderboardService.shared().groups != null && LeaderboardService.shared().groups.items.size() > 0) {
                // Adding twice NOTE_INTERVAL to currentTimeMillis treats the interval as
                // milliseconds. The resulting date is the earliest time of the next prompt.
                long kMaxNoteFrequency = AppContext.NOTE_INTERVAL * 2L;
                String prefKey = "RT-ShowSharingNotifications";
                NotificationChannel channel = Notifier.shared().manager.getNotificationChannel(".tracking");
                // Prompts when notifications are off for the app, or when the ".tracking" channel
                // exists with importance NONE. A missing channel alone does not trigger the
                // prompt.
                if (!Notifier.shared().manager.areNotificationsEnabled() || channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                    Date notDate;
                    notDate = AppPrefs.getDate(prefKey);
                    // A null date means no prompt has been recorded yet; a past date means the
                    // waiting interval has elapsed.
                    if (notDate == null || notDate.before(new Date())) {

                        int iconId = R.mipmap.ic_launcher;
                        AlertDialog.Builder builder = new AlertDialog.Builder(host, R.style.DialogTheme);
                        builder.setIcon(R.drawable.ic_dialog_alert);
                        builder.setTitle("Sharing Notifications");
                        builder.setMessage("To be alerted when the first share starts for a group, allow the app to show notifications (recommended).");
                        builder.setIcon(iconId);
                        builder.setPositiveButton("Configure\u2026", new DialogClickListener(this, 7));
                        builder.setNegativeButton("Not Now", new DialogButtonListener(2));
                        this.host.showAlert(builder.create(), "Sh" + "areN" + "oteAlert", false, true);
                        // The date is stored as soon as the alert is shown, so answering "Not Now"
                        // still waits a full interval.
                        AppPrefs.putDate(prefKey, new Date(kMaxNoteFrequency + System.currentTimeMillis()));
                    }
                }
            }
        }
    }
}
