/*
 * Robolectric tests of the web page controller, the link list, the PDF hand-off, the image and map
 * viewers and the gallery, each opened on a fresh host activity with the network marked available.
 * loadedUrl pushes a WebViewController for a URL and returns what the shadow web view last loaded,
 * so URL rewriting can be read directly. The zoom tests lay the image view out at set sizes and
 * check the minimum and current zoom it computes, with worked sizes in their comments.
 */
package com.welriria.apis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.welriria.core.TouchImageView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.account.AppContext;
import run.AppTest;
import ui.HostActivity;

/** Web pages, link lists and the image viewers, opened from the main menu. */
@RunWith(RobolectricTestRunner.class)
public class WebImagesTest extends AppTest {

    @Before
    public void start() throws Exception {
        // The URL test later marks the network down to reach the offline paths; each test starts
        // with it up.
        AppContext.networkStatus = true;
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
    }

    /** The page that the controller pushes for the URL, and the URL its web view loaded. */
    String loadedUrl(String url) {
        host.pushController(WebViewController.newInstance(url, "Page"));
        idle();
        // The shadow gives the last URL loaded, or null when nothing was.
        return shadowOf(((WebViewController) host.currentFragment()).wView).getLastLoadedUrl();
    }

    /** A tap on a row of the list, past its guard against double taps. */
    void tap(GroupedListController list, int row) {
        // Idling the looper for 1.1 s moves the clock past the one-second double-tap guard.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // Rows are in section 0; the holder must already be laid out to be found.
        list.recyclerView.findViewHolderForAdapterPosition(list.rootAdapter.flatPosition(new IndexPath(0, row))).itemView.performClick();
        idle();
    }

    @Test
    public void theWebsiteItemLoadsItsPage() {
        WebViewController page = (WebViewController) open("WebViewController");
        assertEquals("https://www.snowridge.example/", shadowOf(page.wView).getLastLoadedUrl());
        assertEquals("Resort Website", host.titleBar.getTitle().toString());
    }

    @Test
    public void theLinkListOpensAnHtmlStringAndABundledPage() {
        WebListViewController list = (WebListViewController) open("WebListViewController");
        // Row 0 is a bundled page, row 1 the PDF and row 2 an HTML string.
        assertEquals(4, list.numberOfRowsInSection(0));
        tap(list, 2);
        WebViewController page = (WebViewController) host.currentFragment();
        // An HTML string is loaded with loadDataWithBaseURL, so its data is checked rather than a
        // URL.
        assertTrue(shadowOf(page.wView).getLastLoadDataWithBaseURL().data.endsWith("<h2>Snow Safety</h2><p>Ski in control, stay on marked trails and never ski alone in the trees.</p>"));
        assertEquals("Snow Safety", host.titleBar.getTitle().toString());

        // Popping returns to the list so another row can be tapped.
        host.getSupportFragmentManager().popBackStackImmediate();
        tap(list, 0);
        assertEquals("file:///android_asset/html/MountainGuide.html", shadowOf(((WebViewController) host.currentFragment()).wView).getLastLoadedUrl());
    }

    @Test
    public void aBundledPdfIsCopiedAndHandedToAViewer() throws Exception {
        // Cleared before the tap so FileProvider reads this test's cache folder as its root.
        forgetFileProviderRoots();
        WebListViewController list = (WebListViewController) open("WebListViewController");
        tap(list, 1);
        Intent view = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The viewer gets read access to the content URI.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The copy's name has spaces and parentheses, escaped in the content URI.
        assertEquals(Uri.parse("content://com.welriria.SNT.fileprovider/pdfs/Trail%20Guide%20(PDF).pdf"), view.getData());
        try (InputStream asset = host.getAssets().open("pdfs/TrailGuide.pdf")) {
            // The cached copy holds the bundled PDF's bytes unchanged.
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(new File(host.getCacheDir(), "Trail Guide (PDF).pdf").toPath()));
        }
        // The page itself is taken off again: the list is back on top.
        assertSame(list, host.currentFragment());
        // Cleared again so a later test does not inherit this test's roots.
        forgetFileProviderRoots();
    }

    /**
     * FileProvider keeps the roots it has read, with the data folder of the test that read them
     * first, while each test has a folder of its own.
     */
    static void forgetFileProviderRoots() throws Exception {
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @Test
    public void urlsAreCompletedOrRedirectedBeforeLoading() {
        assertEquals("http://www.snowridge.example", loadedUrl("www.snowridge.example"));
        // The directions scheme is rewritten to a driving directions URL.
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=Snowridge+Mountain+Village&travelmode=driving", loadedUrl("dynamic://directions"));
        assertEquals("file:///android_asset/help/Page.htm", loadedUrl("file:///android_asset/help/Page.htm"));
        // A remote PDF is shown through the Google Docs viewer, its URL percent-encoded as a
        // parameter.
        assertEquals("http://docs.google.com/viewer?embedded=true&url=https%3A%2F%2Fwww.snowridge.example%2Fmap.pdf",
                loadedUrl("https://www.snowridge.example/map.pdf"));

        AppContext.networkStatus = false;
        // Offline, a remote page is not loaded at all.
        assertNull(loadedUrl("https://www.snowridge.example/"));
        // A bundled page given without extension gets .html added.
        assertEquals("file:///android_asset/html/MountainGuide.html", loadedUrl("file:///android_asset/html/MountainGuide"));
        // A missing PDF loads nothing and shows a toast instead.
        loadedUrl("file://Missing.pdf");
        assertEquals("Unable to display PDF document", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePageButtonsAndLinksOfOtherSchemes() {
        WebViewController page = (WebViewController) open("WebViewController");
        // Two history entries let back and forward each act; each is counted once.
        shadowOf(page.wView).pushEntryToHistory("https://www.snowridge.example/");
        shadowOf(page.wView).pushEntryToHistory("https://www.snowridge.example/lifts");
        page.bButton.performClick();
        page.fButton.performClick();
        assertEquals(1, shadowOf(page.wView).getGoBackInvocations());
        assertEquals(1, shadowOf(page.wView).getGoForwardInvocations());

        WebPageClient client = (WebPageClient) shadowOf(page.wView).getWebViewClient();
        // An http(s) link is left to the web view.
        assertFalse(client.shouldOverrideUrlLoading(page.wView, "https://www.snowridge.example/lifts"));
        // A mailto link is handed to another activity with the same URI.
        assertTrue(client.shouldOverrideUrlLoading(page.wView, "mailto:info@snowridge.example"));
        assertEquals(Uri.parse("mailto:info@snowridge.example"), shadowOf(host).getNextStartedActivity().getData());

        // A window the page opens shows its page in the controller's own view.
        WebView window = new WebView(host);
        // The URL of a window the page opens is loaded into the controller's own web view.
        new ControllerWebViewClient(page, 1).shouldOverrideUrlLoading(window, "https://www.snowridge.example/popup");
        assertEquals("https://www.snowridge.example/popup", shadowOf(page.wView).getLastLoadedUrl());
    }

    @Test
    public void theImageViewerSetsItsZoomLimitsOnLayout() {
        ImageViewerFragment viewer = (ImageViewerFragment) open("ImageViewerFragment");
        assertEquals("Panorama", viewer.titleView.getText().toString());
        TouchImageView image = viewer.imageView;
        // The 1600 x 600 panorama must cover the view: at least 1920 / 600 = 3.2 on a tall view.
        image.layout(0, 0, 1080, 1920);
        assertEquals(3.2f, image.getMinZoom(), 1e-4);
        assertEquals(3.2f, image.getCurrentZoom(), 1e-4);
        // Turned on its side, 1.8 covers the view; the zoom shown is kept.
        image.layout(0, 0, 1920, 1080);
        assertEquals(1.8f, image.getMinZoom(), 1e-4);
        assertEquals(3.2f, image.getCurrentZoom(), 1e-4);
        viewer.getView().findViewById(com.welriria.SNT.R.id.closeButton).performClick();
        idle();
        // Closing pops the viewer and leaves no fragment.
        assertNull(host.currentFragment());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void aPictureTallerThanTheViewFirstFillsItsHeightTimesTheDensity() {
        ImageViewerFragment viewer = new ImageViewerFragment();
        viewer.getArguments().putString("imageName", "trailmap");
        host.pushFragment(viewer, "Trail Map");
        idle();
        // Resetting zoomInitialized makes the next layout compute the starting zoom again.
        viewer.zoomInitialized = false;
        // 2400 x 1800 pixels at density 2 in a 1000 x 1200 view: 1200 / 1800 * 2.
        viewer.imageView.layout(0, 0, 1000, 1200);
        // The minimum is the height ratio 1200 / 1800 = 2/3; the starting zoom is that times
        // density 2 = 4/3.
        assertEquals(2f / 3f, viewer.imageView.getMinZoom(), 1e-4);
        assertEquals(4f / 3f, viewer.imageView.getCurrentZoom(), 1e-4);

        viewer.zoomInitialized = false;
        viewer.fitWidthZoom = true;
        viewer.imageView.layout(0, 0, 1000, 1300);
        // With fitWidthZoom set, the starting zoom is 1300 / 1800 with no density factor.
        assertEquals(1300f / 1800f, viewer.imageView.getCurrentZoom(), 1e-4);
    }

    @Test
    public void theMapViewerShowsEachMapWholeAndZoomsToFourTimes() {
        ImageViewerController maps = (ImageViewerController) open("ImageViewerController");
        assertEquals("Trail Map", maps.titleView.getText().toString());
        // 1200 x 900 in 1200 x 600: whole at 600 / 900.
        maps.imageView.layout(0, 0, 1200, 600);
        assertEquals(2f / 3f, maps.imageView.getCurrentZoom(), 1e-4);
        // Asking for 5 stops at four times the whole view: 4 × 2/3 = 8/3.
        maps.imageView.setZoom(5);
        assertEquals(8f / 3f, maps.imageView.getCurrentZoom(), 1e-4);

        // The mode button switches between the two maps.
        maps.modeButton.performClick();
        assertEquals("Village Map", maps.titleView.getText().toString());
        // 900 x 700: whole at 600 / 700.
        assertEquals(6f / 7f, maps.imageView.getCurrentZoom(), 1e-4);
        maps.modeButton.performClick();
        assertEquals("Trail Map", maps.titleView.getText().toString());
    }

    @Test
    public void theGalleryShowsEachPictureUnderItsName() {
        GalleryGridController gallery = (GalleryGridController) open("GalleryGridController");
        assertEquals(3, gallery.numberOfSections());
        for (int section = 0; section < 3; section++) {
            int row = gallery.rootAdapter.flatPosition(new IndexPath(section, 0));
            // Scrolling lays out the section's first cell so its holder can be found.
            gallery.recyclerView.scrollToPosition(row);
            idle();
            ImageCellBinder cell = (ImageCellBinder) gallery.recyclerView.findViewHolderForAdapterPosition(row);
            assertTrue(cell.imageView.getDrawable() != null);
            assertFalse(cell.imageView.isEnabled());
            // The position before a section's first cell is its header.
            TextView header = (TextView) gallery.recyclerView.findViewHolderForAdapterPosition(row - 1).itemView;
            assertEquals(new String[] { "The Summit", "The Village", "Lake Trail" }[section], header.getText().toString());
        }
    }
}
