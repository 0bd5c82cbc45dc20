package app.account;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;

import com.welriria.cells.MultiActionReceiver;

import java.util.Date;

import callbacks.ResponseCallback;
import data.DataList;
import data.DataMap;

/**
 * The conditions report: forecast days, stats, text sets and the bulletin. It is asked for with
 * the last ETag and kept in the preferences for the next start.
 */
public final class ForecastManager {
    /** The report changed: the conditions screen reloads. */
    public static final String ACTION_UPDATED = ".forecastUpdated";
    /** One forecast day changed: its row is the broadcast's index. */
    public static final String forecastUpdatedAction = ".forecastDayUpdated";
    /** The refresh interval when the setting keeps its default (-1). */
    public static final long DEFAULT_INTERVAL = 15 * 60 * 1000L;
    /** The stats the app fills in itself, from the lifts and trails reports. */
    public static final String[] INTERNAL_STATS = { "liftsOpen", "trailsOpen", "trailsGroomed" };
    public static final String[] INTERNAL_NAMES = { "Lifts Open", "Trails Open", "Trails Groomed" };
    private static ForecastManager instance;

    public String url = AppSession.url("forecast");
    /**
     * The whole report. Its stats are its maps by name, each with "value" and "sourceKey", so
     * stats is the same map.
     */
    public DataMap report, stats;
    public DataList days = new DataList();
    /** Each day's icon ("icon", a drawable name), or null. */
    public Drawable[] icons;
    /** The web item lists by "displayKey". */
    public DataMap displayConfigs = new DataMap();
    /** The resort's "forecastSettings" ("hideForecastDecimal"). */
    public DataMap settings;
    public boolean fetching;
    public Date lastUpdate;
    private final MultiActionReceiver receiver = new MultiActionReceiver(this, 6);

    private ForecastManager() {
        settings = AppContext.resort.getResort().getMap("forecastSettings");
        if (settings == null) settings = new DataMap();
        DataMap cached = (DataMap) AppPrefs.getObject("RT-ForecastReport");
        setReport(cached != null ? cached : new DataMap());
        IntentFilter filter = new IntentFilter(".appToForeground");
        filter.addAction(".switchSeason");
        filter.addAction(AppSession.ACTION_LIFTS_UPDATED);
        filter.addAction(TrailsFeature.ACTION_TRAILS_UPDATED);
        AppContext.broadcastManager.registerReceiver(receiver, filter);
        fetchForecast(false);
    }

    public static synchronized ForecastManager getInstance() {
        if (instance == null) instance = new ForecastManager();
        return instance;
    }
    public static ForecastManager shared() { return getInstance(); }

    /** A refresh interval setting in ms; its default (-1) gives DEFAULT_INTERVAL. */
    public static long refreshInterval(String key) {
        long interval = AppPrefs.getLong(key);
        return interval > 0 ? interval : DEFAULT_INTERVAL;
    }

    /**
     * Asks the server for the report, unless a request is under way or, not forced, the last
     * answer came within the refresh interval. The ETag goes along only with a stored report.
     */
    public void fetchForecast(boolean force) {
        if (fetching || !force && lastUpdate != null
                && System.currentTimeMillis() < lastUpdate.getTime() + refreshInterval("RT-RefreshIntervalConditions")) return;
        fetching = true;
        HttpClient.enqueue(HttpClient.conditional(url, "RT-ForecastReport", "RT-ForecastLastETag"), new ResponseCallback(this, 12));
    }

    public void reloadForecast() { fetchForecast(true); }

    /**
     * Takes a report: its days with their icons, its display configs, and its text sets, where an
     * item naming a stat ("stat") is that stat itself, so a stat's new value shows in its set. The
     * stats the app fills in are added when the report lacks them.
     */
    public void setReport(DataMap report) {
        this.report = stats = report;
        for (int i = 0; i < INTERNAL_STATS.length; i++) {
            if (report.getMap(INTERNAL_STATS[i]) != null) continue;
            DataMap stat = new DataMap();
            stat.putString(INTERNAL_NAMES[i], "displayName");
            stat.putString("internal", "sourceKey");
            report.put(stat, INTERNAL_STATS[i]);
        }
        days = report.getList("days") != null ? report.getList("days") : new DataList();
        icons = new Drawable[days.size()];
        for (int i = 0; i < icons.length; i++) icons[i] = AppContext.drawableNamed(days.getMap(i).getString("icon"));
        displayConfigs = report.getMap("displayConfigs") != null ? report.getMap("displayConfigs") : new DataMap();
        DataList textSets = report.getList("textSets");
        for (int i = 0; textSets != null && i < textSets.size(); i++) {
            DataList items = textSets.getMap(i).getList("items");
            for (int j = 0; items != null && j < items.size(); j++) {
                DataMap stat = report.getMap(String.valueOf(items.getMap(j).getString("stat")));
                if (stat != null) items.items.set(j, stat);
            }
        }
        // The stats the app fills in take the lifts and trails reports already here.
        if (AppSession.getInstance().lastUpdated != null) receiver.onReceive(AppContext.context, new Intent(AppSession.ACTION_LIFTS_UPDATED));
        if (TrailsFeature.getInstance().lastUpdated != null) receiver.onReceive(AppContext.context, new Intent(TrailsFeature.ACTION_TRAILS_UPDATED));
    }

    /** The bulletin's HTML, or null when the report has none. */
    public String bulletinText() { return report.getString("bulletin"); }

    /** A temperature in Celsius in the display units; "" for none. */
    public String formatTemperature(String value, boolean showDecimal) {
        if (value == null) return "";
        double degrees = Double.parseDouble(value);
        if (!ApiUtils.useMetric) degrees = degrees * 9 / 5 + 32;
        return String.format(showDecimal ? "%.1f°%s" : "%.0f°%s", degrees, ApiUtils.useMetric ? "C" : "F");
    }

    /** A stat's count with its suffix ("12 open"), or null when there is no count. */
    public String formatCount(String value, String suffix) { return value == null ? null : value + suffix; }

    /** The open trails of the trails report, as formatCount gives it. */
    public String openSummary(String suffix) { return formatCount(String.valueOf(TrailsFeature.status().open), suffix); }
}
