/*
 * Robolectric tests that drive the settings pages and the push screen through the host activity,
 * backed by a local server. Each test first clears PushState's singleton, so topics, prefs and
 * fetch state are rebuilt from scratch. The helpers tap preferences and read their summaries, open
 * the push screen on its topics tab, find a topic's switch by its label, and read the device's
 * saved tags straight from the server. Some tests advance the main looper's clock with idleFor to
 * pass the app's delays: the topic save delay, the permission checks, and stopping a page so its
 * changes apply.
 */
package com.welriria.apis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.google.android.material.tabs.TabLayout;
import com.welriria.SNT.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.account.AppContext;
import app.account.AppPrefs;
import app.account.PushState;
import app.account.TrackingController;
import data.DataMap;
import run.AppTest;
import ui.HostActivity;

/** Push topics and messages, and the settings pages, from the main menu, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PushSettingsTest extends AppTest {

    @Before
    public void start() throws Exception {
        // Each test starts with the push state of a fresh start.
        Field instance = PushState.class.getDeclaredField("instance");
        // Sets the private static "instance" field to null through reflection, so the next
        // PushState.getInstance() builds a new state.
        instance.setAccessible(true);
        instance.set(null, null);
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
    }

    // Helpers

    private static String summary(SettingsFragment page, String key) {
        // Returns null when the page has no such preference, which lets tests assert that a screen
        // is absent. A preference whose summary is null gives the text "null".
        Preference preference = page.findPreference(key);
        return preference == null ? null : String.valueOf(preference.getSummary());
    }

    /** Taps a preference of the page and gives the page on top afterwards. */
    private SettingsFragment tap(SettingsFragment page, String key) {
        // Calls the click handler directly rather than touching a view. The cast throws if the
        // fragment on top afterwards is not a SettingsFragment.
        page.onPreferenceTreeClick(page.findPreference(key));
        idle();
        return (SettingsFragment) host.currentFragment();
    }

    /** The push screen on its topics tab, with the topics loaded. */
    private PushViewController topicsTab() throws InterruptedException {
        PushViewController push = (PushViewController) open("PushViewController");
        // Waits until all four topics have loaded and no fetch is running. The tab at index 1
        // holds the topics.
        waitFor(() -> PushState.getInstance().topics.size() == 4 && !PushState.getInstance().fetching);
        TabLayout tabs = push.getView().findViewById(R.id.pushTab);
        tabs.getTabAt(1).select();
        rows(push.recyclerView);
        return push;
    }

    /** The switch of the topic row that shows the name. */
    private static PushSwitchHolder topic(PushViewController push, String name) {
        // Only rows attached to the RecyclerView are searched, so a topic scrolled off screen is
        // reported as missing.
        for (int i = 0; i < push.recyclerView.getChildCount(); i++) {
            Object holder = push.recyclerView.getChildViewHolder(push.recyclerView.getChildAt(i));
            if (holder instanceof PushSwitchHolder && name.equals(((PushSwitchHolder) holder).labelView.getText().toString()))
                return (PushSwitchHolder) holder;
        }
        throw new AssertionError("no topic " + name);
    }

    private static String post(String path, String json) throws Exception {
        // Returns only the body. A status of 400 or more makes getInputStream throw, so a failed
        // call raises an exception here.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String deviceTags() throws Exception {
        // Asks the server for the tags stored under this device's "RT-PushDeviceID". The tests
        // then look for topic values in the JSON that comes back.
        return post("/json/1.3/getTags", "{\"request\":{\"application\":\"SNOWR-00001\",\"hwid\":\"" + AppPrefs.getString("RT-PushDeviceID") + "\"}}");
    }

    // Jobs

    @Test
    public void theSettingsPagesOpenWithTheirSummaries() throws Exception {
        SettingsFragment main = (SettingsFragment) open("SettingsFragment");
        assertEquals("Settings", host.titleBar.getTitle().toString());
        // Summaries follow "Label:  value", with two spaces after the colon.
        assertEquals("Units:  Metric (meters, kilometers)", summary(main, "RT-DisplayMetric"));
        assertEquals("Usage Data:  Share anonymous usage data", summary(main, "RT-AnalyticsAllowed"));
        assertEquals("Profile & Account:  not signed in", summary(main, "pref_manageAccount"));

        SettingsFragment track = tap(main, "preferences_track");
        assertEquals("Tracking", host.titleBar.getTitle().toString());
        assertEquals("Track Storage:  On this device", summary(track, "RT-UseCloud"));
        assertEquals("Low Battery:  Below 10 percent", summary(track, "RT-BatteryLevel"));
        assertEquals("Auto-Suspend:  Suspend tracking and sharing", summary(track, "RT-AutoSuspend"));
        assertEquals("Replay Rate:  Real time", summary(track, "RT-TrackReplayRate"));

        // Going back returns to the main settings page, which is then on top for the next tap.
        host.getOnBackPressedDispatcher().onBackPressed();
        idle();
        SettingsFragment refresh = tap((SettingsFragment) host.currentFragment(), "preferences_refresh");
        // Only the screens the menu has keep an interval.
        assertEquals("0 min", summary(refresh, "RT-RefreshIntervalLifts"));
        assertEquals("0 min", summary(refresh, "RT-RefreshIntervalCams"));
        assertEquals(null, summary(refresh, "RT-RefreshIntervalDeals"));
        assertEquals(null, summary(refresh, "RT-RefreshIntervalParking"));
    }

    @Test
    public void anIntervalPickedIsStoredSummarisedAndBroadcastOnStop() throws Exception {
        // The receiver records every settingsChangedAction broadcast, so the test can check when
        // the change is announced.
        SettingsFragment refresh = tap((SettingsFragment) open("SettingsFragment"), "preferences_refresh");
        List<String> heard = new ArrayList<>();
        AppContext.broadcastManager.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { heard.add(intent.getAction()); }
        }, new IntentFilter(SettingsFragment.settingsChangedAction));

        tap(refresh, "RT-RefreshIntervalLifts");
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(picker instanceof RefreshIntervalPickerDialog);
        // From 0:00, a move of the minute to 1 steps to 5.
        picker.updateTime(1, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(3_900_000L, AppPrefs.getLong("RT-RefreshIntervalLifts"));
        assertEquals("1 hr 5 min", summary(refresh, "RT-RefreshIntervalLifts"));
        // Nothing is broadcast while the page stays open. Exactly one broadcast comes once back
        // closes it.
        assertTrue(heard.isEmpty());

        host.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertEquals(1, heard.size());

        // The defaults are -1 again for every interval.
        refresh = tap((SettingsFragment) host.currentFragment(), "preferences_refresh");
        // After a reset, the stored value -1 is shown as "0 min".
        tap(refresh, "pref_refreshDefaults");
        assertEquals(-1L, AppPrefs.getLong("RT-RefreshIntervalLifts"));
        assertEquals("0 min", summary(refresh, "RT-RefreshIntervalLifts"));
    }

    @Test
    public void aTopicSwitchedIsSavedToTheServerAfterTheDelay() throws Exception {
        PushViewController push = topicsTab();
        String rows = rows(push.recyclerView);
        // The rows list the topics in this order, followed by the near-resort topic.
        assertTrue(rows, rows.startsWith("Snow and Conditions|Lift Openings and Holds|Events and Deals|All topics while I'm near Snowridge Mountain"));
        // Lifts is turned on, while events is turned on and then off again, so the save has to
        // carry only the final state.
        topic(push, "Lift Openings and Holds").switchView.setChecked(true);
        topic(push, "Events and Deals").switchView.setChecked(true);
        topic(push, "Events and Deals").switchView.setChecked(false);
        // At 1.5 s nothing is saved yet, and 0.6 s later it is, so the save delay lies between 1.5
        // s and 2.1 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(0, PushState.getInstance().prefs.getInt("lifts", 0));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(1, PushState.getInstance().prefs.getInt("lifts", 0));
        // The server receives the save on its own schedule, so its tags are polled until they show
        // lifts on and events off.
        waitFor(() -> {
            try { return deviceTags().contains("\"lifts\":1,\"events\":0"); } catch (Exception e) { return false; }
        });
        assertTrue(deviceTags(), deviceTags().contains("\"snow\":0"));
        // Away from the resort the near-resort topic shows off; the user's choice (on from the start) stays.
        assertTrue(AppPrefs.getBoolean("RT-InResortPushAllowed"));
    }

    @Test
    public void topicsOpenedWithHideHeaderShowNoMessagesTab() {
        DataMap args = new DataMap();
        // The hideHeader flag makes the screen hide its header group, which holds the tabs.
        args.putBoolean(true, "hideHeader");
        host.pushFragment(PushViewController.newInstance(args));
        idle();
        assertEquals(View.GONE, host.currentFragment().getView().findViewById(R.id.headerGroup).getVisibility());
    }

    @Test
    public void thePermissionDialogShowsOnceWhenNotificationsAreOff() throws Exception {
        PushViewController push = topicsTab();
        NotificationManager notes = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // ShadowDialog.reset clears the dialogs recorded so far, so the count below covers only
        // the dialog this switch opens.
        shadowOf(notes).setNotificationsEnabled(false);
        ShadowDialog.reset();

        PushSwitchHolder lifts = topic(push, "Lift Openings and Holds");
        // While notifications are off, the switch flips back and the topic stays disabled. Only
        // the dialog's positive button requests POST_NOTIFICATIONS.
        lifts.switchView.setChecked(true);
        assertFalse(lifts.switchView.isChecked());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(host).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(PushState.getInstance().topics.getMap(1).getBoolean("enabled"));
    }

    @Test
    public void theMessageHistoryShowsTheNewestMessagesByDay() throws Exception {
        // A message the resort sends now comes first.
        post("/json/1.3/createMessage", "{\"request\":{\"application\":\"SNOWR-00001\",\"auth\":\"snowridge-push-api\",\"notifications\":"
                + "[{\"android_header\":\"Night Skiing\",\"content\":{\"en\":\"Lights on until 9 PM.\"},\"send_date\":\"now\"}]}}");
        PushViewController push = (PushViewController) open("PushViewController");
        // lastFetch stays at time 0 until a history fetch succeeds, so a nonzero value means the
        // messages are in.
        waitFor(() -> PushState.getInstance().lastFetch.getTime() > 0);
        String rows = rows(push.recyclerView);
        // A "Today" day header leads, with the new message first under it. The older messages
        // follow in the order matched below.
        assertTrue(rows, rows.startsWith("Today|Night Skiing|Lights on until 9 PM."));
        assertTrue(rows, rows.matches(".*\\|Powder Morning\\|.*\\|Wind Hold\\|.*\\|Torchlight Parade\\|.*"));
    }

    // The rules they rest on

    @Test
    public void theIntervalPickerStepsByFiveMinutesAndNeverReachesZero() {
        // The picker starts at 0:10 with the title "Lifts". Each onTimeChanged compares the new
        // minute with the stored one and moves a full five minutes in that direction.
        RefreshIntervalPickerDialog dialog = new RefreshIntervalPickerDialog(host, new TimeSetListener(new SettingsFragment()), 0, 10, "Lifts");
        assertEquals("Lifts Refresh Interval", dialog.title);
        TimePicker picker = new TimePicker(host);
        // 11 after 10 steps up to 15, and 14 then steps back down to 10.
        dialog.onTimeChanged(picker, 0, 11);
        assertEquals(15, picker.getMinute());
        dialog.onTimeChanged(picker, 0, 14);
        assertEquals(10, picker.getMinute());
        // From minute 0, a wheel wrap to 1:59 reads as a step down and lands on 55.
        dialog.minute = 0;
        dialog.onTimeChanged(picker, 1, 59);
        assertEquals(55, picker.getMinute());
        // From 0:05, a step down would reach 0:00, so it stays at 5.
        dialog.minute = 5;
        dialog.onTimeChanged(picker, 0, 4);
        assertEquals(5, picker.getMinute());
    }

    @Test
    public void theDistanceTopicAsksForTheLocationFirst() throws Exception {
        PushViewController push = topicsTab();
        PushSwitchHolder distance = topic(push, "All topics while I'm near Snowridge Mountain");
        // Without the fine location permission, the switch flips back and the permission is
        // requested instead.
        distance.switchView.setChecked(true);
        assertFalse(distance.switchView.isChecked());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(host).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Once the permission is granted, turning the switch on sets the allowance again within
        // the 3 s the clock is moved.
        AppPrefs.putBoolean("RT-InResortPushAllowed", false);
        distance.switchView.setChecked(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(AppPrefs.getBoolean("RT-InResortPushAllowed"));
    }

    @Test
    public void aFailedHistoryLoadIsToldAndTrackingSettingsApplyOnStop() throws Exception {
        // A wrong token makes the history load fail, which shows an alert and leaves lastFetch at
        // 0.
        PushState.getInstance().authToken = "wrong";
        open("PushViewController");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Unable to retrieve notifications.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(0, PushState.getInstance().lastFetch.getTime());

        SettingsFragment track = tap((SettingsFragment) open("SettingsFragment"), "preferences_track");
        ((ListPreference) track.findPreference("RT-BatteryLevel")).setValue("3");
        assertEquals("Low Battery:  Below 30 percent", summary(track, "RT-BatteryLevel"));
        host.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertEquals(0.3f, TrackingController.getInstance().batteryMode, 0.0001f);
    }
}
