package app.account;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.location.Location;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import core.TrackStore;
import data.ByteData;
import data.DataList;
import data.DataMap;
import data.DateValue;
import data.Number;
import tracking.TrackPointCodec;

/**
 * The track log provider: records today's log while tracking is on, splits each log into runs
 * (or, in summer, tracks), keeps the chosen season's figures, and exports logs as KML and as a
 * map overlay.
 */
public final class ProviderHolder {
    /** Sent when the stored logs or their figures change. */
    public static final String providerChangedAction = ".trackLogsChanged";
    public static final ProviderHolder instance = new ProviderHolder();
    public static final ProviderHolder shared = instance, current = instance, provider = instance;

    /** A run is a descent of at least MIN_DROP metres; rises and dips under NOISE metres are ignored. */
    private static final float MIN_DROP = 30, NOISE = 10;
    /** In summer a pause of this many seconds ends a track. */
    private static final double TRACK_GAP = 600;
    /** A run starting within this many metres of a lift's top comes from that lift. */
    private static final double LIFT_RADIUS = 200;
    /** Today's log is stored after this many new points. */
    private static final int SAVE_EVERY = 30;

    /** The figures of the chosen season's logs ("RT-LogSeasonYearIndex"). */
    public TrackStats stats = new TrackStats();
    /** The current season's figures (the tickets' season summary row). */
    public WorkSummary runSummary = new WorkSummary();
    /** Today's log while tracking records into it. */
    public DataMap todayLog;
    private int unsaved;

    /**
     * Today's log as the leaderboard takes a day's figures (LeaderboardService.post totals its
     * enabled runs), or null with no tracks today.
     */
    public DataMap current() {
        DataMap log = todayLog != null ? todayLog : TrackStore.current.load(TrackStore.nameFor(new Date()));
        return log == null || ((DataList) log.get("logRuns")).items.isEmpty() ? null : log;
    }

    /** The season's name, the title of the season summary row. */
    public static String label() { return AppContext.settings.summerMode ? "Summer" : "Winter"; }

    // The seasons the logs are shown by: index 0 is the current season, each next one the season
    // before, back to the oldest log's; the index after the last season shows every season.

    private static ArrayList<Integer> seasonYears() {
        int year = AppContext.trackSettings.currentSeasonYear, oldest = year;
        for (DataMap log : TrackStore.current.all()) oldest = Math.min(oldest, TrackStore.seasonOf(log));
        ArrayList<Integer> years = new ArrayList<>();
        for (int y = year; y >= oldest; y--) years.add(y);
        return years;
    }

    /** The choices of the season menu: the seasons' names and "All Seasons" last. */
    public static DataMap periodNames() {
        ArrayList<Integer> years = seasonYears();
        DataMap names = AppContext.trackSettings.seasonNames(years, true);
        names.put("All Seasons", Integer.toString(years.size()));
        return names;
    }

    /** The chosen season's name, or "All Seasons". */
    public static String periodTitle() {
        return periodNames().getString(Integer.toString(Math.min(AppPrefs.getInt("RT-LogSeasonYearIndex"), seasonYears().size())));
    }

    /** The name the logs' details go by: the chosen season. */
    public static String displayName() { return periodTitle(); }

    public DataMap loadLog(String name) { return TrackStore.current.load(name); }

    /** Works out the log's totals, stores it and tells the screens. */
    public void saveLog(DataMap log) {
        totals(log);
        TrackStore.current.save(log);
        reload();
        AppContext.broadcast(providerChangedAction);
    }

    /** Shows the chosen season's logs and works out the figures. */
    public void reload() {
        ArrayList<Integer> years = seasonYears();
        int index = AppPrefs.getInt("RT-LogSeasonYearIndex");
        TrackStore.current.select(index < years.size() ? years.get(index) : -1);
        TrackStats figures = new TrackStats();
        WorkSummary season = new WorkSummary();
        for (DataMap log : TrackStore.current.all()) {
            int runs = 0;
            for (Object o : ((DataList) log.get("logRuns")).items) if (((DataMap) o).getBool("trackEnabled")) runs++;
            float vertical = log.getFloat("logDrop"), distance = log.getFloat("logDistance");
            Date date = ((DateValue) log.get("logDate")).date;
            if (TrackStore.current.days().items.contains(log)) {
                figures.days++;
                figures.runs += runs;
                figures.vertical += vertical;
                figures.distance += distance;
                if (vertical > figures.bestVertical) { figures.bestVertical = vertical; figures.bestVerticalDate = date; }
                if (runs > figures.bestRuns) { figures.bestRuns = runs; figures.bestRunsDate = date; }
                if (distance > figures.bestDistance) { figures.bestDistance = distance; figures.bestDistanceDate = date; }
            }
            if (TrackStore.seasonOf(log) == AppContext.trackSettings.currentSeasonYear) {
                season.daysRode++;
                season.trekCount += runs;
                season.verticalDrop += vertical;
                season.runLength += distance;
            }
        }
        stats = figures;
        runSummary = season;
    }

    /**
     * One of today's figures, as a "keys" entry of the today row names it with "key": vertical,
     * distance, runs, time or speed (the top speed).
     */
    public String formattedValue(DataMap keyDict) {
        DataMap log = todayLog != null ? todayLog : TrackStore.current.load(TrackStore.nameFor(new Date()));
        int runs = 0;
        double maxSpeed = 0;
        if (log != null) {
            for (Object o : ((DataList) log.get("logRuns")).items) {
                DataMap run = (DataMap) o;
                if (run.getBool("trackEnabled")) {
                    runs++;
                    maxSpeed = Math.max(maxSpeed, run.getNumber("trackMaxSpeed"));
                }
            }
        }
        String key = String.valueOf(keyDict.getString("key"));
        switch (key) {
            case "vertical": return ApiUtils.formatVertical(log == null ? 0 : log.getFloat("logDrop"), true);
            case "distance": return ApiUtils.formatDistance(log == null ? 0 : log.getFloat("logDistance") / 1000.0F, true);
            case "runs": return Integer.toString(runs);
            case "time": {
                long minutes = log == null ? 0 : (long) log.getNumber("logDuration") / 60L;
                return String.format("%d hr %d min", minutes / 60L, minutes % 60L);
            }
            // m/s to km/h
            case "speed": return ApiUtils.formatSpeed((float) (maxSpeed * 3.6));
            default: return "";
        }
    }

    // Recording

    /** Adds a location to today's log; a fix less accurate than 100 m is left out. */
    public void addLocation(Location location) {
        if (location.hasAccuracy() && location.getAccuracy() > 100) return;
        Date date = new Date(location.getTime());
        String name = TrackStore.nameFor(date);
        if (todayLog == null || !name.equals(todayLog.getString("logName"))) {
            // A new day starts a new log.
            if (todayLog != null) finishLog();
            todayLog = TrackStore.current.load(name);
            if (todayLog == null) {
                todayLog = new DataMap();
                todayLog.put(name, "logName");
                todayLog.put(date, "logDate");
                todayLog.put(new DataList(), "logPoints");
                todayLog.put(new DataList(), "logRuns");
            }
        }
        DataList points = (DataList) todayLog.get("logPoints");
        double time = (location.getTime() - DateValue.EPOCH_2001) / 1000.0;
        float speed = location.hasSpeed() ? location.getSpeed() : 0;
        if (!location.hasSpeed() && points.size() > 0) {
            // Without a measured speed, the speed since the last point.
            TrackPointCodec last = new TrackPointCodec();
            last.decode((ByteData) points.get(points.size() - 1));
            double seconds = time - last.time;
            if (seconds > 0) speed = (float) (distance(last.location.latitude, last.location.longitude,
                    location.getLatitude(), location.getLongitude()) / seconds);
        }
        points.add(TrackPointCodec.encode(location.getLatitude(), location.getLongitude(), (float) location.getAltitude(), time, speed));
        if (++unsaved >= SAVE_EVERY) {
            unsaved = 0;
            analyze(todayLog);
            saveLog(todayLog);
        }
    }

    /** Ends today's recording: its runs are worked out and it is stored. */
    public void finishLog() {
        if (todayLog == null) return;
        DataMap log = todayLog;
        todayLog = null;
        unsaved = 0;
        analyze(log);
        saveLog(log);
    }

    /** Metres between two positions (haversine). */
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * Splits the log's points into runs: in winter each descent of at least MIN_DROP metres from a
     * high point to the next low point, in summer each stretch without a pause of TRACK_GAP. A run
     * found again keeps its enabled flag.
     */
    public static void analyze(DataMap log) {
        ArrayList points = ((DataList) log.get("logPoints")).items;
        int n = points.size();
        double[] lat = new double[n], lon = new double[n], time = new double[n];
        float[] alt = new float[n], speed = new float[n];
        TrackPointCodec point = new TrackPointCodec();
        for (int i = 0; i < n; i++) {
            point.decode((ByteData) points.get(i));
            lat[i] = point.location.latitude;
            lon[i] = point.location.longitude;
            alt[i] = point.altitude;
            time[i] = point.time;
            speed[i] = point.speed / 32f;
        }
        HashMap<Integer, Boolean> enabled = new HashMap<>();
        DataList oldRuns = (DataList) log.get("logRuns");
        if (oldRuns != null) {
            for (Object o : oldRuns.items) {
                DataMap run = (DataMap) o;
                enabled.put(run.getInt("trackStartPoint"), run.getBool("trackEnabled"));
            }
        }
        ArrayList<int[]> spans = new ArrayList<>();
        if (AppContext.settings.trackMode) {
            int start = 0;
            for (int i = 1; i <= n; i++) {
                if (i == n || time[i] - time[i - 1] > TRACK_GAP) {
                    if (i - 1 > start) spans.add(new int[] { start, i - 1 });
                    start = i;
                }
            }
        } else {
            int top = 0, bottom = 0;
            boolean down = false;
            for (int i = 1; i < n; i++) {
                if (!down) {
                    if (alt[i] >= alt[top]) top = i;
                    else if (alt[top] - alt[i] >= NOISE) { down = true; bottom = i; }
                } else if (alt[i] <= alt[bottom]) bottom = i;
                else if (alt[i] - alt[bottom] >= NOISE) {
                    // Climbing again: the descent ended at the low point.
                    if (alt[top] - alt[bottom] >= MIN_DROP) spans.add(new int[] { top, bottom });
                    down = false;
                    top = i;
                }
            }
            if (down && alt[top] - alt[bottom] >= MIN_DROP) spans.add(new int[] { top, bottom });
        }
        DataList runs = new DataList();
        for (int[] span : spans) {
            int s = span[0], e = span[1];
            double length = 0;
            float maxSpeed = 0;
            for (int i = s; i <= e; i++) {
                if (i > s) length += distance(lat[i - 1], lon[i - 1], lat[i], lon[i]);
                maxSpeed = Math.max(maxSpeed, speed[i]);
            }
            DataMap run = new DataMap();
            run.put(s, "trackStartPoint");
            run.put(e, "trackEndPoint");
            run.put(time[s], "trackStartTime");
            run.put(length, "trackDistance");
            run.put((double) (alt[s] - alt[e]), "trackDrop");
            run.put(time[e] - time[s], "trackDuration");
            run.put((double) maxSpeed, "trackMaxSpeed");
            run.put(enabled.containsKey(s) ? enabled.get(s) : true, "trackEnabled");
            DataMap lift = liftAt(lat[s], lon[s]);
            if (lift != null) run.put(lift, "tracklift");
            runs.add(run);
        }
        log.put(runs, "logRuns");
        totals(log);
    }

    /** The lift whose top (AppSession's segments) is nearest, within LIFT_RADIUS, or null. */
    private static DataMap liftAt(double latitude, double longitude) {
        DataMap nearest = null;
        double best = LIFT_RADIUS;
        for (Object o : AppSession.instance().segments.items) {
            DataMap segment = (DataMap) o;
            if (!(segment.get("topPoint") instanceof TrackPoint)) continue;
            TrackPoint top = (TrackPoint) segment.get("topPoint");
            double d = distance(latitude, longitude, top.latitude, top.longitude);
            if (d <= best) {
                best = d;
                nearest = new DataMap();
                nearest.put(segment.getString("name"), "name");
            }
        }
        return nearest;
    }

    /** The log's totals of its enabled runs: logDrop, logDistance and logDuration. */
    private static void totals(DataMap log) {
        double drop = 0, length = 0, duration = 0;
        for (Object o : ((DataList) log.get("logRuns")).items) {
            DataMap run = (DataMap) o;
            if (run.getBool("trackEnabled")) {
                drop += run.getNumber("trackDrop");
                length += run.getNumber("trackDistance");
                duration += run.getNumber("trackDuration");
            }
        }
        log.put(drop, "logDrop");
        log.put(length, "logDistance");
        log.put(duration, "logDuration");
    }

    // Exports

    /** The log's enabled runs as a KML document; Google Earth tours the folder "my_tracks". */
    public String buildKml(DataMap log) {
        StringBuilder kml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n<Document>\n");
        kml.append("<name>").append(escape(AppContext.resort.getName() + " " + TrackStore.titleFor(log))).append("</name>\n");
        kml.append("<Style id=\"track\"><LineStyle><color>ff0000ff</color><width>3</width></LineStyle></Style>\n");
        kml.append("<Folder id=\"my_tracks\"><name>Tracks</name>\n");
        ArrayList points = ((DataList) log.get("logPoints")).items;
        TrackPointCodec point = new TrackPointCodec();
        int number = 0;
        for (Object o : ((DataList) log.get("logRuns")).items) {
            DataMap run = (DataMap) o;
            number++;
            if (!run.getBool("trackEnabled")) continue;
            DataMap lift = run.getMap("tracklift");
            String name = (AppContext.settings.trackMode ? "Track " : "Run ") + number + (lift != null ? " (" + lift.getString("name") + ")" : "");
            kml.append("<Placemark><name>").append(escape(name)).append("</name><styleUrl>#track</styleUrl>\n"
                    + "<LineString><tessellate>1</tessellate><altitudeMode>absolute</altitudeMode><coordinates>\n");
            for (int i = run.getInt("trackStartPoint"); i <= run.getInt("trackEndPoint"); i++) {
                point.decode((ByteData) points.get(i));
                kml.append(String.format(Locale.US, "%.7f,%.7f,%.1f\n", point.location.longitude, point.location.latitude, point.altitude));
            }
            kml.append("</coordinates></LineString></Placemark>\n");
        }
        kml.append("</Folder>\n</Document>\n</kml>\n");
        return kml.toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * The runs' path (already projected onto the map) drawn on a clear bitmap reaching the path's
     * far corner, so it lies on the map at 0,0. colorIndex -1 draws in the resort's track colour
     * ("trackColor"), any other in one of the run colours.
     */
    public Bitmap renderTrackBitmap(DataMap log, int colorIndex, Path path) {
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        float width = 3 * AppContext.density;
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, (int) Math.ceil(bounds.right + width)),
                Math.max(1, (int) Math.ceil(bounds.bottom + width)), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(width);
        String color = AppContext.resort.getResort().getString("trackColor");
        int[] runColors = { Color.BLUE, Color.MAGENTA, Color.CYAN, Color.GREEN };
        paint.setColor(colorIndex >= 0 ? runColors[colorIndex % runColors.length] : color != null ? ApiUtils.parseColor(color) : Color.BLUE);
        new Canvas(bitmap).drawPath(path, paint);
        return bitmap;
    }
}
