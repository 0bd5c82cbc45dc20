/*
 * Checks the host activity's menu and screen switching. The menu adapter shows one row per view
 * item. Tapping the lifts item opens its controller with its page title in the arguments, and back
 * leaves no current screen. handleItem returns false for a missing or unknown controller name.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welriria.apis.LiftsViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import data.DataMap;

@RunWith(RobolectricTestRunner.class)
public class HostActivityTest {

    @Test
    public void theMenuShowsEveryViewItemAndATapOpensItsScreen() {
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        assertEquals(host.viewItems.size(), host.menuList.getAdapter().getCount());
        int lifts = -1;
        for (int i = 0; i < host.viewItems.size(); i++) {
            // The loop keeps the index of the last item whose controller name matches.
            if ("LiftsViewController".equals(((DataMap) host.viewItems.get(i)).getString("controllerName"))) lifts = i;
        }
        host.menuList.performItemClick(null, lifts, lifts);
        // Idling the main looper lets the fragment transaction started by the tap complete before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.currentFragment() instanceof LiftsViewController);
        assertEquals("Lifts", host.currentFragment().requireArguments().getString("pageTitle"));

        // Back returns to the menu.
        host.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // A null current fragment after back means only the menu is showing.
        assertEquals(null, host.currentFragment());
    }

    @Test
    public void anItemNamingNoScreenIsNotHandled() {
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        DataMap item = new DataMap();
        item.putString("NoSuchController", "controllerName");
        assertFalse(host.handleItem(item));
        // An empty map has no controller name, so it is not handled either.
        assertFalse(host.handleItem(new DataMap()));
    }
}
