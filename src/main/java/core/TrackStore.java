package core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import app.account.AppContext;
import data.DataList;
import data.DataMap;
import data.DateValue;
import plist.XmlCodec;

/**
 * The track logs kept on this device: one property list per day ("logName" is the day,
 * yyyy-MM-dd) in the "Tracks" folder of the app's files. All logs are read once; days() holds
 * those of the season chosen with select(), newest first.
 */
public final class TrackStore {
    public static final TrackStore current = new TrackStore();

    private final ArrayList<DataMap> logs = new ArrayList<>();
    private final DataList days = new DataList();
    private boolean loaded;
    /** The season shown, or -1 for every season. */
    private int season = -1;

    private TrackStore() {}

    public File folder() { return new File(AppContext.context.getFilesDir(), "Tracks"); }

    /** The day's log name. */
    public static String nameFor(Date date) { return new SimpleDateFormat("yyyy-MM-dd").format(date); }

    /** The day's title in lists, for example "Sat, Jan 18, 2025". */
    public static String titleFor(DataMap day) {
        return new SimpleDateFormat("EEE, MMM d, yyyy").format(((DateValue) day.get("logDate")).date);
    }

    /** The year the log's season starts in, as TrackSettings counts seasons. */
    public static int seasonOf(DataMap log) {
        String day = log.getString("logName");
        String winter = AppContext.trackSettings.getResort().getString("winterStart");
        int year = Integer.parseInt(day.substring(0, 4));
        return !AppContext.trackSettings.singleYearSeasons && winter != null && day.substring(5).compareTo(winter) < 0 ? year - 1 : year;
    }

    /** Every stored log, newest first. */
    public synchronized ArrayList<DataMap> all() {
        if (!loaded) {
            loaded = true;
            File[] files = folder().listFiles();
            if (files != null) {
                for (File file : files) {
                    if (!file.getName().endsWith(".plist")) continue;
                    try (InputStream in = new FileInputStream(file)) {
                        logs.add((DataMap) XmlCodec.read(in));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            sort();
        }
        return logs;
    }

    /** The logs of the chosen season, newest first. */
    public synchronized DataList days() {
        all();
        return days;
    }

    /** Chooses the season whose logs days() holds; -1 for every season. */
    public synchronized void select(int seasonYear) {
        season = seasonYear;
        sort();
    }

    /** The stored log of that name, or null. */
    public synchronized DataMap load(String name) {
        for (DataMap log : all()) if (name.equals(log.getString("logName"))) return log;
        return null;
    }

    /** Stores the log, in place of the stored one of its name. */
    public synchronized void save(DataMap log) {
        DataMap old = load(log.getString("logName"));
        if (old != log) {
            logs.remove(old);
            logs.add(log);
            sort();
        }
        File dir = folder();
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, log.getString("logName") + ".plist"))) {
            out.write(XmlCodec.write(log).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sort() {
        // Names are dates, so the reverse order of names is newest first.
        logs.sort((a, b) -> b.getString("logName").compareTo(a.getString("logName")));
        days.items.clear();
        for (DataMap log : logs) if (season < 0 || seasonOf(log) == season) days.add(log);
    }
}
