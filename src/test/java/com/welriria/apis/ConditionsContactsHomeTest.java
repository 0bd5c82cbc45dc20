/*
 * Opens the main-menu screens for conditions, webcams, events, contacts, lodging and home in a
 * Robolectric HostActivity. It checks the rows they show, where taps lead and which intents they
 * start, against the data of the server inherited from AppTest. Each screen test starts a
 * manager's fetch and polls with waitFor until the fetching flag drops and the data reaches the
 * expected size. It then compares the row texts, which rows joins with a bar. The later tests
 * check rules that need no screen: the conditional contacts refresh and its hourly limit, how
 * forecast stats take the live lift and trail counts, and how opening hours turn into text.
 */
package com.welriria.apis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.welriria.SNT.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import app.account.ApiUtils;
import app.account.AppContext;
import app.account.AppPrefs;
import app.account.AppSession;
import app.account.CamsManager;
import app.account.ContactsSync;
import app.account.EventManager;
import app.account.ForecastManager;
import app.account.NoticeChecker;
import app.account.TrailsFeature;
import data.DataList;
import data.DataMap;
import run.AppTest;
import ui.HostActivity;

/** Conditions, webcams, events, contacts and home, from the main menu, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConditionsContactsHomeTest extends AppTest {

    @Before
    public void start() throws Exception {
        // Each test gets a fresh host activity, set up through its full lifecycle.
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
    }

    // Helpers

    /** A tap a second after the last, so the rows' double-tap guard lets it through. */
    private static void click(View v) {
        // Moving the clock two seconds forward before each tap keeps the rows' double-tap guard
        // from dropping it; idle then runs whatever the tap posted.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ContactViewController loadedContacts(String title) throws InterruptedException {
        ContactViewController contacts = (ContactViewController) open(title);
        // A check an earlier test started may have been cut off with its main looper.
        ContactsSync.shared().checking = false;
        // The foreground broadcast starts a contacts check; the wait ends once that check is over
        // and a cached list exists.
        AppContext.broadcast(".appToForeground");
        waitFor(() -> !ContactsSync.shared().checking && ContactsSync.shared().cached != null);
        return contacts;
    }

    // Jobs

    @Test
    public void conditionsShowForecastDaysTextSetsTheBulletinAndWebItems() throws Exception {
        ConditionsViewController conditions = (ConditionsViewController) open("Conditions");
        ForecastManager.getInstance().fetchForecast(true);
        // The wait ends only when fetching is over and five forecast days are loaded.
        waitFor(() -> !ForecastManager.getInstance().fetching && ForecastManager.getInstance().days.size() == 5);
        String rows = rows(conditions.recyclerView);
        // Rows are joined with a bar, so these checks pin the order: forecast first, then the snow
        // report, then the web items at the end.
        assertTrue(rows, rows.startsWith("Forecast|Today|Snow showers, 10 cm|Min:|"));
        assertTrue(rows, rows.contains("|Conditions|Snow Report|New Snow (24 h)|10 cm|Base Depth|142 cm|Surface|Packed powder|On the Mountain|"));
        assertTrue(rows, rows.endsWith("|Mountain Bulletin|More Conditions|Avalanche Forecast|Road Conditions"));
        WebView bulletin = conditions.recyclerView.findViewById(R.id.webText);
        // The bulletin cell is a WebView, and the HTML it loaded must hold the bulletin text.
        assertTrue(shadowOf(bulletin).getLastLoadDataWithBaseURL().data.contains("Ten centimetres of new snow"));

        // Section 3, row 1 is the road conditions item, and tapping it opens a fragment whose url
        // argument is that page.
        conditions.tappedAt(new IndexPath(3, 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://www.snowridge.example/roads", host.currentFragment().getArguments().getString("url"));
    }

    @Test
    public void camPicturesComeAndAreFetchedAnewOnEachUpdate() throws Exception {
        CamViewController cams = (CamViewController) open("Webcams");
        CamsManager manager = CamsManager.getInstance();
        manager.reloadCams();
        waitFor(() -> !manager.fetching && manager.cams().size() == 2);
        layout(cams.recyclerView);
        // The pictures are awaited only after the rows have been laid out.
        waitFor(() -> manager.getCamImage(0) != null && manager.getCamImage(1) != null);
        assertEquals("Summit|Base Area", rows(cams.recyclerView));
        Bitmap first = manager.getCamImage(0);
        ImageCellBinder row = (ImageCellBinder) cams.viewForSectionRow(new IndexPath(0, 0));
        // The row's image view is enabled once the picture is there.
        assertTrue(row.imageView.isEnabled());

        // A new check drops the pictures, so a new one comes.
        manager.reloadCams();
        waitFor(() -> !manager.fetching);
        // Comparing by reference with first shows that a different Bitmap came, not the one kept
        // from before.
        waitFor(() -> manager.getCamImage(0) != null && manager.getCamImage(0) != first);
    }

    @Test
    public void eventsAreListedAndAnEventOpensItsTextOrItsPage() throws Exception {
        EventViewController events = (EventViewController) open("Events");
        EventManager.getInstance().fetchEvents(true);
        waitFor(() -> !EventManager.getInstance().fetching && EventManager.getInstance().eventGroups.size() == 2);
        // Two groups, each a header followed by every event's title and time.
        assertEquals("This Week|Torchlight Parade|Saturday, 6:00 PM|Demo Day|Sunday, 9:00 AM - 3:00 PM|Later This Season|Pond Skim|April 12, 1:00 PM",
                rows(events.recyclerView));

        // The first event opens its detail, and its row 2, More Information, opens a page built
        // from a text argument.
        events.tappedAt(new IndexPath(0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        EventDetailController event = (EventDetailController) host.currentFragment();
        assertEquals("Torchlight Parade|Saturday, 6:00 PM|More Information…", rows(event.recyclerView));
        event.tappedAt(new IndexPath(0, 2));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.currentFragment().getArguments().getString("string").contains("Ski instructors carry torches"));

        // The second event's More Information opens a page with a url argument instead.
        events.tappedAt(new IndexPath(0, 1));
        shadowOf(Looper.getMainLooper()).idle();
        ((EventDetailController) host.currentFragment()).tappedAt(new IndexPath(0, 2));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://www.snowridge.example/events/demo-day", host.currentFragment().getArguments().getString("url"));
    }

    @Test
    public void contactsOpenByGroupCallByTheirButtonAndShowTheirDetail() throws Exception {
        ContactViewController contacts = loadedContacts("Contacts");
        // At first the contacts show only their group names.
        assertEquals("Dining|Guest Services|Lodging|Shopping", rows(contacts.recyclerView));
        // Row -1 is the group's header; clicking it lists that group's contacts under it.
        click(contacts.viewForSectionRow(new IndexPath(0, -1)).itemView);
        assertTrue(rows(contacts.recyclerView).startsWith("Dining|Summit Lodge|"));

        ContactHybridRowHolder summit = (ContactHybridRowHolder) contacts.viewForSectionRow(new IndexPath(0, 0));
        // The first option button is tagged number and starts a dial intent with the contact's tel
        // URI.
        assertEquals("number", summit.optionButtons[0].getTag());
        click(summit.optionButtons[0]);
        Intent call = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:+19705550101", call.getDataString());

        // The accessory button opens the contact's detail list, whose name comes first and whose
        // phone, email, address and web page come last.
        click(summit.accessoryButton);
        SectionedListAdapter detail = (SectionedListAdapter) host.currentFragment();
        String rows = rows(detail.recyclerView);
        assertTrue(rows, rows.startsWith("Summit Lodge|"));
        assertTrue(rows, rows.endsWith("|+19705550101|summit@snowridge.example|1 Summit Road, Snowridge, CO|https://www.snowridge.example/dining/summit-lodge"));
        // Row 4 of the detail is the email address, and tapping it starts a mailto intent.
        detail.tappedAt(new IndexPath(0, 4));
        Intent mail = shadowOf(host).getNextStartedActivity();
        assertEquals("mailto:summit@snowridge.example", mail.getDataString());
    }

    @Test
    public void aLodgingCardRecycledFromOneWithoutAPictureShowsItsName() throws Exception {
        // Tile 4 on home leads to the lodging list.
        click(((HomeViewController) open("Home")).tileContainer.getChildAt(4));
        ContactViewController lodging = loadedContacts("Lodging");
        ImageCellBinder card = (ImageCellBinder) lodging.viewForSectionRow(new IndexPath(0, 1));
        assertEquals(View.GONE, card.labelView.getVisibility());
        // Rebinding the holder from row 1 to row 0 must make the label visible again, where row 1
        // had left it hidden.
        card.bindRow(new IndexPath(0, 0));
        assertEquals(View.VISIBLE, card.labelView.getVisibility());
    }

    @Test
    public void homeShowsItsTilesTheNoticeAndThePopupOnce() throws Exception {
        NoticeChecker checker = NoticeChecker.shared();
        // The shared checker may keep a flag or popup from an earlier test, and clearing both lets
        // the broadcast below start a new check and a new popup.
        checker.checking = false;
        checker.popupData = null;
        HomeViewController home = (HomeViewController) open("Home");
        // The network-on broadcast starts the notice check that fills the popup.
        AppContext.broadcast(".networkOn");
        waitFor(() -> home.popup != null);
        assertEquals("Opening Weekend", ((TextView) home.popup.window.getContentView().findViewById(R.id.title)).getText().toString());
        assertNotNull(checker.popupData.get("imageData"));
        List<String> texts = new ArrayList<>();
        collect(home.requireView(), texts);
        // collect gathers view texts in order: the notice first, then each tile's title and its
        // line beneath it.
        assertTrue(texts.toString(), String.join("|", texts).startsWith("Chains are required on Pass Road today|Conditions|10 cm new snow|Webcams|Events|Torchlight Parade on Saturday|"));

        click(home.popup.window.getContentView().findViewById(R.id.closeButton));
        // Closing clears popup, and a second showPopupMessage shows nothing, so the popup appears
        // only once.
        assertNull(home.popup);
        HomeViewController.showPopupMessage(home);
        assertNull(home.popup);

        // Tile 0 opens Conditions.
        click(home.tileContainer.getChildAt(0));
        assertTrue(host.currentFragment() instanceof ConditionsViewController);
    }

    // Rules

    @Test
    public void aNotModifiedAnswerKeepsTheCachedDirectory() throws Exception {
        loadedContacts("Contacts");
        ContactsSync contacts = ContactsSync.shared();
        DataList cached = contacts.cached;
        assertNotNull(AppPrefs.getString("RT-ContactsLastETag"));
        // With an ETag stored and the last-check time removed, the next foreground broadcast
        // checks again at once.
        AppPrefs.remove("RT-ContactsLastCheck");
        AppContext.broadcast(".appToForeground");
        assertTrue(contacts.checking);
        waitFor(() -> !contacts.checking);
        // assertSame shows that the cached list object was kept, not rebuilt.
        assertSame(cached, contacts.cached);
        assertNotNull(AppPrefs.getDate("RT-ContactsLastCheck"));
        // Within the hour no new check is made.
        AppContext.broadcast(".appToForeground");
        // No check starts now, because the last one is under an hour old.
        assertTrue(!contacts.checking);
    }

    @Test
    public void theForecastTakesOpenLiftsAndTrailsOnlyForItsInternalStats() throws Exception {
        ForecastManager forecast = ForecastManager.getInstance();
        forecast.fetchForecast(true);
        waitFor(() -> !forecast.fetching && forecast.days.size() == 5);
        // putString takes the value first and the key second: the groomed stat gets snowReport as
        // its source key and 12 as its value.
        forecast.report.getMap("trailsGroomed").putString("snowReport", "sourceKey");
        forecast.report.getMap("trailsGroomed").putString("12", "value");
        // Loading lifts into AppSession and fetching trails gives the live counts that liftsOpen
        // and trailsOpen must take.
        AppSession.getInstance().load((DataMap) ApiUtils.parse(server.data("api/v1/resorts/snowridge/lifts.json")));
        TrailsFeature.shared().fetchTrails(true);
        waitFor(() -> !TrailsFeature.shared().fetching && TrailsFeature.shared().lastUpdated != null);

        assertEquals(String.valueOf(AppSession.openLifts), forecast.stats.getMap("liftsOpen").getString("value"));
        assertEquals(String.valueOf(TrailsFeature.status().open), forecast.stats.getMap("trailsOpen").getString("value"));
        // trailsGroomed keeps the 12 it was given, while liftsOpen and trailsOpen show the live
        // counts.
        assertEquals("12", forecast.stats.getMap("trailsGroomed").getString("value"));
        // The text set shows the stat itself.
        assertSame(forecast.stats.getMap("liftsOpen"), forecast.report.getList("textSets").getMap(1).getList("items").getMap(0));
    }

    @Test
    public void aContactsHoursTellWhetherItIsOpenNow() {
        // Index 0 is empty and Sunday reads Closed today, while Monday uses 11:00-21:00, so the
        // list is indexed from Sunday.
        DataMap grill = (DataMap) ApiUtils.parse("{\"hoursOfOperation\":[\"\",\"11:00-21:00\",\"11:00-21:00\",\"11:00-21:00\",\"11:00-21:00\",\"11:00-22:00\",\"11:00-22:00\"]}");
        ContactsSync contacts = ContactsSync.shared();
        // 2026-12-13 is a Sunday.
        assertEquals("Closed today", contacts.hoursText(grill, new GregorianCalendar(2026, 11, 13, 12, 0).getTime()));
        assertEquals("Opens at 11:00 AM", contacts.hoursText(grill, new GregorianCalendar(2026, 11, 14, 9, 30).getTime()));
        assertEquals("Open until 9:00 PM", contacts.hoursText(grill, new GregorianCalendar(2026, 11, 14, 20, 59).getTime()));
        // At 20:59 it is open until 9:00 PM, but at 21:00 exactly it counts as closed, so the
        // closing minute itself is not open.
        assertEquals("Closed", contacts.hoursText(grill, new GregorianCalendar(2026, 11, 14, 21, 0).getTime()));
        // A contact with no hours gives null rather than text.
        assertNull(contacts.hoursText(new DataMap(), new GregorianCalendar(2026, 11, 14, 12, 0).getTime()));
    }
}
