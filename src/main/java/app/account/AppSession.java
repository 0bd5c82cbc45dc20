package app.account;

import android.content.IntentFilter;

import com.welriria.cells.MultiActionReceiver;

import java.util.Date;

import callback.AsyncCallback;
import data.DataList;
import data.DataMap;
import okhttp3.Request;

/**
 * The lifts report: lift groups and their lifts with status, and each lift's segment (its name,
 * base and top), from the resort's server.
 */
public final class AppSession {
    public static final String ACTION_LIFTS_UPDATED = ".liftsUpdated";
    public static final String liftsUpdatedAction = ACTION_LIFTS_UPDATED, updateAction = ACTION_LIFTS_UPDATED;
    /** A lift's "status" is an index into these. */
    public static final String[] STATUS_LABELS = { "Closed", "Open", "On Hold", "Scheduled" };
    /** The number of open lifts in the last report. */
    public static int openLifts;
    public static String overrideTitle;
    private static AppSession instance;

    public DataList groups = new DataList(), detailKeys = new DataList(), segments = new DataList();
    public DataMap config = new DataMap();
    /** units: whether the report's lengths and rises are metric. */
    public boolean units, waitTimesEnabled, fetching;
    /** lastUpdated: when the last report came in; lastUpdate: when the wait-time setting did. */
    public Date lastUpdated, lastUpdate;

    /** The first call also starts listening for the foreground, network, token and season broadcasts. */
    public static synchronized AppSession getInstance() {
        if (instance == null) {
            instance = new AppSession();
            IntentFilter filter = new IntentFilter(".appToForeground");
            filter.addAction(".networkOn");
            filter.addAction(".appTokenRenewed");
            filter.addAction(".switchSeason");
            AppContext.broadcastManager.registerReceiver(new MultiActionReceiver(instance, 11), filter);
        }
        return instance;
    }
    public static AppSession instance() { return getInstance(); }

    /** The URL of one of the resort's feeds on the server. */
    public static String url(String feed) {
        return AppContext.baseUrl + "resorts/" + AppContext.resort.getId() + "/" + feed;
    }

    /**
     * Asks the server for the lifts report, unless a request is under way or, when not forced,
     * the last report is younger than the lifts refresh interval; true when a request went out.
     * The wait-time setting is asked for first, until it has come in today.
     */
    public boolean fetch(boolean force) {
        if (!ApiUtils.isSameDay(null, lastUpdate))
            HttpClient.enqueueAuthorized(new Request.Builder().url(url("wait_times")).build(), new TaggedCallback(this, 2));
        if (fetching || !force && lastUpdated != null
                && System.currentTimeMillis() - lastUpdated.getTime() < ForecastManager.refreshInterval("RT-RefreshIntervalLifts")) return false;
        fetching = true;
        HttpClient.enqueue(new Request.Builder().url(url("lifts")).build(), new AsyncCallback() {
            @Override public void onSuccess(Object result) {
                fetching = false;
                AppContext.showProgress(null);
                load((DataMap) ApiUtils.parse((String) result));
            }

            @Override public void onHttpError(int status) { onError(ApiUtils.makeError("Lifts", String.format("HTTP error: status %d", status))); }

            @Override public void onError(Exception error) {
                fetching = false;
                AppContext.showProgress(null);
                AppContext.showMessage("Unable to update the lifts report.");
            }
        });
        return true;
    }
    public boolean refresh(boolean force) { return fetch(force); }

    /** Reloads the report after a season switch. */
    public void reload() { fetch(true); }

    /** Takes in a lifts report, counts its open lifts and tells the app. */
    public void load(DataMap report) {
        groups = report.getList("groups");
        if (report.getList("detailKeys") != null) detailKeys = report.getList("detailKeys");
        if (report.getMap("config") != null) config = report.getMap("config");
        segments = report.getList("segments") != null ? report.getList("segments") : new DataList();
        for (Object segment : segments.items)
            for (String end : new String[] { "basePoint", "topPoint" }) {
                DataMap point = ((DataMap) segment).getMap(end);
                ((DataMap) segment).put(new TrackPoint(point.getNumber("latitude"), point.getNumber("longitude"), point.getNumber("altitude")), end);
            }
        units = report.getBoolean("metric");
        overrideTitle = report.getString("title");
        int open = 0;
        for (Object group : groups.items)
            for (Object lift : ((DataMap) group).getList("lifts").items)
                if (((DataMap) lift).getInt("status") == 1) open++;
        openLifts = open;
        lastUpdated = new Date();
        AppContext.broadcast(ACTION_LIFTS_UPDATED);
    }
}
