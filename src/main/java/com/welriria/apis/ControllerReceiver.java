/*
 * Routes each broadcast Intent this receiver gets to one UI controller, picked once in the
 * constructor by the kind number. The owner Fragment is cast to the concrete controller type for
 * that kind. The Intent's action, and sometimes its "noteIndex" int extra or "noteTag"
 * serializable extra, then decide whether the controller reloads all its data, reloads one
 * IndexPath row or section, refreshes its options menu, or shows an error or alert. Actions that a
 * kind does not handle are ignored, except for kinds 2, 4 and 10, which treat any unlisted action
 * as a prompt to refresh.
 */
package com.welriria.apis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import app.account.AppContext;
import app.account.AppSession;
import app.account.AuthManager;
import app.account.CamsManager;
import app.account.ContactsSync;
import app.account.EventManager;
import app.account.ForecastManager;
import app.account.LeaderboardService;
import app.account.PushState;
import app.account.ProviderHolder;
import app.account.TrackingController;
import app.account.TrailsFeature;

import data.DataList;

import tickets.Ticket;

/**
 * The receiver keeps no state of its own; every reaction runs on the owner passed in.
 */
public final class ControllerReceiver extends BroadcastReceiver {
    /**
     * Typed as a plain Fragment; each case casts it, so a kind paired with the wrong owner type
     * fails with ClassCastException on the first broadcast.
     */
    public final Fragment owner;
    /**
     * Values 0 to 16 pick a named case, and every other value, negative ones included, falls to
     * the trail-groups branch in default.
     */
    public final int kind;

    public ControllerReceiver(Fragment owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    /**
     * Every branch returns right after handling, so at most one reaction runs per broadcast.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (kind) {
            case 0:
                // DateRangeDialog is used through its GroupedListController supertype, so only the
                // shared list methods and host are reached here.
                GroupedListController sectionedListFragment = (DateRangeDialog) owner;
                // Status, sign-in, settings and score changes rebuild the options menu before the
                // data, so menu items track the new state.
                if (LeaderboardService.leaderboardUpdatedAction.equals(intent.getAction()) ||
                        LeaderboardService.scoresUpdatedAction.equals(intent.getAction()) ||
                        AuthManager.signInChangedAction.equals(intent.getAction()) || SettingsFragment.settingsChangedAction.equals(intent.getAction()) || LeaderboardService.statusChangedAction.equals(intent.getAction())) {
                    sectionedListFragment.host.invalidateOptionsMenu();
                    sectionedListFragment.dataUpdated();
                    return;
                } else if (LeaderboardService.accountChangedAction.equals(intent.getAction()) || LeaderboardService.reloadAction.equals(intent.getAction())) {
                    LeaderboardService.shared().reload();
                    return;
                } else if (LeaderboardService.rowUpdatedAction.equals(intent.getAction())) {
                    // A row update without an IndexPath in "noteTag" is dropped silently rather
                    // than reloading everything.
                    IndexPath leaderboardRow = (IndexPath) intent.getSerializableExtra("noteTag");
                    if (leaderboardRow != null) {
                        sectionedListFragment.reloadRow(leaderboardRow);
                        return;
                    }
                    return;
                } else if (LeaderboardService.errorAction.equals(intent.getAction())) {
                    // The error object travels as the "noteTag" extra and is cast to Exception
                    // before display.
                    AppContext.showError((Exception) intent.getSerializableExtra("noteTag"));
                    return;
                } else {
                    return;
                }
            case 1:
                MapScrollViewController mapScrollViewController = (MapScrollViewController) owner;
                if (TrailsFeature.trailsUpdatedAction.equals(intent.getAction()) || AppSession.liftsUpdatedAction.equals(intent.getAction())
                        || ContactsSync.contactsUpdatedAction.equals(intent.getAction())) {
                    mapScrollViewController.dataUpdated();
                    return;
                } else if (".appToForeground".equals(intent.getAction())) {
                    MapScrollViewController.onAppForeground(mapScrollViewController);
                    return;
                } else if (".appToBackground".equals(intent.getAction())) {
                    MapScrollViewController.onAppBackground(mapScrollViewController);
                    return;
                } else if (LeaderboardService.followingChangedAction.equals(intent.getAction())) {
                    mapScrollViewController.updateFollowingState();
                    return;
                } else if (LeaderboardService.statusChangedAction.equals(intent.getAction())) {
                    mapScrollViewController.host.invalidateOptionsMenu();
                    return;
                } else {
                    return;
                }
            // For the track screen, any action not matched below takes the final else, which
            // refreshes both menu and data.
            case 2:
                TrackViewController trackViewController = (TrackViewController) owner;
                if (TrackingController.trackingChangedAction.equals(intent.getAction()) || ProviderHolder.providerChangedAction.equals(intent.getAction())) {
                    trackViewController.dataUpdated();
                    return;
                } else if (LeaderboardService.accountChangedAction.equals(intent.getAction())) {
                    if (TrackViewController.shouldRefreshLeaderboard(trackViewController)) {
                        LeaderboardService.shared().refresh(true);
                        trackViewController.dataUpdated();
                        return;
                    }
                    return;
                } else if (LeaderboardService.achievementsUpdatedAction.equals(intent.getAction())) {
                    // A "noteIndex" of 3 reloads the milestones section and any other value
                    // reloads the campaigns section; both sections are found by name through
                    // sectionIndex.
                    if (((Integer) intent.getSerializableExtra("noteIndex")).intValue() == 3) {
                        trackViewController.reloadSection(TrackViewController.sectionIndex(trackViewController, "track_milestones"));
                        return;
                    } else {
                        trackViewController.reloadSection(TrackViewController.sectionIndex(trackViewController, "track_campaigns"));
                        return;
                    }
                } else if (LeaderboardService.trackRowUpdatedAction.equals(intent.getAction())) {
                    IndexPath trackRow = (IndexPath) intent.getSerializableExtra("noteTag");
                    if (trackRow != null) {
                        trackViewController.reloadRow(trackRow);
                        return;
                    }
                    return;
                } else {
                    trackViewController.host.invalidateOptionsMenu();
                    trackViewController.dataUpdated();
                    return;
                }
            case 3:
                CamViewController camViewController = (CamViewController) owner;
                if (CamsManager.camsUpdatedAction.equals(intent.getAction())) {
                    camViewController.dataUpdated();
                    return;
                } else if (".networkOn".equals(intent.getAction())) {
                    camViewController.updateViews();
                    return;
                } else if (CamsManager.camUpdatedAction.equals(intent.getAction())) {
                    // A missing "noteIndex" defaults to 0, which passes the mask test and reloads
                    // section 0, row 0.
                    int camIndex = intent.getIntExtra("noteIndex", 0);
                    // The index becomes the section of the reloaded path, with row 0, only when
                    // both bits in mask 768 are clear: index 5 gives 5 & 768 = 0 and reloads (5,
                    // 0), while 256 or 512 is skipped.
                    if ((camIndex & 768) == 0) {
                        camViewController.reloadRow(new IndexPath(camIndex, 0));
                        return;
                    }
                    return;
                } else {
                    return;
                }
            case 4:
                ConditionsViewController conditionsViewController = (ConditionsViewController) owner;
                if (ForecastManager.forecastUpdatedAction.equals(intent.getAction())) {
                    // The default of -1 means a forecast update with no row index is ignored
                    // instead of reloading the whole screen.
                    int forecastRow = intent.getIntExtra("noteIndex", -1);
                    if (forecastRow >= 0) {
                        // The row is reloaded only if the controller reports a forecast section
                        // (section >= 0); for example, section 2 with row 4 reloads IndexPath(2,
                        // 4).
                        int section = ConditionsViewController.forecastSection(conditionsViewController);
                        if (section >= 0) {
                            conditionsViewController.reloadRow(new IndexPath(section, forecastRow));
                            return;
                        }
                        return;
                    }
                    return;
                }
                // Every action other than the forecast update reloads all conditions data.
                conditionsViewController.dataUpdated();
                return;
            case 5:
                // Only a "noteIndex" of exactly 1 with an IndexPath tag reloads an adapter row;
                // the action string itself is not checked here.
                if (intent.getIntExtra("noteIndex", -1) == 1) {
                    IndexPath adapterRow = (IndexPath) intent.getSerializableExtra("noteTag");
                    if (adapterRow != null) {
                        ((SectionedListAdapter) owner).reloadRow(adapterRow);
                        return;
                    }
                    return;
                }
                return;
            case 6:
                ContactViewController contactViewController = (ContactViewController) owner;
                String action = intent.getAction();
                if (ContactsSync.contactsUpdatedAction.equals(action)) {
                    // On a contacts update, groups for the stored "tags" list and the controller's
                    // group filter are rebuilt; a null result leaves the old "contactGroups" and
                    // the view untouched.
                    DataList groups = ContactsSync.shared().groupsForTags((DataList) ContactViewController.getData(contactViewController).get("tags"), ContactViewController.getGroupFilter(contactViewController));
                    if (groups != null) {
                        ContactViewController.getData(contactViewController).put(groups, "contactGroups");
                        contactViewController.dataUpdated();
                        return;
                    }
                    return;
                } else if (ContactsSync.contactUpdatedAction.equals(action)) {
                    // A single-contact update applies only when "noteIndex" is 0 and a row
                    // IndexPath is attached.
                    if (intent.getIntExtra("noteIndex", -1) == 0) {
                        IndexPath contactRow = (IndexPath) intent.getSerializableExtra("noteTag");
                        if (contactRow != null) {
                            contactViewController.reloadRow(contactRow);
                            return;
                        }
                        return;
                    }
                    return;
                } else {
                    return;
                }
            case 7:
                // Like kind 5, the action is ignored and only "noteIndex" 1 plus an IndexPath tag
                // reloads a row.
                if (intent.getIntExtra("noteIndex", -1) == 1) {
                    IndexPath eventSectionRow = (IndexPath) intent.getSerializableExtra("noteTag");
                    if (eventSectionRow != null) {
                        ((EventDetailController) owner).reloadRow(eventSectionRow);
                        return;
                    }
                    return;
                }
                return;
            case 8:
                GroupedListController eventFragment = (EventViewController) owner;
                if (EventManager.eventsUpdatedAction.equals(intent.getAction())) {
                    eventFragment.dataUpdated();
                    return;
                } else if (EventManager.eventUpdatedAction.equals(intent.getAction())) {
                    // An event update reloads one row only for "noteIndex" 0; the default of -1
                    // and other values do nothing.
                    if (intent.getIntExtra("noteIndex", -1) == 0) {
                        IndexPath eventRow = (IndexPath) intent.getSerializableExtra("noteTag");
                        if (eventRow != null) {
                            eventFragment.reloadRow(eventRow);
                            return;
                        }
                        return;
                    }
                    return;
                } else {
                    return;
                }
            case 9:
                HomeViewController homeViewController = (HomeViewController) owner;
                String homeAction = intent.getAction();
                // A tile message change rebuilds the whole view list, while a popup change only
                // shows the popup.
                if (".tileMessageUpdated".equals(homeAction)) {
                    homeViewController.setViews(HomeViewController.buildViews(homeViewController));
                    return;
                } else if (".popupMessageUpdated".equals(homeAction)) {
                    HomeViewController.showPopupMessage(homeViewController);
                    return;
                } else {
                    return;
                }
            case 10:
                // Every broadcast, whatever its action, refreshes the account summary.
                SettingsFragment settingsFragment = (SettingsFragment) owner;
                settingsFragment.updateAccountSummary();
                return;
            case 11:
                GroupedListController groupFragment = (LeaderGroupController) owner;
                String groupAction = intent.getAction();
                // Any of these leaderboard or sign-in changes reloads the group list and ends a
                // pending pull-to-refresh.
                if (LeaderboardService.statusChangedAction.equals(groupAction) || AuthManager.signInChangedAction.equals(groupAction) || LeaderboardService.groupsUpdatedAction.equals(groupAction) || LeaderboardService.followingChangedAction.equals(groupAction) || LeaderboardService.accountChangedAction.equals(groupAction) || LeaderboardService.scoresUpdatedAction.equals(groupAction)) {
                    groupFragment.dataUpdated();
                    groupFragment.endRefresh();
                    return;
                } else if (LeaderboardService.errorAction.equals(intent.getAction())) {
                    AppContext.showError((Exception) intent.getSerializableExtra("noteTag"));
                    return;
                } else {
                    return;
                }
            case 12:
                // Only a groups update reloads members, and it also stops the refresh indicator.
                GroupedListController membersFragment = (GroupMembersFragment) owner;
                String membersAction = intent.getAction();
                if (LeaderboardService.groupsUpdatedAction.equals(membersAction)) {
                    membersFragment.dataUpdated();
                    membersFragment.endRefresh();
                    return;
                }
                return;
            case 13:
                LiftsViewController liftsViewController = (LiftsViewController) owner;
                // After lift data changes the title is rebuilt as well, after the list reloads.
                if (AppSession.liftsUpdatedAction.equals(intent.getAction())) {
                    liftsViewController.dataUpdated();
                    liftsViewController.buildTitle();
                    return;
                }
                return;
            case 14:
                if (AuthManager.profileUpdatedAction.equals(intent.getAction())) {
                    ProfileDialogFragment profileDialogFragment = (ProfileDialogFragment) owner;
                    profileDialogFragment.updateMode();
                    return;
                }
                return;
            case 15:
                // The progress display is cleared first so it goes away on both success and
                // failure.
                if (PushState.notificationsLoadedAction.equals(intent.getAction())) {
                    AppContext.showProgress(null);
                    // A negative "noteIndex", including the -1 default when it is absent, means
                    // the load succeeded; any value of 0 or more shows the failure alert instead.
                    if (intent.getIntExtra("noteIndex", -1) < 0) {
                        ((PushViewController) owner).dataUpdated();
                        return;
                    } else {
                        AppContext.showAlert(0, "Notifications", "Unable to retrieve notifications.");
                        return;
                    }
                }
                return;
            case 16:
                GroupedListController ticketFragment = (TicketListFragment) owner;
                String ticketAction = intent.getAction();
                if (Ticket.ticketsUpdatedAction.equals(ticketAction)) {
                    ticketFragment.dataUpdated();
                    ticketFragment.endRefresh();
                    return;
                }
                return;
            // Reached for kind 17 and any other value not matched above; the new trail groups are
            // read from the shared TrailsFeature, not from the Intent.
            default:
                if (TrailsFeature.trailsUpdatedAction.equals(intent.getAction())) {
                    ((TrailViewController) owner).setTrailGroups(TrailsFeature.shared().trailGroups);
                    return;
                }
                return;
        }
    }
}
