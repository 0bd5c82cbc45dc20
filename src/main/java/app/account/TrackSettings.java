package app.account;

import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

import java.time.LocalDate;
import java.time.ZoneId;

import data.DataMap;

/**
 * The resort's settings from its bundled property list, and the season they are in. The
 * property list is reachable under each name its readers use (resort, config, settings,
 * properties, serverConfig, viewConfig).
 */
public class TrackSettings {
    /** Set at startup when the app runs a new version for the first time. */
    public static boolean isVersionChanged;

    private DataMap resort;
    public DataMap config, settings, properties, serverConfig, viewConfig;
    public boolean seasonsEnabled, logoEnabled, hemisphere;
    public ZoneId zoneId;
    public double metersPerDegree;
    /** Whether the stored season is winter ("RT-ActiveSeason" is "1"), and what follows from it. */
    public boolean storedSeason, summerMode, summerSeason, trackMode;
    /** Unit and display choices of the resort's property list. */
    public boolean imperial, distanceStats, distanceOnly, hideGroomed, singleYearSeasons;
    /** Summer tracking is hiking ("hiking"), else biking. */
    public boolean hiking;
    /** The year in which the current season starts (the leaderboard's seasons are named by it). */
    public int currentSeasonYear;

    public DataMap getResort() { return resort; }

    public void setResort(DataMap resort) {
        this.resort = config = settings = properties = serverConfig = viewConfig = resort;
        imperial = resort.getBoolean("imperial");
        distanceStats = resort.getBoolean("distanceStats");
        distanceOnly = resort.getBoolean("distanceOnly");
        hideGroomed = resort.getBoolean("hideGroomed");
        singleYearSeasons = resort.getBoolean("singleYearSeasons");
        hiking = resort.getBoolean("hiking");
    }

    public boolean getBoolean(String key) { return resort.getBoolean(key); }
    public String getId() { return resort.getString("resortId"); }
    public String resortId() { return getId(); }
    public String getName() { return resort.getString("name"); }
    public String displayName() { return resort.getString("displayName") != null ? resort.getString("displayName") : getName(); }
    public String getPrivacyUrl() { return resort.getString("privacyUrl"); }
    public String privacyPolicyHtml() { return resort.getString("privacyPolicyHtml"); }

    /** The resort's font ("fontName", a font resource), or null for the system's. */
    public Typeface typeface() {
        String name = resort.getString("fontName");
        int id = name == null ? 0 : AppContext.resources.getIdentifier(name, "font", AppContext.packageName);
        return id == 0 ? null : ResourcesCompat.getFont(AppContext.context, id);
    }

    /**
     * Whether today falls in winter: from "winterStart" to "summerStart" (both "MM-dd"), across
     * the new year when winter starts later in the year than summer. Without seasons it is
     * always winter.
     */
    public boolean computeSeason() {
        if (!seasonsEnabled) return true;
        String today = LocalDate.now(zoneId).toString().substring(5);
        String winter = resort.getString("winterStart"), summer = resort.getString("summerStart");
        return winter.compareTo(summer) > 0
                ? today.compareTo(winter) >= 0 || today.compareTo(summer) < 0
                : today.compareTo(winter) >= 0 && today.compareTo(summer) < 0;
    }

    /** Applies the stored season ("RT-ActiveSeason") and works out the season's year. */
    public void applySeason() {
        storedSeason = AppPrefs.getBoolean("RT-ActiveSeason");
        summerMode = summerSeason = !storedSeason;
        // Summer logs are tracks (distance and time), winter logs runs (vertical and distance).
        trackMode = summerMode;
        LocalDate today = LocalDate.now(zoneId);
        String winter = resort.getString("winterStart");
        currentSeasonYear = !singleYearSeasons && winter != null && today.toString().substring(5).compareTo(winter) < 0
                ? today.getYear() - 1 : today.getYear();
    }

    /** The season starting in that year: from "winterStart" to the day before "summerStart". */
    public util.ValuePair seasonRange(int year) {
        String winter = resort.getString("winterStart"), summer = resort.getString("summerStart");
        java.util.Date start = ApiUtils.dateFrom(Integer.parseInt(winter.substring(3)), Integer.parseInt(winter.substring(0, 2)), year);
        int endYear = singleYearSeasons || summer.compareTo(winter) > 0 ? year : year + 1;
        java.util.Date end = ApiUtils.dateFrom(Integer.parseInt(summer.substring(3)) - 1, Integer.parseInt(summer.substring(0, 2)), endYear);
        return new util.ValuePair(start, end);
    }

    /** The seasons' names ("2024-25", or "2024" for single-year seasons) keyed "0", "1", ... in order; withWord adds " Season". */
    public DataMap seasonNames(java.util.List<Integer> years, boolean withWord) {
        DataMap names = new DataMap();
        for (int i = 0; i < years.size(); i++) {
            int year = years.get(i);
            names.putString((singleYearSeasons ? "" + year : String.format("%d-%02d", year, (year + 1) % 100)) + (withWord ? " Season" : ""), Integer.toString(i));
        }
        return names;
    }

    /** The leaderboard's statistics ("leaderboardStats": a flag for each statistic's key). */
    public static DataMap enabledStats() {
        DataMap stats = AppContext.trackSettings.resort.getMap("leaderboardStats");
        return stats != null ? stats : new DataMap();
    }

    /** The projection of a "glTFMaps" entry's map image. */
    public static TrackProjection projectionFor(DataMap map) { return new TrackProjection(map); }

    /** Where a position falls on the projection's image, in pixels (y counted from the south). */
    public static android.graphics.PointF project(tracking.Coordinate c, TrackProjection p) {
        return new android.graphics.PointF((float) ((c.longitude - p.west) / (p.east - p.west) * p.width),
                (float) ((c.latitude - p.south) / (p.north - p.south) * p.height));
    }
}
