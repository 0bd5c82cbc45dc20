/*
 * Robolectric tests for the lift list, the trail list and trail profile, the trail map's panning
 * and settling, and the village contact map. Each test starts on a fresh HostActivity. loadedLifts
 * and loadedTrails open a controller, force a fetch, then wait until fetching is false and a
 * last-update time is set, so every row asserted comes from the server's data. Rows are read as
 * one '|'-joined string, and taps use IndexPath as (section, row).
 */
package com.welriria.apis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;

import androidx.appcompat.app.AlertDialog;

import com.welriria.SNT.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.account.ApiUtils;
import app.account.AppPrefs;
import app.account.AppSession;
import app.account.ContactsSync;
import app.account.ForecastManager;
import app.account.TrailsFeature;
import data.DataList;
import run.AppTest;
import ui.HostActivity;

/** Lifts, trails and the maps, from the main menu, against the resort server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LiftsTrailsTest extends AppTest {

    @Before
    public void start() throws Exception {
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
    }

    // Helpers


    private LiftsViewController loadedLifts() throws InterruptedException {
        // The controller is opened before the fetch, so the wait covers its update from the
        // finished fetch.
        LiftsViewController lifts = (LiftsViewController) open("LiftsViewController");
        AppSession.getInstance().fetch(true);
        waitFor(() -> !AppSession.getInstance().fetching && AppSession.getInstance().lastUpdate != null);
        return lifts;
    }

    private TrailViewController loadedTrails() throws InterruptedException {
        // The conditions report keeps the trail counts the summary shows, as from the start.
        ForecastManager.getInstance();
        // Trails follow the same pattern, forced through TrailsFeature.
        TrailViewController trails = (TrailViewController) open("TrailViewController");
        TrailsFeature.shared().fetchTrails(true);
        waitFor(() -> !TrailsFeature.shared().fetching && TrailsFeature.shared().lastUpdated != null);
        return trails;
    }

    /**
     * Down time and event time are both now, with meta state 0, and the event goes straight to the
     * view, bypassing any parent.
     */
    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    // Jobs

    @Test
    public void liftsAreListedByGroupWithTheirStatusAndRefresh() throws Exception {
        LiftsViewController lifts = loadedLifts();
        // The refresh asks again and shows the wait times the server allows.
        assertTrue(lifts.onOptionsItemSelected(new RoboMenuItem(R.id.menu_generalrefresh)));
        assertTrue(AppSession.getInstance().fetching);
        waitFor(() -> !AppSession.getInstance().fetching);
        String rows = rows(lifts.recyclerView);
        assertTrue(rows, rows.startsWith("Front Side|Summit Express|Open, 5 min wait|Village Gondola|Open, 10 min wait|Meadow Triple|On Hold|Back Bowls|Ridge Quad|Closed|Learning Carpet|Scheduled|Bowl Tour|Open"));
        // Three lifts are open: the two with waits and Bowl Tour.
        assertEquals(3, AppSession.openLifts);
        assertTrue(host.titleBar.getTitle().toString().startsWith("Lifts ("));
    }

    @Test
    public void aLiftOpensItsDetailAlertOrItsWebPage() throws Exception {
        LiftsViewController lifts = loadedLifts();
        // Row 1 of section 0 is Village Gondola, whose detail alert lists label and value pairs.
        lifts.tappedAt(new IndexPath(0, 1));
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter details = alert.getListView().getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < details.getCount(); i++) collect(details.getView(i, null, alert.getListView()), texts);
        assertEquals("Status|Open|Hours|8:00 AM - 5:00 PM, 7:00 PM - 9:00 PM Fridays|Travel Time|13 Minutes|Vertical Rise|0.6 km|Length|3.4 km"
                + "|Type|Gondola|Capacity|8 Passengers|Food|Bottom & Top|Ski Patrol|Yes|Restrooms|Bottom & Top", String.join("|", texts));

        // Row 2 of section 1 is Bowl Tour, which opens a web page instead of an alert.
        lifts.tappedAt(new IndexPath(1, 2));
        // Runs the main looper so the fragment change takes effect.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.currentFragment() instanceof WebViewController);
    }

    @Test
    public void trailsShowTheirGroupsWithOpenAndGroomedCounts() throws Exception {
        String rows = rows(loadedTrails().recyclerView);
        // The summary row comes first; its counts come from the conditions report created in
        // loadedTrails.
        assertTrue(rows, rows.startsWith("4 open, 3 groomed|Front Side|Big Dipper|Open, groomed|Bunny Hop|Open, groomed|Lone Pine|Open"
                + "|Back Bowls|East Bowl|Closed|Ridge Run|Open, groomed"));
    }

    @Test
    public void aTrailsProfileOpensTheMapWithItsPath() throws Exception {
        // Section 0 holds the summary, so (1, 0) is Big Dipper.
        loadedTrails().tappedAt(new IndexPath(1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        TrailProfileController profile = (TrailProfileController) host.currentFragment();
        assertEquals("Big Dipper", host.titleBar.getTitle().toString());
        // Row keys are listed in display order; hasPath comes first, so row 0 opens the map.
        assertEquals("[hasPath, hf_slope, he_difficulty, ha_elevation, hb_verticalRise, hc_miles, hd_minutes, hz_description]", profile.visibleRowKeys.toString());

        profile.tappedAt(new IndexPath(0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        MapScrollViewController map = (MapScrollViewController) host.currentFragment();
        assertEquals(1, map.mapView.paths.size());
        // The map shows the trail's one path, as an array of length 8.
        assertEquals(8, map.mapView.paths.get(0).length);
    }

    @Test
    public void theMapPansWithAFingerOnlyWhileInFront() throws Exception {
        MapScrollViewController map = (MapScrollViewController) open("MapScrollViewController");
        TrailMapView view = map.mapView;
        // Moving from (100,100) to (160,140) shifts the offsets by +60 and +40, from -200 to -140
        // and -160.
        view.offsetX = view.offsetY = -200;
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        touch(view, MotionEvent.ACTION_MOVE, 160, 140);
        assertEquals(-140, view.offsetX, 0.01);
        assertEquals(-160, view.offsetY, 0.01);
        touch(view, MotionEvent.ACTION_UP, 160, 140);

        // With activeView cleared, the map is not in front and the same drag leaves offsetX at
        // -140.
        map.activeView = null;
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        touch(view, MotionEvent.ACTION_MOVE, 0, 0);
        assertEquals(-140, view.offsetX, 0.01);
    }

    // Rules

    @Test
    public void aRecentLiftsReportIsNotAskedForAgainUnlessForced() throws Exception {
        loadedLifts();
        AppSession session = AppSession.getInstance();
        // A report already fetched is not fetched again without force.
        assertFalse(session.fetch(false));
        // A forced refresh starts a request and reports true.
        assertTrue(session.refresh(true));
        // While a request is under way, another is not sent.
        assertFalse(session.refresh(true));
        waitFor(() -> !session.fetching);
    }

    @Test
    public void theMapSettlesWithinItsImageAfterAGesture() {
        MapScrollViewController map = (MapScrollViewController) open("MapScrollViewController");
        TrailMapView view = map.mapView;
        view.offsetX = 500;
        view.offsetY = -100000;
        // One advance step clamps x from 500 to 0 and y from -100000 to view height minus image
        // height.
        TrailAnimator.advance(view);
        assertEquals(0, view.offsetX, 0.01);
        assertEquals(view.getHeight() - view.imageHeight(), view.offsetY, 0.01);
    }

    @Test
    public void aVillageButtonChoosesTheContactSetShown() {
        // The last-check date is set to now before the cached contact list is filled in.
        AppPrefs.putDate("RT-ContactsLastCheck", new java.util.Date());
        // Lodging has two contacts, but Inn has no coordinates.
        ContactsSync.shared().cached = (DataList) ApiUtils.parse("[{\"tag\":\"Dining\",\"contacts\":[{\"name\":\"Pizza Place\",\"latitude\":39.583,\"longitude\":-106.352}]},"
                + "{\"tag\":\"Lodging\",\"contacts\":[{\"name\":\"Lodge\",\"latitude\":39.584,\"longitude\":-106.350},{\"name\":\"Inn\"}]}]");
        VillageScrollViewController village = (VillageScrollViewController) open("VillageScrollViewController");
        View root = village.requireView();
        Button lodging = root.findViewById(R.id.villageButton2);
        // Choosing the second button stores Lodging as the shown set and selects only that button.
        lodging.performClick();
        assertEquals("Lodging", AppPrefs.getString("RT-VillageMapContactSet"));
        assertTrue(lodging.isSelected());
        assertFalse(((Button) root.findViewById(R.id.villageButton1)).isSelected());
        // Only Lodge gets a marker; Inn, which has no coordinates, gets none.
        assertEquals("[Lodge]", village.mapView.markerNames.toString());
        // With only two tags, the fourth button is not visible.
        assertNotEquals(View.VISIBLE, root.findViewById(R.id.villageButton4).getVisibility());
    }
}
