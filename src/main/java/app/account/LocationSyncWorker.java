package app.account;

import android.content.IntentFilter;

import java.util.Date;

import com.welriria.cells.MultiActionReceiver;
import data.DataMap;

/**
 * Location sharing with the group: while sharing is on (TrackingController's mode bit 8, with its
 * sharingGroupId), sends this device's position and fetches the members'. The members' last
 * positions are kept in LeaderboardService.sharingData ("locations": id, display_name, latitude,
 * longitude, time), announced by followingChangedAction.
 */
public final class LocationSyncWorker {
    private static LocationSyncWorker instance;

    /** The position waiting to be sent (latitude, longitude, time). */
    public DataMap pending;
    public boolean syncing;
    public Date lastSync = new Date(0);

    public static synchronized LocationSyncWorker getInstance() {
        if (instance == null) instance = new LocationSyncWorker();
        return instance;
    }

    private LocationSyncWorker() {
        AppContext.broadcastManager.registerReceiver(new MultiActionReceiver(this, 8), new IntentFilter(".networkOn"));
    }

    /** The group shared with, or null when sharing is off. */
    private static DataMap sharedGroup() {
        TrackingController tracking = TrackingController.getInstance();
        return (tracking.mode & 8) == 0 ? null : LeaderboardService.shared.groupForId(tracking.sharingGroupId);
    }

    private static String locationsPath(DataMap group) {
        return LeaderboardService.groupPath(group) + "/locations";
    }

    /** A new position of this device; sent while a group is shared. */
    public void postLocation(double latitude, double longitude) {
        if (sharedGroup() == null) return;
        pending = new DataMap();
        pending.put(latitude, "latitude");
        pending.put(longitude, "longitude");
        pending.putString(DateUtils.formatDate(new Date()), "time");
        if (!syncing) sendPending();
    }

    /** Sends the waiting position; it stays waiting when it cannot be sent. */
    public void sendPending() {
        DataMap group = sharedGroup();
        if (group == null || pending == null) return;
        DataMap sent = pending;
        syncing = true;
        LeaderboardService.shared.sendRequest(sent, locationsPath(group), "POST", (result, error) -> {
            syncing = false;
            if (error != null) return;
            if (pending == sent) pending = null;
            else sendPending();
            refresh();
        });
    }

    /** Fetches the shared group's members' positions. */
    public void refresh() {
        DataMap group = sharedGroup();
        if (group == null) {
            AppContext.broadcast(LeaderboardService.followingChangedAction);
            return;
        }
        LeaderboardService.shared.sendRequest(null, locationsPath(group), "GET", (result, error) -> {
            if (error != null || group != sharedGroup()) return;
            lastSync = new Date();
            LeaderboardService.shared.sharingData = (DataMap) result;
            AppContext.broadcast(LeaderboardService.followingChangedAction);
        });
    }
}
