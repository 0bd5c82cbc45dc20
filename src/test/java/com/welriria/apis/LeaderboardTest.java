/*
 * Robolectric tests that drive the leaderboard screens (DateRangeDialog, LeaderGroupController,
 * GroupMembersFragment) and LeaderboardService against the server reached through the inherited
 * server field. They check ordering by statistic, date spans, seasons, groups and members, the
 * hide-name setting and location sharing. Before each test, setUp builds a fresh HostActivity,
 * signs out both the account and the leaderboard service, and clears the cached board. Helpers
 * signUp and postToday create a user and today's run; names, row and click read results back.
 * Service calls finish asynchronously, so tests null service.leaderboard before a change and
 * waitFor it to be set again.
 */
package com.welriria.apis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.InputType;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.appcompat.app.AlertDialog;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowDialog;

import app.account.ApiUtils;
import app.account.AppContext;
import app.account.AppPrefs;
import app.account.AuthManager;
import app.account.DateUtils;
import app.account.LeaderboardService;
import app.account.LocationSyncWorker;
import app.account.PushState;
import app.account.TrackSettings;
import app.account.TrackingController;
import data.ByteData;
import data.DataList;
import data.DataMap;
import data.DateValue;
import data.StringAttribute;
import run.AppTest;
import ui.HostActivity;
import util.ValuePair;

@RunWith(RobolectricTestRunner.class)
public class LeaderboardTest extends AppTest {
    /**
     * Static, so the count survives JUnit's new instance per test and every signed-up name and
     * address stays unique across the whole class run.
     */
    static int users;

    /**
     * Taken from the singleton in setUp; tests read and reset its leaderboard, queryParams and
     * groups fields directly.
     */
    LeaderboardService service;

    @Before
    public void setUp() throws Exception {
        // A new activity per test, so screens opened by one test do not remain for the next.
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
        service = LeaderboardService.getInstance();
        // The account is signed out only when signed in, while the leaderboard service is always
        // signed out, so both start with no user.
        if (AuthManager.getInstance().isSignedIn()) AuthManager.getInstance().signOut();
        service.signOut();
        // Clearing the board and its date means a later wait for a non-null leaderboard can only
        // be satisfied by a fetch made in this test.
        service.leaderboard = null;
        service.leaderboardDate = null;
        // Clears the local profile map, so fields such as a profile picture from an earlier user
        // do not carry over.
        AuthManager.getInstance().profile.map.clear();
    }

    /** Signs a new user up through the account dialog; the leaderboard is signed in with it. */
    String signUp() throws InterruptedException {
        ++users;
        return signUp("Racer Number " + users, "racer" + users + "@example.com");
    }

    /** Posts today's figures of one run through the service, as the track screens do. */
    void postToday(double vertical) throws InterruptedException {
        // One run in which distance is four times the vertical, e.g. 1500 gives 6000, with fixed
        // duration 600 and top speed 15.
        DataMap run = new DataMap();
        run.put(vertical, "trackDrop");
        run.put(vertical * 4, "trackDistance");
        run.put(600.0, "trackDuration");
        run.put(15.0, "trackMaxSpeed");
        DataMap log = new DataMap();
        // Dated now, so the run counts toward today's span and adds one day skied.
        log.put(new DateValue(new Date()), "logDate");
        log.put(new DataList(run), "logRuns");
        // A one-element array, because the callback lambda cannot assign a plain local.
        boolean[] posted = { false };
        // The flag is set only when the callback reports no error, so the wait below passes only
        // on a successful post.
        service.post(log, false, (result, error) -> posted[0] = error == null);
        waitFor(() -> posted[0]);
    }

    /**
     * Joins each row's display_name with a trailing ';', e.g. "FCF;PowderHound;". The trailing
     * mark lets contains(me + ";") match a whole name, so "Racer Number 1" does not match "Racer
     * Number 12".
     */
    static String names(DataMap board) {
        StringBuilder sb = new StringBuilder();
        for (Object row : board.getList("leaderboard").items) sb.append(((DataMap) row).getString("display_name")).append(';');
        return sb.toString();
    }

    /**
     * Presses a dialog button and then idles, so the button's handler and any dialog it opens have
     * run before the caller goes on.
     */
    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    // Jobs

    @Test
    public void theLeaderboardIsOrderedByTheChosenStatistic() throws Exception {
        DateRangeDialog board = (DateRangeDialog) open("DateRangeDialog");
        // The seeded days lie in the last 30 days.
        service.queryParams.putString(DateUtils.formatDate(new Date(System.currentTimeMillis() - 30 * AppContext.dayMillis)), "start_date");
        // The range ends today, so the days seeded within the last 30 days fall inside it.
        service.queryParams.putString(DateUtils.formatDate(new Date()), "end_date");

        // Nulled before the tab change, so the wait below sees the board fetched for the new
        // order.
        service.leaderboard = null;
        board.leaderTabs.getTabAt(board.daysTabIndex).select();
        // Selecting the tab sets order_by at once, before the fetch returns.
        assertEquals("total_days_skied", service.queryParams.getString("order_by"));
        waitFor(() -> service.leaderboard != null);
        // First Chair Fred shows his initials only.
        assertTrue(names(service.leaderboard).startsWith("FCF;PowderHound;CarveQueen;"));

        service.leaderboard = null;
        board.leaderTabs.getTabAt(board.verticalTabIndex).select();
        assertEquals("total_distance_vertical", service.queryParams.getString("order_by"));
        waitFor(() -> service.leaderboard != null);
        // Ordering by vertical swaps the first two names compared with ordering by days skied.
        assertTrue(names(service.leaderboard).startsWith("PowderHound;FCF;CarveQueen;"));
        // Lets the recycler view lay out the new rows before a holder is looked up.
        idle();
        // Section 1, row 0 is mapped through flatPosition to the adapter position of the top
        // leader row.
        LeaderRowHolder first = (LeaderRowHolder) board.recyclerView.findViewHolderForAdapterPosition(board.rootAdapter.flatPosition(new IndexPath(1, 0)));
        assertEquals("PowderHound", first.nameView.getText().toString());
        // The 12600 vertical is shown as is when metric; otherwise it is multiplied by 3.28084 to
        // about 41338.58 and truncated by the long cast to 41338, then grouped by the default
        // locale's number format.
        assertEquals(java.text.NumberFormat.getInstance().format((long) (ApiUtils.useMetric ? 12600f : 12600f * 3.28084f)), first.metricView.getText().toString());
    }

    @Test
    public void withSomeStatsOffTheTabsAndMenuKeepTheirStats() throws Exception {
        // With vertical and days turned off, the tab at index 1 is expected to be Tracks, while
        // the stored order mode 3 still checks the max-speed menu item.
        TrackSettings.enabledStats().putBoolean(false, "total_distance_vertical");
        TrackSettings.enabledStats().putBoolean(false, "total_days_skied");
        AppPrefs.setInt(3, "RT-LeaderboardOrderMode");
        DateRangeDialog board = (DateRangeDialog) open("DateRangeDialog");
        board.leaderTabs.getTabAt(1).select();
        assertEquals("Tracks", board.leaderTabs.getTabAt(1).getText().toString());
        assertEquals("total_tracks", service.queryParams.getString("order_by"));
        // The stored statistic (its menu order) is the one checked.
        assertTrue(host.titleBar.getMenu().findItem(com.welriria.SNT.R.id.leaderModeMaxSpeed).isChecked());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anIntervalChangeSendsItsDates() throws Exception {
        // The returned display name is later matched against board rows and server users.
        String me = signUp();
        postToday(1500);
        DateRangeDialog board = (DateRangeDialog) open("DateRangeDialog");
        service.leaderboard = null;
        // Interval tab 1 is the one that sets both start_date and end_date to today, as asserted
        // below.
        board.intervalTabs.getTabAt(1).select();

        // Calendar.MONTH counts from 0, hence the +1 for dateFrom, which takes day, month and
        // year.
        String today = DateUtils.formatDate(ApiUtils.dateFrom(Calendar.getInstance().get(Calendar.DAY_OF_MONTH),
                Calendar.getInstance().get(Calendar.MONTH) + 1, Calendar.getInstance().get(Calendar.YEAR)));
        assertEquals(today, service.queryParams.getString("start_date"));
        assertEquals(today, service.queryParams.getString("end_date"));
        waitFor(() -> service.leaderboard != null);
        // The seeded days are all before today.
        assertTrue(names(service.leaderboard).contains(me + ";"));
        // Only today's post qualifies, so the seeded users drop out and the new user has exactly
        // one day skied.
        assertFalse(names(service.leaderboard).contains("PowderHound"));
        assertEquals("1", service.leaderboard.getMap("user").getString("total_days_skied"));

        // Without a picture the user's row shows initials; once one is set, the picture.
        rows(board.recyclerView);
        // Before any picture is set, the row shows non-empty initials and an icon drawable with no
        // bitmap.
        assertFalse(row(board, me).initialsView.getText().toString().isEmpty());
        assertNull(((BitmapDrawable) row(board, me).iconView.getDrawable()).getBitmap());
        DataMap picture = new DataMap();
        // Image bytes decoded from the inline Base64 text are saved as the profile_image field.
        picture.put(new ByteData(java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR4nGNoAAAAggCBd81ytgAAAABJRU5ErkJggg==")), "profile_image");
        boolean[] saved = { false };
        // The profile update is asynchronous; the flag is set only when it reports no error.
        AuthManager.getInstance().updateProfile(picture, (result, error) -> saved[0] = error == null);
        waitFor(() -> saved[0]);
        // The same tab is selected again with the board nulled, so the board is fetched afresh
        // with the new picture.
        service.leaderboard = null;
        board.intervalTabs.getTabAt(1).select();
        // Waits for both the board and the picture, since the icon's bitmap may arrive after the
        // row is bound.
        waitFor(() -> service.leaderboard != null && ((BitmapDrawable) row(board, me).iconView.getDrawable()).getBitmap() != null);
        // Once the picture shows, the initials text is empty.
        assertEquals("", row(board, me).initialsView.getText().toString());
    }

    /**
     * Scans only the recycler's attached child views for a LeaderRowHolder whose name text equals
     * name; returns null when no attached row matches.
     */
    static LeaderRowHolder row(DateRangeDialog board, String name) {
        rows(board.recyclerView);
        for (int i = 0; i < board.recyclerView.getChildCount(); i++) {
            Object holder = board.recyclerView.getChildViewHolder(board.recyclerView.getChildAt(i));
            if (holder instanceof LeaderRowHolder && name.equals(((LeaderRowHolder) holder).nameView.getText().toString())) return (LeaderRowHolder) holder;
        }
        return null;
    }

    @Test
    public void aGroupIsCreatedAndDeleted() throws Exception {
        // Creating a group needs a signed-in user.
        signUp();
        LeaderGroupController groups = (LeaderGroupController) open("LeaderGroupController");
        // The leaderGroup menu item opens the create dialog, whose positive button is read next.
        shadowOf(host).clickMenuItem(com.welriria.SNT.R.id.leaderGroup);
        idle();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        Button create = alert.getButton(DialogInterface.BUTTON_POSITIVE);

        // Quotes are taken out of the name, which needs 6 characters.
        groups.groupNameField.setText("\"Ski\"");
        assertEquals("Ski", groups.groupNameField.getText().toString());
        // The name text field class is checked apart from any flag bits via TYPE_MASK_CLASS.
        assertFalse(create.isEnabled());
        assertEquals(InputType.TYPE_CLASS_TEXT, groups.groupNameField.getInputType() & InputType.TYPE_MASK_CLASS);
        // With its quotes removed this becomes "Ski Club North", 14 characters, which enables
        // Create.
        groups.groupNameField.setText("Ski Club \"North\"");
        assertTrue(create.isEnabled());
        click(alert, DialogInterface.BUTTON_POSITIVE);
        // Group creation finishes asynchronously; the service's groups list grows to one.
        waitFor(() -> service.groups.size() == 1);
        assertEquals("Ski Club North", service.groups.getMap(0).getString("group_name"));
        // Groups are listed in section 1 of the controller.
        assertEquals(1, groups.numberOfRowsInSection(1));

        // Removing the row first shows a confirmation whose positive button reads Delete; the
        // group goes only after it is pressed.
        groups.removeItemAt(new IndexPath(1, 0));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete", confirm.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        click(confirm, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> service.groups.size() == 0);
        assertEquals(0, groups.numberOfRowsInSection(1));
    }

    @Test
    public void aMemberIsAddedByEmailAndRemoved() throws Exception {
        signUp();
        // The group is created through the service directly, skipping the dialog tested above.
        service.createGroup("Family Trip");
        waitFor(() -> service.groups.size() == 1);
        LeaderGroupController groups = (LeaderGroupController) open("LeaderGroupController");
        // Tapping the group opens GroupMembersFragment, which at first lists only the owner.
        groups.tappedAt(new IndexPath(1, 0));
        idle();
        GroupMembersFragment members = (GroupMembersFragment) host.currentFragment();
        assertEquals(1, members.numberOfRowsInSection(0));

        shadowOf(host).clickMenuItem(com.welriria.SNT.R.id.leaderGroupMember);
        idle();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        // Add stays disabled while the email field is empty.
        assertFalse(alert.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // The mixed-case address still resolves to the seeded CarveQueen user, as asserted below.
        members.emailField.setText("Carve.Queen@example.com");
        click(alert, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> members.numberOfRowsInSection(0) == 2);
        // The owner's row is at index 0, so the added member is at index 1, pending acceptance.
        DataMap added = ((DataList) members.group.get("leadGroupMembers")).getMap(1);
        assertEquals("CarveQueen", added.getString("display_name"));
        assertEquals("PENDING_USER_ACCEPTANCE", added.getString("status"));
        // The owner's own row cannot be removed; the new member's can.
        assertFalse(members.canEditItemAt(new IndexPath(0, 0)));
        assertTrue(members.canEditItemAt(new IndexPath(0, 1)));

        // As with groups, removal waits on a confirmation dialog.
        members.removeItemAt(new IndexPath(0, 1));
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> members.numberOfRowsInSection(0) == 1);

        // Find in Contacts asks for the contacts first; once allowed, the picked contact's address is added.
        for (int tap = 0; tap < 2; tap++) {
            // Each pass opens the add dialog and presses its neutral button, Find in Contacts.
            shadowOf(host).clickMenuItem(com.welriria.SNT.R.id.leaderGroupMember);
            idle();
            click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEUTRAL);
            // The second pass stops after the click, so the picker intent it starts is the one
            // read below.
            if (tap > 0) break;
            // Without the permission, the first press only requests READ_CONTACTS and does not
            // start the picker.
            assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(host).getLastRequestedPermission().requestedPermissions[0]);
            assertFalse(Intent.ACTION_PICK.equals(shadowOf(host).getNextStartedActivity().getAction()));
            shadowOf(host.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        }
        // Once the permission is granted, the press starts an ACTION_PICK activity.
        assertEquals(Intent.ACTION_PICK, shadowOf(host).getNextStartedActivity().getAction());
        Uri contact = Uri.parse("content://com.android.contacts/data/1");
        // The cursor reports column 0 for any name and always returns the one address, so any
        // column lookup by the fragment yields it.
        shadowOf(host.getContentResolver()).setCursor(contact, new BaseCursor() {
            @Override public int getColumnIndex(String column) { return 0; }
            @Override public boolean moveToFirst() { return true; }
            @Override public String getString(int column) { return "carve.queen@example.com"; }
            @Override public void close() {}
        });
        // The pick result is handed to the fragment directly, with request code 121 and the
        // contact URI as its data.
        members.onActivityResult(121, Activity.RESULT_OK, new Intent().setData(contact));
        waitFor(() -> members.numberOfRowsInSection(0) == 2);

        // An address no user has is refused with the server's message.
        members.addMembersByEmail("nobody@example.com");
        // Waits for a showing dialog whose message names the refused address.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().contains("nobody@example.com"));
    }

    @Test
    public void theDisplaySettingIsStoredAndSent() throws Exception {
        String me = signUp();
        LeaderGroupController groups = (LeaderGroupController) open("LeaderGroupController");
        // The display row in section 0 opens a list dialog found by its "dialog" tag.
        groups.tappedAt(new IndexPath(0, groups.displayRow));
        idle();
        ListDialogFragment choices = (ListDialogFragment) host.getSupportFragmentManager().findFragmentByTag("dialog");
        ListView list = choices.getView().findViewById(com.welriria.SNT.R.id.listView);
        // Checking the second option picks the hide-name choice and closes the dialog.
        list.getAdapter().getView(1, null, list).findViewById(com.welriria.SNT.R.id.checkBox).performClick();
        idle();
        assertFalse(choices.isAdded());

        // The choice is stored locally as state 1 and sent to the server as hide_display_name.
        assertEquals(1, ((DataMap) AppPrefs.getObject("RT-LeaderboardHideUserName")).getInt("state"));
        waitFor(() -> Boolean.TRUE.equals(serverUser(me).get("hide_display_name")));
        postToday(800);
        service.refresh();
        // With the name hidden, "Racer Number 5" would appear as its initials "RN5".
        waitFor(() -> service.leaderboard != null && names(service.leaderboard).contains("RN" + users + ";"));
    }

    @Test
    public void sharingWithAGroupInvitesItsMembersAndSendsTheLocation() throws Exception {
        // Giving the seeded member a push device id lets the invitation be sent to that member.
        server.users.get("seed-user-carvequeen").put("pushwoosh_user_id", "device-of-carvequeen");
        signUp();
        service.createGroup("Powder Posse");
        waitFor(() -> service.groups.size() == 1);
        DataMap group = service.groups.getMap(0);
        DataMap emails = new DataMap();
        emails.put(new DataList(new StringAttribute("carve.queen@example.com")), "member_emails");
        // The bulk_add call adds members by email; the group's member list grows to owner plus
        // one.
        service.sendRequest(emails, "resorts/snowridge/user_groups/" + group.getString("group_id") + "/user_group_memberships/bulk_add", "POST");
        waitFor(() -> group.getList("leadGroupMembers").size() == 2);
        // The share count is reset before sharing starts.
        TrackingController.getInstance().shareCount = 0;

        // Sharing with a group sets bit 8 of the tracking mode and shows a dialog that is then
        // confirmed.
        service.setSharingGroup(group);
        assertEquals(8, TrackingController.getInstance().mode & 8);
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // The invitation is among the push service's sent messages.
        String link = "snowridge://leaderboard/?sharedGroup=" + group.getString("group_id");
        PushState push = PushState.getInstance();
        DataMap params = new DataMap();
        // The history request carries the push service's auth token and the application code in
        // the shape its getPushHistory call takes.
        params.put(push.authToken, "auth");
        params.put("SNOWR-00001", "value");
        DataMap history = new DataMap();
        history.put(params, "request");
        // Polls at most 20 times, 200 ms apart (about 4 seconds), until the newest message's url
        // equals the invitation link.
        for (int i = 0; i < 20 && !link.equals(((DataList) push.messageSections.get(0)).size() > 0
                ? ((DataList) push.messageSections.get(0)).getMap(0).getString("url") : null); i++) {
            push.postRequest(history, "https://cp.pushwoosh.com/json/1.3/getPushHistory");
            Thread.sleep(200);
            idle();
        }
        assertEquals(link, ((DataList) push.messageSections.get(0)).getMap(0).getString("url"));

        // A location post should be sent and clear pending, leaving a last-sync time after the
        // epoch.
        LocationSyncWorker.getInstance().postLocation(39.61, -106.36);
        waitFor(() -> LocationSyncWorker.getInstance().pending == null && LocationSyncWorker.getInstance().lastSync.getTime() > 0);
    }

    @Test
    public void anOpenedInvitationSharesWithItsGroupOnceAccepted() throws Exception {
        signUp();
        service.createGroup("Invited Crew");
        waitFor(() -> service.groups.size() == 1);
        DataMap group = service.groups.getMap(0);
        // Sharing is reset to group 0 so only the opened link can turn it on.
        TrackingController.getInstance().setSharingGroupId(0);
        for (String id : new String[] { "abc", group.getString("group_id") }) {
            // groupsDate is compared by reference, so the wait ends when the link's handling
            // stores a new Date after refetching groups.
            Date fetched = service.groupsDate;
            host.handleLink(new Intent(Intent.ACTION_VIEW, Uri.parse("snowridge://leaderboard/?sharedGroup=" + id)));
            click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
            waitFor(() -> service.groupsDate != fetched);
            // A group id that is not a number changes nothing; the group's own shares with it, as the maps' menu does.
            assertEquals(id.equals("abc") ? null : group, service.sharingGroup);
            // Only the real group id sets bit 8; "abc" leaves the mode bit at 0 and sharingGroup
            // null.
            assertEquals(id.equals("abc") ? 0 : 8, TrackingController.getInstance().mode & 8);
        }
    }

    // Rules

    @Test
    public void seasonsAreNamedByTheYearTheyStart() throws Exception {
        DateRangeDialog board = (DateRangeDialog) open("DateRangeDialog");
        int year = AppContext.trackSettings.currentSeasonYear;
        // Span mode 4 with offset 0 is the current season; a season starting in 2020 is named
        // "2020-21".
        board.updateSpanDisplay(4, 0);
        assertEquals(String.format("%d-%02d", year, (year + 1) % 100), board.spanText.getText().toString());
        // An older season sets seasonYear but leaves spanText empty.
        board.updateSpanDisplay(4, 1);
        assertEquals(String.format("%d-%02d", year - 1, year % 100), board.seasonYear);
        assertEquals("", board.spanText.getText().toString());
        // Past the base year (2020) the oldest season is taken.
        board.updateSpanDisplay(4, 40);
        // An offset of 40 seasons back is held at the oldest season.
        assertEquals("2020-21", board.seasonYear);
        // dateFrom takes day, month and year, so the season runs from 1 November to 14 May of the
        // next year.
        ValuePair range = AppContext.trackSettings.seasonRange(2020);
        assertEquals(ApiUtils.dateFrom(1, 11, 2020), range.first);
        assertEquals(ApiUtils.dateFrom(14, 5, 2021), range.second);
        // The key "1" is the second year in the list, 2019, named "2019-20".
        assertEquals("2019-20", AppContext.trackSettings.seasonNames(java.util.List.of(2020, 2019), false).getString("1"));
    }

    @Test
    public void aWeekRunsFromSundayToSaturday() throws Exception {
        DateRangeDialog board = (DateRangeDialog) open("DateRangeDialog");
        // Span mode 2 with offset 0 is the current week, written to queryParams as ISO-8601
        // strings with an offset.
        board.updateSpanDisplay(2, 0);
        GregorianCalendar start = new GregorianCalendar();
        start.setTime(new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").parse(service.queryParams.getString("start_date")));
        GregorianCalendar end = new GregorianCalendar();
        end.setTime(new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").parse(service.queryParams.getString("end_date")));
        assertEquals(Calendar.SUNDAY, start.get(Calendar.DAY_OF_WEEK));
        assertEquals(Calendar.SATURDAY, end.get(Calendar.DAY_OF_WEEK));
        assertFalse(start.getTime().after(new Date()));
        // Start and end fall on Sunday and Saturday of the same week, less than seven days apart.
        assertTrue(end.getTimeInMillis() - start.getTimeInMillis() < 7 * AppContext.dayMillis);
        // The week still covers today: its start is not later than now and its end is after this
        // time yesterday.
        assertTrue(end.getTime().after(new Date(System.currentTimeMillis() - AppContext.dayMillis)));
    }

    @Test
    public void customDatesStayInTheSeasonAndInOrder() throws Exception {
        DateRangeDialog board = (DateRangeDialog) open("DateRangeDialog");
        ValuePair season = AppContext.trackSettings.seasonRange(AppContext.trackSettings.currentSeasonYear);
        // Both pickers are limited to the current season's range.
        assertEquals(((Date) season.first).getTime(), board.startPicker.getMinDate());
        assertEquals(((Date) season.second).getTime(), board.endPicker.getMaxDate());

        GregorianCalendar day = new GregorianCalendar();
        day.setTime(new Date(((Date) season.first).getTime() + 10 * AppContext.dayMillis));
        // DatePicker months count from 0, as Calendar does, so no +1 here.
        board.startPicker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // Choosing a start day raises the end picker's minimum to that day, so the end cannot come
        // before the start.
        assertEquals(ApiUtils.dateFrom(day.get(Calendar.DAY_OF_MONTH), day.get(Calendar.MONTH) + 1, day.get(Calendar.YEAR)).getTime(),
                board.endPicker.getMinDate());

        // The popup opens from the custom span and keeps the dates it closes with.
        board.selectSpanTab(0);
        // Tapping the span text with the custom tab selected opens the date popup.
        board.spanText.performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        popup.dismiss();
        idle();
        // Closing the popup stores the chosen start and sends it as start_date.
        assertEquals(board.endPicker.getMinDate(), AppPrefs.getDate("RT-LeaderBoardCustomStartDate").getTime());
        assertEquals(DateUtils.formatDate(AppPrefs.getDate("RT-LeaderBoardCustomStartDate")), service.queryParams.getString("start_date"));
        // No foreground is left on the root view after the popup closes.
        assertNull(host.findViewById(com.welriria.SNT.R.id.rootView).getForeground());
    }

    /**
     * Returns the first server user whose display_name equals name, or null if there is none.
     */
    Map<String, Object> serverUser(String name) {
        for (Map<String, Object> user : server.users.values()) if (name.equals(user.get("display_name"))) return user;
        return null;
    }
}
