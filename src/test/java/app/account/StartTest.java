/*
 * Checks, under Robolectric, what the app's start-up initializer leaves behind: the filled
 * AppContext and track settings, the shared HTTP client and the stored preferences. The first two
 * tests only read the state that the initializer built when the application started. The other two
 * call RTConfigManagerInitializer.create again by hand. One shows that stored preferences survive
 * a repeat under the same version code and are wiped once a different version code is stored. The
 * other shows that an application whose app_enum string names no known resort makes the start
 * throw.
 */
package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;

import com.welriria.SNT.R;
import com.welriria.core.RTConfigManagerInitializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void theInitializerFillsTheAppContext() {
        // androidx.startup ran the initializer when the app started.
        assertEquals(1, AppContext.resortId);
        // Expects metersPerDegree to be 111111 metres times the cosine of 39.60 degrees, about
        // 85,600, within 0.01.
        assertEquals(111111.0 * Math.cos(Math.toRadians(39.60)), AppContext.trackSettings.metersPerDegree, 0.01);
        assertTrue(AppContext.trackSettings.getResort().containsKey("viewItems"));
        assertEquals(AppContext.trackSettings.storedSeason, AppContext.trackSettings.computeSeason());
        // summerMode must be the opposite of storedSeason, and storedSeason must equal what
        // computeSeason gives now.
        assertEquals(!AppContext.trackSettings.storedSeason, AppContext.trackSettings.summerMode);
        assertNotNull(HttpClient.okHttp.cache());
        assertEquals(12, HttpClient.okHttp.dispatcher().getMaxRequestsPerHost());
        assertTrue(TrackSettings.isVersionChanged);
        // The running version code is written back under RT-CurrentAppVersion, and that stored
        // value is what the wipe test below compares against.
        assertEquals(AppContext.versionCode, AppPrefs.getInt("RT-CurrentAppVersion"));
    }

    @Test
    public void theFirstStartKeepsTheDefaultsItWrites() {
        // The first start wipes what an earlier version stored, not the settings' defaults.
        assertTrue(TrackSettings.isVersionChanged);
        assertEquals(0.1f, TrackingController.getInstance().batteryMode, 0f);
        assertTrue(AppPrefs.getBoolean("RT-InResortPushAllowed"));
        assertTrue(ApiUtils.useMetric && AppPrefs.getBoolean("RT-DisplayMetric"));
    }

    @Test
    public void aNewVersionWipesTheStoredPreferencesOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppPrefs.putString("RT-Leftover", "x");
        // Same version: the stored preferences stay.
        new RTConfigManagerInitializer().create(app);
        assertEquals("x", AppPrefs.getString("RT-Leftover"));
        // Another version: they are wiped.
        AppPrefs.putInt(AppContext.versionCode + 1, "RT-CurrentAppVersion");
        new RTConfigManagerInitializer().create(app);
        assertNull(AppPrefs.getString("RT-Leftover"));
    }

    /** The app as built for a resort the start does not know. */
    static final class OtherResortApp extends Application {
        /**
         * attachBaseContext borrows the real application's base context, so assets and every other
         * lookup resolve as in the running app.
         */
        OtherResortApp(Context base) { attachBaseContext(base); }

        @Override public Resources getResources() {
            Resources real = super.getResources();
            return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
                // Only R.string.app_enum is replaced, with a name no resort matches; every other
                // string id still comes from the real resources.
                @Override public String getString(int id) { return id == R.string.app_enum ? "NOWHERE" : super.getString(id); }
            };
        }
    }

    @Test
    public void anUnknownResortStopsTheStart() throws Exception {
        try {
            new RTConfigManagerInitializer().create(new OtherResortApp(RuntimeEnvironment.getApplication()));
            fail("started with an unknown resort");
        } catch (IllegalArgumentException expected) {
            // The message is checked to carry the rejected name.
            assertTrue(expected.getMessage().contains("NOWHERE"));
        }
    }
}
