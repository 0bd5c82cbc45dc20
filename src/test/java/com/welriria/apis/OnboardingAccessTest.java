/*
 * Robolectric tests for the onboarding tour and the access gate that the host activity shows when
 * it starts, and for the server's access endpoint. Most tests call start() and then find each
 * dialog by its fragment tag, so a null lookup means the dialog was not shown. Ending the tour
 * stores a date under "RT-LastOnboardingDate", and passing the gate sets "RT-ProvidedAccessEmail".
 * A later start() reads these and shows neither dialog again. post() skips the UI and sends raw
 * bodies to the local server.
 */
package com.welriria.apis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.account.AppContext;
import app.account.AppPrefs;
import data.DataMap;
import data.StringAttribute;
import plist.XmlCodec;
import run.AppTest;
import server.WebRoutes;
import ui.HostActivity;

/** The onboarding pages and the access gate that the app's start shows. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingAccessTest extends AppTest {

    @Before
    public void initialize() throws Exception {
    }

    /** The number of pages the dialog is made with. */
    static int pageCount(OnboardingDialogFragment frag) throws Exception {
        // The "pageSet" argument holds the page set as serialised XML, so it is turned back into
        // bytes and parsed, and the length of the root map's "pages" list is the count. A fragment
        // without that argument throws a NullPointerException here.
        byte[] xml = frag.getArguments().getString("pageSet").getBytes(StandardCharsets.UTF_8);
        return ((DataMap) XmlCodec.read(new ByteArrayInputStream(xml))).getList("pages").size();
    }

    static HostActivity start() {
        // setup() takes the activity through create, start and resume. idle() then lets queued
        // work run, so the fragments it shows can be found by tag.
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        idle();
        return host;
    }

    static OnboardingDialogFragment onboarding(HostActivity host) {
        return (OnboardingDialogFragment) host.getSupportFragmentManager().findFragmentByTag("onboarding");
    }

    static AccessDialogFragment gate(HostActivity host) {
        return (AccessDialogFragment) host.getSupportFragmentManager().findFragmentByTag("AccessDialog");
    }

    /**
     * Jumps straight to the page without a smooth scroll, then idles so that ViewPager2's inner
     * RecyclerView, its child 0, binds that position. The holder lookup returns null for a
     * position that has not been laid out, which would throw here.
     */
    static String headline(OnboardingDialogFragment tour, int page) {
        ViewPager2 pager = tour.getView().findViewById(com.welriria.SNT.R.id.viewpager);
        pager.setCurrentItem(page, false);
        idle();
        RecyclerView pages = (RecyclerView) pager.getChildAt(0);
        return ((SimpleRowHolder) pages.findViewHolderForAdapterPosition(page)).titleView.getText().toString();
    }

    /** Types into the gate's field and presses its send button. */
    static void send(AccessDialogFragment gate, String text) {
        gate.input.setText(text);
        gate.dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static String post(String body) throws Exception {
        // Sends the body as written, with no content type. For a status of 400 or more,
        // HttpURLConnection throws from getInputStream, so the error stream is read instead. The
        // result is the status, a space, then the body, e.g. "400 ...".
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/api/v1/access").openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        int status = c.getResponseCode();
        return status + " " + new String((status < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void theTourShowsAtTheFirstStartUntilItIsEnded() {
        // On a first start, the six dots match the six pages and the button reads "Skip Tour"
        // until page index 5, where it becomes "End Tour".
        OnboardingDialogFragment tour = onboarding(start());
        // The watch page is never shown.
        assertEquals(6, tour.pagerAdapter.getItemCount());
        assertEquals(6, tour.indicatorLayout.getChildCount());
        assertEquals("Skip Tour", tour.primaryButton.getText().toString());
        assertEquals("Notifications", headline(tour, 5));
        assertEquals("End Tour", tour.primaryButton.getText().toString());

        // Ending the tour closes it and stores the date asserted below. A second start then finds
        // no tour.
        tour.primaryButton.performClick();
        idle();
        assertFalse(tour.isAdded());
        assertEquals(XmlCodec.parseDate("2025-09-01T00:00:00Z"), AppPrefs.getDate("RT-LastOnboardingDate"));
        assertNull(onboarding(start()));
    }

    @Test
    public void laterStartsShowOnlyThePagesDatedAfterTheLastSeen() {
        // Seeding a last-seen date leaves only the pages dated after it, here one page. Ending
        // that page moves the stored date up to the newer value.
        AppPrefs.putDate("RT-LastOnboardingDate", XmlCodec.parseDate("2025-01-01T00:00:00Z"));
        OnboardingDialogFragment update = onboarding(start());
        assertEquals(1, update.pagerAdapter.getItemCount());
        assertEquals("Tickets in the App", headline(update, 0));
        // A single page has no dots and ends with Done.
        assertEquals(0, update.indicatorLayout.getChildCount());
        assertEquals("Done", update.primaryButton.getText().toString());
        update.primaryButton.performClick();
        idle();
        assertEquals(XmlCodec.parseDate("2025-08-20T00:00:00Z"), AppPrefs.getDate("RT-LastOnboardingDate"));
        assertNull(onboarding(start()));
    }

    @Test
    public void pagesOfFeaturesTheResortLacksAreLeftOut() throws Exception {
        // With both feature flags off, four pages remain. Summer mode drops one more, leaving
        // three.
        AppContext.stravaEnabled = false;
        AppContext.speedEnabled = false;
        assertEquals(4, pageCount(OnboardingDialogFragment.newInstanceIfUnseen(false)));
        AppContext.settings.summerMode = true;
        assertEquals(3, pageCount(OnboardingDialogFragment.newInstanceIfUnseen(false)));
    }

    @Test
    public void anUpdateDialogOpensTheStoreOnlyWhenFinished() {
        HostActivity host = start();
        DataMap page = new DataMap();
        page.putString("A new version is needed", "headline");
        page.putString("Update to go on using the app.", "body");
        // Builds an update dialog from one page map with "Update" as its button title. Its cancel
        // button is hidden, and finishing it starts the Play Store activity without storing an
        // onboarding date.
        OnboardingDialogFragment update = OnboardingDialogFragment.newInstance(page, "Update");
        host.showDialog(update, "update", true, false);
        idle();
        assertEquals("Update", update.primaryButton.getText().toString());
        assertEquals(View.GONE, update.cancelButton.getVisibility());
        update.primaryButton.performClick();
        idle();
        Intent store = shadowOf(host).getNextStartedActivity();
        assertEquals("com.android.vending", store.getPackage());
        assertEquals("https://play.google.com/store/apps/details?id=" + AppContext.storeId, store.getDataString());
        assertNull(AppPrefs.getDate("RT-LastOnboardingDate"));
    }

    @Test
    public void theGateTakesOnlyAnAddressAndPostsIt() throws Exception {
        HostActivity host = start();
        AccessDialogFragment gate = gate(host);
        // The gate cannot be cancelled, and text that is not an address leaves it open with the
        // flag unset.
        assertFalse(gate.isCancelable());
        send(gate, "not an address");
        assertTrue(gate.dialog.isShowing());
        assertFalse(AppPrefs.getBoolean("RT-ProvidedAccessEmail"));

        // The surrounding spaces and the capitals are dropped before the address is stored.
        send(gate, "  Rider@Snowridge.example ");
        assertFalse(gate.isAdded());
        assertTrue(AppPrefs.getBoolean("RT-ProvidedAccessEmail"));
        // Polls up to 300 times 10 ms, about 3 s, because the address can reach the server after
        // the dialog has already closed.
        for (int i = 0; i < 300 && !WebRoutes.addresses.contains("rider@snowridge.example"); i++) Thread.sleep(10);
        assertTrue(WebRoutes.addresses.contains("rider@snowridge.example"));
        assertNull(gate(start()));
    }

    @Test
    public void theGateByKeyOpensOnlyForTheKey() {
        // Switching the resort's collection mode to "key" makes the gate ask for the key "POWDER"
        // instead of an address.
        DataMap dictionary = AppContext.resort.getResort().getMap("addressCollectionDictionary");
        dictionary.put(new StringAttribute("key"), "accessMode");
        dictionary.put(new StringAttribute("POWDER"), "accessKey");
        HostActivity host = start();
        AccessDialogFragment gate = gate(host);
        // No skipping past a key.
        assertEquals(View.GONE, gate.dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        // "powder" is refused, so the key's case matters. " POWDER " is accepted through the
        // keyboard's send action, so spaces are trimmed.
        send(gate, "powder");
        assertTrue(gate.dialog.isShowing());

        gate.input.setText(" POWDER ");
        gate.input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        idle();
        assertFalse(gate.isAdded());
        assertTrue(AppPrefs.getBoolean("RT-ProvidedAccessEmail"));
    }

    @Test
    public void theServerKeepsEachAddressOnce() throws Exception {
        // A body that is not an address and an empty body both get 400.
        assertTrue(post("{\"address\":\"nobody\"}").startsWith("400 "));
        assertTrue(post("").startsWith("400 "));
        // The new address is built from the current count so that it is unused whatever earlier
        // tests stored. With before = 3, "guest3@..." gives count 4, and "GUEST3@..." is the same
        // address, giving "new":false and still count 4.
        int before = WebRoutes.addresses.size();
        String first = post("{\"address\":\"guest" + before + "@snowridge.example\"}");
        assertTrue(first, first.startsWith("200 ") && first.contains("\"new\":true") && first.contains("\"count\":" + (before + 1)));
        String again = post("{\"address\":\"GUEST" + before + "@snowridge.example\"}");
        assertTrue(again, again.contains("\"new\":false") && again.contains("\"count\":" + (before + 1)));
    }
}
