package app.account;

import android.content.IntentFilter;

import com.welriria.cells.MultiActionReceiver;

import java.util.Date;

import callback.AsyncCallback;
import data.DataList;
import data.DataMap;
import okhttp3.Request;

/**
 * The trails report: trail groups with their trails, open and groomed.
 */
public final class TrailsFeature {
    public static final String ACTION_TRAILS_UPDATED = ".trailsUpdated";
    public static final String trailsUpdatedAction = ACTION_TRAILS_UPDATED;
    private static TrailsFeature instance;

    /** Each group has a "groupName" and its "trails". */
    public DataList trailGroups = new DataList();
    public Date lastUpdated;
    public boolean fetching;

    /** Open and groomed trail counts. */
    public static final class Status {
        public int open, groomed;
    }

    /** The first call also starts listening for the foreground, network, token and season broadcasts. */
    public static synchronized TrailsFeature getInstance() {
        if (instance == null) {
            instance = new TrailsFeature();
            IntentFilter filter = new IntentFilter(".appToForeground");
            filter.addAction(".networkOn");
            filter.addAction(".appTokenRenewed");
            filter.addAction(".switchSeason");
            AppContext.broadcastManager.registerReceiver(new MultiActionReceiver(instance, 16), filter);
        }
        return instance;
    }
    public static TrailsFeature shared() { return getInstance(); }

    /** The counts over every trail of the last report: "status" 1 is open, "groomed" is true when groomed. */
    public static Status status() {
        Status status = new Status();
        for (Object group : getInstance().trailGroups.items) {
            for (Object item : ((DataMap) group).getList("trails").items) {
                DataMap trail = (DataMap) item;
                if (trail.getInt("status") == 1) status.open++;
                if (trail.getBoolean("groomed")) status.groomed++;
            }
        }
        return status;
    }

    /**
     * Asks the server for the trails report, unless a request is under way or, when not forced,
     * the last report is younger than the trails refresh interval.
     */
    public void fetchTrails(boolean force) {
        if (fetching || !force && lastUpdated != null
                && System.currentTimeMillis() - lastUpdated.getTime() < ForecastManager.refreshInterval("RT-RefreshIntervalTrails")) return;
        fetching = true;
        Request request = new Request.Builder().url(AppSession.url("trails")).build();
        HttpClient.enqueue(request, new AsyncCallback() {
            @Override public void onSuccess(Object result) {
                fetching = false;
                AppContext.showProgress(null);
                trailGroups = ((DataMap) ApiUtils.parse((String) result)).getList("groups");
                lastUpdated = new Date();
                AppContext.broadcast(ACTION_TRAILS_UPDATED);
            }

            @Override public void onHttpError(int status) { onError(ApiUtils.makeError("Trails", String.format("HTTP error: status %d", status))); }

            @Override public void onError(Exception error) {
                fetching = false;
                AppContext.showProgress(null);
                AppContext.showMessage("Unable to update the trails report.");
            }
        });
    }

    public void reloadTrails() { fetchTrails(true); }
}
