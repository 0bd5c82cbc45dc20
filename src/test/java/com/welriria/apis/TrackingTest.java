/*
 * Robolectric tests that drive the host activity through the track screen: switching tracking on,
 * recording simulated GPS locations, then checking the stored log, its GPX, KML and Strava
 * exports, the leaderboard milestones, the 3D map image and the battery rules. The singletons
 * involved (tracking controller, leaderboard service, TrackStore.current, FileProvider's root
 * cache) are static and would carry one test's state into the next, so start resets them before
 * building a fresh activity. Most tests chain the same helpers: recordToday switches on, calls
 * ride between the two switch taps and switches off; openToday taps the day's row; tap and row
 * reach the rows; sharedText reads the exported file.
 */
package com.welriria.apis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.PowerManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.welriria.SNT.R;
import com.welriria.cells.MultiActionReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.account.ApiUtils;
import app.account.AppContext;
import app.account.AppPrefs;
import app.account.AppSession;
import app.account.LeaderboardService;
import app.account.TrackingController;
import core.TrackStore;
import data.DataList;
import data.DataMap;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import run.AppTest;
import server.TrackingRoutes;
import ui.HostActivity;

/** Tracking, the track logs and their exports, the 3D map and Strava, from the main menu. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest extends AppTest {
    /**
     * Kept past setup so the Strava test can deliver the consent page's return link to this same
     * activity with newIntent.
     */
    private ActivityController<HostActivity> controller;

    @Before
    public void start() throws Exception {
        // The season preference must be written before applySeason, which reads it into the track
        // settings.
        Application app = RuntimeEnvironment.getApplication();
        // Winter: the logs are split into runs.
        AppPrefs.putString("RT-ActiveSeason", "1");
        AppContext.trackSettings.applySeason();
        // Permission and an enabled GPS provider let the switch start tracking; the switch test
        // later denies the permission to reach the refusal path.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Each test starts with tracking off, no milestones and the logs of its own (new) files folder.
        TrackingController.getInstance().setMode(0);
        // Cleared so milestone counts in the leaderboard test come only from the day it posts.
        LeaderboardService.getInstance().achievements = new DataList();
        // Resets the battery fields that the battery rules test changes on the shared controller.
        TrackingController.getInstance().batteryLevel = 1;
        TrackingController.getInstance().batteryMode = 0;
        // The three private fields are emptied in place by runtime type: a Boolean is set false, a
        // List is cleared, and anything else is cast to DataList and its items cleared, so each
        // field is expected to be non-null and of one of these types.
        for (String name : new String[] { "loaded", "logs", "days" }) {
            Field field = TrackStore.class.getDeclaredField(name);
            field.setAccessible(true);
            Object value = field.get(TrackStore.current);
            if (value instanceof Boolean) field.set(TrackStore.current, false);
            else if (value instanceof List) ((List<?>) value).clear();
            else ((DataList) value).items.clear();
        }
        // FileProvider keeps the first test's folders; each test has its own.
        Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, hence the reflection and the null receiver passed to
        // get.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // setup takes the activity through create, start and resume; host is the field the shared
        // helpers use.
        controller = Robolectric.buildActivity(HostActivity.class).setup();
        host = controller.get();
    }

    // Helpers

    @SuppressWarnings("unchecked")
    private static <T extends BaseCellViewHolder> T row(GroupedListController list, int section, int row) {
        // The recycler view is laid out first so a holder exists for the index path; the unchecked
        // cast makes a wrong holder type fail at the caller's assignment.
        layout(list.recyclerView);
        return (T) list.viewForSectionRow(new IndexPath(section, row));
    }

    private static Location fix(long time, double latitude, double altitude) {
        // All points share longitude -106.35, accuracy 5 m and speed 8 m/s; only time, latitude
        // and altitude vary.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setTime(time);
        // Elapsed time in nanoseconds is the millisecond time times 1,000,000, so 1,000 ms becomes
        // 1,000,000,000 ns.
        location.setElapsedRealtimeNanos(time * 1000000L);
        location.setLatitude(latitude);
        location.setLongitude(-106.35);
        location.setAltitude(altitude);
        location.setAccuracy(5);
        location.setSpeed(8);
        return location;
    }

    /**
     * Rides a lift up to 2300 m and skis to 2100 m (with a wobble of 8 m on the way), rides up to
     * 2200 m and skis to 2100 m, then climbs 15 m and slides 20 m: two runs, of 200 m (30 fixes)
     * and 100 m (21 fixes), one fix a second of 8 m/s.
     */
    private static void ride() {
        LocationManager locations = (LocationManager) AppContext.context.getSystemService(Context.LOCATION_SERVICE);
        // time is advanced by 1,000 ms before each location, so the first point is one second
        // after now.
        long time = System.currentTimeMillis();
        double latitude = 39.59, altitude = 2000;
        // Each leg is a count of points and a height step per point; from 2000 m, 30 × 10 reaches
        // 2300 m, then 15 × -10, 2 × 4, 2 × -4 and 10 × -5 reach 2100 m in 29 steps, which with
        // the top makes run 1's 30 points; 10 × 10 and 20 × -5 give run 2's 21 points; 94 points
        // in all.
        double[][] legs = { { 30, 10 }, { 15, -10 }, { 2, 4 }, { 2, -4 }, { 10, -5 }, { 10, 10 }, { 20, -5 }, { 3, 5 }, { 2, -10 } };
        for (double[] leg : legs) {
            for (int i = 0; i < leg[0]; i++) {
                altitude += leg[1];
                // Latitude moves 0.0002 per descending point and 0.0001 per climbing one, so after
                // the first climb it is 39.59 + 30 × 0.0001 = 39.593, where the exports place run
                // 1's top.
                latitude += leg[1] < 0 ? 0.0002 : 0.0001;
                shadowOf(locations).simulateLocation(fix(time += 1000, latitude, altitude));
            }
        }
        // The simulated locations are only handled once the main looper runs.
        idle();
    }

    /** A row or button tapped after the lists' double-tap guard (one second). */
    private static void tap(View view) {
        // The simulated clock moves two seconds, past the one-second guard, so back-to-back taps
        // are not taken as a double tap.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        view.performClick();
        idle();
    }

    private static String title(AlertDialog alert) {
        // The title is read from appcompat's alertTitle view of the dialog.
        return ((TextView) alert.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    /** Switches tracking on from today's row of the track screen, rides, and switches it off. */
    private TrackViewController recordToday() {
        TrackViewController screen = open("TrackViewController");
        TrackTodayViewHolder today = row(screen, TrackViewController.sectionIndex(screen, "track_today"), 0);
        today.trackSwitch.performClick();
        // Bit 4 of mode is set while tracking records and cleared once it is switched off.
        assertEquals(4, TrackingController.getInstance().mode & 4);
        ride();
        // The row is looked up again so the click reaches the holder now bound to today's row.
        today = row(screen, TrackViewController.sectionIndex(screen, "track_today"), 0);
        today.trackSwitch.performClick();
        idle();
        assertEquals(0, TrackingController.getInstance().mode & 4);
        return screen;
    }

    /** The detail of today's log, opened from its row of the track screen. */
    private TrackDetailController openToday(TrackViewController screen) {
        // Row 1 of the logs section is today's day row, the same row the recording test reads.
        RowHolder day = row(screen, TrackViewController.sectionIndex(screen, "track_logs"), 1);
        tap(day.itemView);
        // The tap pushes the log detail as the current fragment; any other fragment fails the
        // cast.
        return (TrackDetailController) host.currentFragment();
    }

    /** The text of the file a sharing intent (chooser around ACTION_SEND) carries. */
    private static String sharedText(Intent chooser) throws Exception {
        // The chooser wraps the ACTION_SEND intent, whose stream URI's last segment names the file
        // in the cache's share folder.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        File file = new File(new File(AppContext.context.getCacheDir(), "share"), uri.getLastPathSegment());
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    // Jobs

    @Test
    public void trackingRecordsTodaysLogWithItsRuns() throws Exception {
        TrackViewController screen = recordToday();
        DataMap log = TrackStore.current.load(TrackStore.nameFor(new java.util.Date()));
        // 94 stored points, one per simulated location of ride.
        assertEquals(94, ((DataList) log.get("logPoints")).size());
        DataList runs = (DataList) log.get("logRuns");
        assertEquals(2, runs.size());
        assertEquals(200, runs.getMap(0).getNumber("trackDrop"), 0.5);
        // End minus start index is 29 for run 1's 30 points, from 2300 m down to 2100 m.
        assertEquals(29, runs.getMap(0).getInt("trackEndPoint") - runs.getMap(0).getInt("trackStartPoint"));
        assertEquals(100, runs.getMap(1).getNumber("trackDrop"), 0.5);
        // 200 + 100 m from the two runs; the final 15 m climb and 20 m slide add no run.
        assertEquals(300, log.getNumber("logDrop"), 1);

        // Today's figures and the day's row.
        TrackTodayViewHolder today = row(screen, TrackViewController.sectionIndex(screen, "track_today"), 0);
        // The second figure of today's row is the run count.
        assertEquals("2", today.valueViews[1].getText().toString());
        assertEquals("Start Tracking", today.bannerView.getText().toString());
        RowHolder day = row(screen, TrackViewController.sectionIndex(screen, "track_logs"), 1);
        // The day's row joins the log's title and its run count with a colon and two spaces.
        assertEquals(TrackStore.titleFor(log) + ":  2 runs", day.detailText.getText().toString());
    }

    @Test
    public void theExportsHoldTheCheckedRunsAndTheChoiceIsStored() throws Exception {
        TrackViewController screen = recordToday();
        TrackDetailController detail = openToday(screen);
        // Run 2 is left out.
        RowViewHolder run = row(detail, 1, 1);
        ((CheckBox) run.boundItem).performClick();

        // Row 2 of the detail's first section is the GPX export; row 1 is KML.
        tap(row(detail, 0, 2).itemView);
        String gpx = sharedText(shadowOf(host).getNextStartedActivity());
        assertTrue(gpx.startsWith(ApiUtils.readAsset("gpx_prefix.txt")));
        assertTrue(gpx.endsWith("</trkseg></trk>\n</gpx>"));
        // Splitting on "<trk>" gives one piece more than there are tracks, so one track means only
        // the checked run was written.
        assertEquals(1, gpx.split("<trk>").length - 1);
        assertTrue(gpx.contains("<trk><name>Unknown Lift</name><number>0</number><trkseg>\n"));
        // Run 1 falls from 2300 m to 2100 m in 30 fixes of 8 m/s.
        assertEquals(30, gpx.split("<trkpt ").length - 1);
        // Run 1's first point is the top at latitude 39.593 and 2300 m, written with seven
        // decimals.
        assertTrue(gpx.contains("<trkpt lat=\"39.5930000\" lon=\"-106.3500000\"><ele>2300.0</ele><time>"));
        assertTrue(gpx.contains("<ele>2100.0</ele><time>"));
        assertTrue(gpx.contains("</time><speed>8.00</speed></trkpt>"));

        tap(row(detail, 0, 1).itemView);
        Intent chooser = shadowOf(host).getNextStartedActivity();
        // The MIME type is set on the inner send intent, not on the chooser.
        assertEquals("application/vnd.google-earth.kml+xml", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        String kml = sharedText(chooser);
        assertTrue(kml.contains("<Folder id=\"my_tracks\">"));
        assertEquals(1, kml.split("<Placemark>").length - 1);
        assertTrue(kml.contains("<name>Run 1</name>"));
        assertTrue(kml.contains("-106.3500000,39.5930000,2300.0\n"));

        // Leaving the detail stores the choice: the day counts one run of two, and 200 m.
        host.getOnBackPressedDispatcher().onBackPressed();
        // Idle lets the back navigation finish before the track screen is read.
        idle();
        screen = (TrackViewController) host.currentFragment();
        RowHolder day = row(screen, TrackViewController.sectionIndex(screen, "track_logs"), 1);
        assertTrue(day.detailText.getText().toString().endsWith("1 of 2 runs"));
        // The stored log is the plist named after today in the store's folder.
        DataMap stored = (DataMap) plist.XmlCodec.read(new java.io.FileInputStream(
                new File(TrackStore.current.folder(), TrackStore.nameFor(new java.util.Date()) + ".plist")));
        // Index 1 is run 2, the one unchecked in the detail.
        assertFalse(((DataList) stored.get("logRuns")).getMap(1).getBool("trackEnabled"));
        // With run 2 left out, the day's drop is run 1's 200 m alone.
        assertEquals(200, stored.getNumber("logDrop"), 0.5);
    }

    @Test
    public void aRunStartingAtALiftsTopIsFromThatLift() throws Exception {
        // Run 2 starts by Meadow Triple's top (the lifts report's segments); run 1 far from every lift.
        AppSession.getInstance().fetch(true);
        // The lifts report must have loaded its segments before recording, so run 2 can be matched
        // to a lift's top.
        waitFor(() -> !AppSession.getInstance().segments.items.isEmpty());
        TrackDetailController detail = openToday(recordToday());
        assertFalse(((RowViewHolder) row(detail, 1, 0)).textDetail.getText().toString().contains("From "));
        assertTrue(((RowViewHolder) row(detail, 1, 1)).textDetail.getText().toString().startsWith("From Meadow Triple\n"));
        tap(row(detail, 0, 2).itemView);
        String gpx = sharedText(shadowOf(host).getNextStartedActivity());
        // Each exported track carries the lift it starts from and its run index.
        assertTrue(gpx.contains("<trk><name>Unknown Lift</name><number>0</number>"));
        assertTrue(gpx.contains("<trk><name>Meadow Triple</name><number>1</number>"));
    }

    @Test
    public void aLogIsPostedToTheLeaderboardOnceSignedInAndReachesMilestones() throws Exception {
        TrackViewController screen = recordToday();
        TrackDetailController detail = openToday(screen);
        // Row 3 of the detail's first section posts the log to the leaderboard.
        tap(row(detail, 0, 3).itemView);
        // Signed out: the alert offers to sign in.
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Leaderboard Error", title(alert));
        // The alert is answered with its negative button; the sign-in happens next through signUp.
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        signUp();
        tap(row(detail, 0, 3).itemView);
        // Posting runs off the main thread, so the test waits for the toast rather than idling
        // once.
        waitFor(() -> "Statistics Posted to Leaderboard".equals(ShadowToast.getTextOfLatestToast()));

        // Back on the track screen, the milestones count the posted day and its 300 m.
        host.getOnBackPressedDispatcher().onBackPressed();
        screen = (TrackViewController) host.currentFragment();
        // The milestones are refetched after the post; five are listed.
        waitFor(() -> LeaderboardService.getInstance().achievements.size() == 5);
        TrackViewController shown = screen;
        int milestones = TrackViewController.sectionIndex(shown, "track_milestones");
        AchievementRowHolder first = row(shown, milestones, 0), vertical = row(shown, milestones, 2);
        assertEquals("First Tracks", first.achievementView.getText().toString());
        assertEquals(View.VISIBLE, first.checkView.getVisibility());
        // Row 2 is the vertical milestone, 300 m of its 10,000 so far, not yet reached.
        assertEquals("300 / 10,000", vertical.rankView.getText().toString());
        assertEquals(View.INVISIBLE, vertical.checkView.getVisibility());
    }

    /**
     * Native graphics mode makes the JPEG decode and pixel reads return drawn colours.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theThreeDMapDrawsTheRunsAndTheLiftsOnItsBaseImage() throws Exception {
        // A device that shows 3D maps, and the lifts report.
        AppContext.supports3d = true;
        AppSession.getInstance().fetch(true);
        waitFor(() -> !AppSession.getInstance().segments.items.isEmpty());
        TrackViewController screen = recordToday();
        RowHolder day = row(screen, TrackViewController.sectionIndex(screen, "track_logs"), 1);
        // The 3D button sits in the day's row itself and opens the map fragment.
        tap(day.itemView.findViewById(R.id.button3d));
        TrackMapFragment map = (TrackMapFragment) host.currentFragment();

        // The drawn base image is written to the cache as TerrainBase.jpg; its width is 512.
        byte[] jpeg = Files.readAllBytes(new File(host.getCacheDir(), "TerrainBase.jpg").toPath());
        Bitmap drawn = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(512, drawn.getWidth());
        // Run 1 lies along longitude -106.35 (x 320) from latitude 39.593 north (y 111 to 159 from
        // the south, the image's bottom), in the track colour over the base image's snow grey.
        int base = drawn.getPixel(20, 20), onRun = drawn.getPixel(320, 512 - 130);
        // The low byte of a pixel is its blue channel, close to 240 on the untouched base.
        assertTrue(Math.abs((base & 0xff) - 240) < 8);
        // Bits 16 to 23 are red, low on the track line; y is counted from the top, so 512 - 130 is
        // 130 from the south.
        assertTrue((onRun >> 16 & 0xff) < 150);
        // Ridge Quad's line runs from x 414, y 342 to x 381, y 469 (from the south), in yellow.
        assertTrue((drawn.getPixel(397, 512 - 408) & 0xff) < 200);
        // The scene gets its single child once the map has loaded.
        waitFor(() -> map.sceneView.getScene().getChildren().size() == 1);
    }

    @Test
    public void stravaConnectsAndUploadsTheLog() throws Exception {
        host.pushFragment(new StravaFragment());
        idle();
        tap(host.currentFragment().requireView().findViewById(R.id.connect));
        // The connect button's browser intent is started from the application, not the activity.
        Intent browser = shadowOf(host.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());

        // The user allows it on the consent page, which leads back to the app's link.
        OkHttpClient http = new OkHttpClient();
        Uri page = browser.getData();
        assertTrue(http.newCall(new Request.Builder().url(page.toString()).build()).execute().body().string().contains("Authorize"));
        // The consent form posts approve=yes with client_id, redirect_uri and scope copied from
        // the page's own URL.
        FormBody.Builder form = new FormBody.Builder().add("approve", "yes");
        for (String key : new String[] { "client_id", "redirect_uri", "scope" }) form.add(key, page.getQueryParameter(key));
        String answer = http.newCall(new Request.Builder().url(page.toString()).post(form.build()).build()).execute().body().string();
        // The answer's first href is the return link to the app.
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(answer);
        assertTrue(link.find());
        // The link is HTML-escaped, so &amp; is turned back to & before it reaches the activity as
        // a new intent.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link.group(1).replace("&amp;", "&"))));
        // The token is stored once the code from the link has been exchanged, off the main thread.
        waitFor(() -> AppPrefs.getString("RT-StravaAccessToken") != null);
        assertEquals("Connected with Strava", title((AlertDialog) ShadowDialog.getLatestDialog()));

        // The log detail's Strava row: the consent, then the upload of its runs.
        host.getOnBackPressedDispatcher().onBackPressed();
        TrackDetailController detail = openToday(recordToday());
        // Row 4 of the detail's first section is the Strava upload.
        tap(row(detail, 0, 4).itemView);
        AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
        // Accepting the consent starts the upload and stores that the consent was shown.
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> TrackingRoutes.last.activities.size() == 1);
        Map<String, Object> activity = TrackingRoutes.last.activities.get(0);
        assertEquals("AlpineSki", activity.get("sport_type"));
        // Counts come back from the server's parsed body as doubles: 2 runs and 30 + 21 = 51
        // points.
        assertEquals(2.0, activity.get("tracks"));
        assertEquals(51.0, activity.get("points"));
        assertTrue(AppPrefs.getBool("RT-StravaConsentShown"));
    }

    /** Binds the holder to the row, as the list does when it reuses a row's holder. */
    private static void bind(GroupedListController list, BaseCellViewHolder holder, int section, int row) {
        // flatPosition turns a section and row into the adapter's flat position.
        list.rootAdapter.onBindViewHolder(holder, list.rootAdapter.flatPosition(new IndexPath(section, row)));
    }

    @Test
    public void aReusedRowShowsOnlyItsOwnRowAndTapsForIt() {
        TrackViewController screen = open("TrackViewController");
        int today = TrackViewController.sectionIndex(screen, "track_today"), milestones = TrackViewController.sectionIndex(screen, "track_milestones");
        // A subheading, today's rows of one figure and of three, a reached milestone and a campaign with no value.
        screen.sections.set(0, (DataMap) ApiUtils.parse("{'identifier':'track_tips','rows':[{'cellIdentifier':'subheading','title':'Your Days'}]}"));
        screen.sections.set(today, (DataMap) ApiUtils.parse("{'identifier':'track_today','rows':[{'keys':[{'key':'runs','prompt':'Runs'}]},"
                + "{'keys':[{'key':'vertical','prompt':'Vertical'},{'key':'runs','prompt':'Runs'},{'key':'distance','prompt':'Distance'}]}]}"));
        LeaderboardService.getInstance().achievements = (DataList) ApiUtils.parse("[{'name':'First Tracks','subtype':3,'displayValue':'1 / 1',"
                + "'milestoneReached':true},{'name':'Vertical Week','subtype':2,'description':'Descend 3,000 m'}]");
        // The index must be rebuilt before flatPosition sees the replaced sections.
        screen.rootAdapter.rebuildIndex();
        screen.rootAdapter.notifyDataSetChanged();

        // holderForType makes a holder of the view type, which each bind below reuses.
        BaseCellViewHolder subheading = screen.holderForType(TrackViewController.SUBHEADING);
        bind(screen, subheading, 0, 0);
        assertEquals("Your Days", ((TextView) subheading.itemView).getText().toString());
        TrackTodayViewHolder figures = (TrackTodayViewHolder) screen.holderForType(TrackViewController.TODAY);
        bind(screen, figures, today, 0);
        // The one-figure row hides the first stack; the three-figure row bound next to the same
        // holder must show both stacks again.
        assertEquals(View.GONE, figures.firstStack.getVisibility());
        bind(screen, figures, today, 1);
        assertEquals(View.VISIBLE, figures.firstStack.getVisibility());
        assertEquals(View.VISIBLE, figures.secondStack.getVisibility());
        AchievementRowHolder record = (AchievementRowHolder) screen.holderForType(TrackViewController.ACHIEVEMENT);
        bind(screen, record, milestones, 0);
        // The same holder is bound to the reached milestone and then to the campaign; no
        // background and an empty rank show nothing of the first row is left.
        bind(screen, record, milestones, 1);
        assertNull(record.itemView.getBackground());
        assertEquals("", record.rankView.getText().toString());

        // The season list reuses its first row for the second (All Seasons), which is then tapped.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.trackSeasonMenu));
        idle();
        // The season list is the dialog fragment tagged "dialog".
        ListView seasons = ((ListDialogFragment) host.getSupportFragmentManager().findFragmentByTag("dialog")).requireView().findViewById(R.id.listView);
        // getView for position 0 with no old view makes a row, which is handed back as the old
        // view for position 1, and its check box is tapped.
        seasons.getAdapter().getView(1, seasons.getAdapter().getView(0, null, seasons), seasons).findViewById(R.id.checkBox).performClick();
        // Index 1 is All Seasons.
        assertEquals(1, AppPrefs.getInt("RT-LogSeasonYearIndex"));
    }

    // Rules

    @Test
    public void lowBatteryAndBatterySaverSuspendTrackingUntilTheyEnd() throws Exception {
        TrackingController tracking = TrackingController.getInstance();
        // The app is on screen (a suspended mode comes back only then).
        AppContext.isStarted = true;
        // Auto-suspend must be on for the battery rules to stop tracking.
        AppPrefs.putBoolean("RT-AutoSuspend", true);
        tracking.batteryMode = TrackingController.batteryModes[2];
        tracking.setState(4);
        // The receiver acts on the shared controller, so its mode changes are read from tracking.
        MultiActionReceiver rules = new MultiActionReceiver(tracking, 12);

        // Unplugged at 15 of 100 counts as low battery.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("plugged", 0).putExtra("level", 15).putExtra("scale", 100);
        rules.onReceive(AppContext.context, battery);
        assertEquals(0, tracking.mode);
        // The mode that was running is kept in suspendedMode so it can be resumed.
        assertEquals(4, tracking.suspendedMode);
        // The notification offers Stop and Resume; Resume reaches the app's receiver.
        Notification note = shadowOf((NotificationManager) AppContext.context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(TrackingController.NOTIFICATION_ID);
        // Action 1 is Resume; action 0 is Stop.
        assertEquals("Resume", note.actions[1].title.toString());
        // Sending the action's pending intent goes through the app's receiver, as a notification
        // tap would.
        note.actions[1].actionIntent.send();
        idle();
        assertEquals(4, tracking.mode);

        // Battery Saver suspends tracking too, and ending it brings tracking back.
        PowerManager power = (PowerManager) AppContext.context.getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIsPowerSaveMode(true);
        rules.onReceive(AppContext.context, new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        assertEquals(0, tracking.mode);
        // Plugged in is no reason to resume while Battery Saver is on.
        rules.onReceive(AppContext.context, new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("plugged", 1));
        // Plugging in does not resume while Battery Saver stays on.
        assertEquals(0, tracking.mode);
        shadowOf(power).setIsPowerSaveMode(false);
        rules.onReceive(AppContext.context, new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        assertEquals(4, tracking.mode);
        // Once resumed, the kept mode is cleared.
        assertEquals(0, tracking.suspendedMode);
    }

    @Test
    public void theSwitchStaysOffWhileTrackingIsNotAllowed() {
        TrackViewController screen = open("TrackViewController");
        int section = TrackViewController.sectionIndex(screen, "track_today");
        // Battery Saver blocks turning tracking on.
        shadowOf((PowerManager) AppContext.context.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(true);
        TrackTodayViewHolder today = row(screen, section, 0);
        today.trackSwitch.performClick();
        assertFalse(today.trackSwitch.isChecked());
        assertEquals(0, TrackingController.getInstance().mode);
        // The refusal is explained in an alert titled Tracking.
        assertEquals("Tracking", title((AlertDialog) ShadowDialog.getLatestDialog()));
        // Battery Saver is turned off so the next refusal can come only from the missing
        // permission.
        shadowOf((PowerManager) AppContext.context.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(false);

        // Without the location permission it is asked for, and the switch stays off.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        today.trackSwitch.performClick();
        assertFalse(today.trackSwitch.isChecked());
        // The first requested permission is fine location.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(host).getLastRequestedPermission().requestedPermissions[0]);
    }

    /** Signs a new user up; gives the name. */
    private String signUp() throws InterruptedException {
        // nanoTime modulo 1,000,000 gives up to six digits, used in both the name and the email so
        // each test signs up a new user; 123456 gives the name Tracker 123456.
        long n = System.nanoTime() % 1000000;
        return signUp("Tracker " + n, "tracker" + n + "@example.com");
    }
}
