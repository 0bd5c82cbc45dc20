/*
 * Robolectric test of sharing a location with a group from the village map's menu, against the
 * local server. It signs up and creates a group, then adds a second member by email. That member
 * posts a position with their own token, registered in server.userTokens. The test then opens the
 * map from the main menu and picks the group in the title bar menu. It checks that the member is
 * drawn at the projected point and that tracking mode bit 8 is set. It then stops sharing and
 * checks that the members, the bit and the stop item are gone.
 */
package com.welriria.apis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.welriria.SNT.R;

import app.account.LeaderboardService;
import app.account.TrackingController;
import data.DataList;
import data.DataMap;
import data.StringAttribute;
import run.AppTest;
import ui.HostActivity;

/** Location sharing from the map's menu, against the resort server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SharingMapTest extends AppTest {

    /**
     * Each round moves the main looper's clock 20 ms and sleeps 10 ms of real time, for up to 500
     * rounds, about 5 s of real time. A last idle runs frame work the condition set off before the
     * final check.
     */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The clock moves too, for the menu's rebuild on the next frame.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void theVillageMapSharesWithAGroupAndShowsItsMembersBesideTheContacts() throws Exception {
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
        LeaderboardService service = LeaderboardService.getInstance();
        signUp("Map Walker", "walker@example.com");

        // A group with CarveQueen in it, who sends her position from her own device.
        service.createGroup("Village Walkers");
        waitFor(() -> service.groups.size() == 1);
        DataMap group = service.groups.getMap(0);
        DataMap emails = new DataMap();
        emails.put(new DataList(new StringAttribute("carve.queen@example.com")), "member_emails");
        String groupPath = "resorts/snowridge/user_groups/" + group.getString("group_id");
        service.sendRequest(emails, groupPath + "/user_group_memberships/bulk_add", "POST");
        // The group counts two members once the bulk add is done: the signed-up user and the added
        // email.
        waitFor(() -> group.getList("leadGroupMembers") != null && group.getList("leadGroupMembers").size() == 2);
        // Maps a bearer token to the seeded user, so the location post below is made as that
        // member and not as the signed-in user.
        server.userTokens.put("carvequeen-token", "seed-user-carvequeen");
        try (Response sent = new OkHttpClient().newCall(new Request.Builder()
                .url("http://127.0.0.1:" + server.port() + "/api/v1/" + groupPath + "/locations")
                .header("Authorization", "Bearer carvequeen-token")
                .post(RequestBody.create("{\"latitude\":39.5835,\"longitude\":-106.3525}", MediaType.get("application/json"))).build()).execute()) {
            assertTrue(sent.isSuccessful());
        }

        // Clicks the main menu row whose controllerName is the village map, the same way a user
        // would open it.
        for (int i = 0; i < host.viewItems.size(); i++)
            if ("VillageScrollViewController".equals(host.viewItems.getMap(i).getString("controllerName"))) host.menuList.performItemClick(null, i, i);
        shadowOf(Looper.getMainLooper()).idle();
        VillageScrollViewController map = (VillageScrollViewController) host.currentFragment();
        // The first contact set (Dining) shows its contacts that have coordinates.
        waitFor(() -> map.mapView.markerNames.contains("Base Camp Grill"));

        // Group menu items use the group's id as their item id, so this selects sharing with that
        // group.
        host.titleBar.getMenu().performIdentifierAction(group.getInt("group_id"), 0);
        waitFor(() -> List.of("CarveQueen").equals(map.mapView.memberNames));
        // The member marker sits exactly where the map projects the posted latitude and longitude.
        assertEquals(map.mapView.project(39.5835, -106.3525), map.mapView.members.get(0));
        assertEquals(8, TrackingController.getInstance().mode & 8);
        assertTrue(host.titleBar.getMenu().findItem(group.getInt("group_id")).isChecked());

        // Stop Sharing shows only while sharing; it takes the members off the map.
        host.titleBar.getMenu().performIdentifierAction(R.id.mapShareStop, 0);
        waitFor(() -> map.mapView.memberNames.isEmpty());
        assertEquals(0, TrackingController.getInstance().mode & 8);
        assertFalse(host.titleBar.getMenu().findItem(R.id.mapShareStop).isVisible());
    }
}
