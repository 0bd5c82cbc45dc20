package app.account;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.Patterns;
import android.widget.Button;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONTokener;

import data.Attribute;
import plist.XmlCodec;

/**
 * Helpers the screens share: units, names and titles, dates, colours, bundled files and parsing.
 */
public final class ApiUtils {
    /** Metric display units; the "RT-DisplayMetric" setting. */
    public static boolean useMetric = true;
    public static final GregorianCalendar calendar = new GregorianCalendar();
    public static final Object bitmapLock = new Object();
    public static final Pattern emailPattern = Patterns.EMAIL_ADDRESS;
    /** The first letters of a name's first and last words, else of its first word. */
    public static final Pattern initialsPattern = Pattern.compile("^\\s*(\\S)\\S*.*\\s(\\S)\\S*\\s*$");
    public static final Pattern initialsFallbackPattern = Pattern.compile("^\\s*(\\S)");
    /** Put before an HTML fragment so it fits the screen and uses the system font. */
    public static final String htmlHeader = "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
            + "<style>body{font-family:sans-serif;margin:8px;}img{max-width:100%;}</style></head>";
    public static final String htmlPrefix = htmlHeader;

    private static final float FEET_PER_METER = 3.28084f, KM_PER_MILE = 1.609344f;

    private ApiUtils() {}

    /** Starts each run with the calendar at the current time in the resort's zone. */
    public static void initialize() { calendar.setTimeInMillis(System.currentTimeMillis()); }

    // Units. The flag says whether the value given is metric (km, m, km/h) or imperial (mi, ft,
    // mph); the text is in the display units.

    public static String formatDistance(float value, boolean metric) {
        float km = metric ? value : value * KM_PER_MILE;
        return useMetric ? String.format("%.1f km", km) : String.format("%.1f mi", km / KM_PER_MILE);
    }

    /** A distance given as text; empty when it is not a number. */
    public static String formatDistance(String value, boolean metric) {
        try {
            return formatDistance(Float.parseFloat(value.trim()), metric);
        } catch (NumberFormatException | NullPointerException e) {
            return "";
        }
    }

    public static String formatElevation(double value, boolean metric) {
        double meters = metric ? value : value / FEET_PER_METER;
        return useMetric ? String.format("%,d m", Math.round(meters)) : String.format("%,d ft", Math.round(meters * FEET_PER_METER));
    }
    public static String formatVertical(float value, boolean metric) { return formatElevation(value, metric); }
    public static String formatLength(float value, boolean metric) { return formatElevation(value, metric); }

    /** A speed given in km/h. */
    public static String formatSpeed(float kmh) {
        return useMetric ? String.format("%.1f km/h", kmh) : String.format("%.1f mph", kmh / KM_PER_MILE);
    }

    // Names and titles

    /** Text in capitals gets capitals only at the start of each word; other text stays. */
    public static String formatTitle(String title) {
        if (title == null) return "";
        title = title.trim();
        if (!title.equals(title.toUpperCase()) || title.equals(title.toLowerCase())) return title;
        StringBuilder sb = new StringBuilder(title.length());
        boolean start = true;
        for (char c : title.toCharArray()) {
            sb.append(start ? c : Character.toLowerCase(c));
            start = !Character.isLetterOrDigit(c) && c != '\'';
        }
        return sb.toString();
    }

    /** A title with the time of the last update, for example "Lifts (10:32 AM)". */
    public static String formatTitle(String title, Date updated) {
        return title + " (" + DateFormat.getTimeInstance(DateFormat.SHORT).format(updated) + ")";
    }

    /** A person's or place's name as shown: trimmed, empty for none. */
    public static String formatName(String name) { return name == null ? "" : formatTitle(name); }

    // Dates

    /** Midnight of that day (month 1 to 12) in the resort's zone. */
    public static Date dateFrom(int day, int month, int year) {
        GregorianCalendar c = new GregorianCalendar(calendar.getTimeZone());
        c.clear();
        c.set(year, month - 1, day);
        return c.getTime();
    }

    public static String formatDate(Date date) { return DateUtils.formatDate(date); }

    public static String formatDate(int day, int month, int year) {
        DateFormat f = DateFormat.getDateInstance(DateFormat.MEDIUM);
        f.setTimeZone(calendar.getTimeZone());
        return f.format(dateFrom(day, month, year));
    }

    /** Whether both fall on one day in the resort's zone. A null first date is now; a null second never matches. */
    public static boolean isSameDay(Date first, Date second) {
        if (second == null) return false;
        GregorianCalendar a = new GregorianCalendar(calendar.getTimeZone()), b = new GregorianCalendar(calendar.getTimeZone());
        a.setTime(first == null ? new Date() : first);
        b.setTime(second);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /** Whether the date lies within the last hour. */
    public static boolean isRecent(Date date) {
        return date != null && System.currentTimeMillis() - date.getTime() < 60 * 60 * 1000L;
    }

    /** "30-90" gives {30, 90}, "45" gives {45}, text that is no number gives none. */
    public static float[] parseRange(String text) {
        String[] parts = text.trim().split("\\s*-\\s*");
        float[] range = new float[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) range[i] = Float.parseFloat(parts[i]);
        } catch (NumberFormatException e) {
            return new float[0];
        }
        return range;
    }

    // Colours

    /** "#RRGGBB", "RRGGBB", "#AARRGGBB" or a colour name. */
    public static int parseColor(String text) {
        text = text.trim();
        return Color.parseColor(text.startsWith("#") || !text.matches("[0-9A-Fa-f]{6}([0-9A-Fa-f]{2})?") ? text : "#" + text);
    }
    public static int colorFromHex(String text) { return parseColor(text); }

    /** Relative brightness, 0 for black to 1 for white. */
    public static double luminance(int color) {
        return (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255.0;
    }

    // Errors, controls and bitmaps

    /** An error whose message is "title: reason". */
    public static Exception makeError(String title, String reason) { return new Exception(title + ": " + reason); }

    /** A disabled button is also dimmed. */
    public static void setButtonEnabled(Button button, boolean enabled) {
        button.setEnabled(enabled);
        button.setAlpha(enabled ? 1f : 0.4f);
    }

    /** Scaled so its longer side is size pixels. */
    public static Bitmap scaleBitmap(Bitmap bitmap, int size) {
        float scale = (float) size / Math.max(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    // Bundled files and parsing

    public static String readAsset(String name) {
        try (InputStream in = AppContext.context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException("Missing asset " + name, e);
        }
    }

    /** Writes the text to a file that other apps may read, and gives its content URI. */
    public static Uri writeShareFile(String name, String text) {
        File dir = new File(AppContext.context.getCacheDir(), "share");
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return FileProvider.getUriForFile(AppContext.context, AppContext.context.getPackageName() + ".fileprovider", file);
    }

    /** A JSON document as the data family. */
    public static Attribute parse(String json) {
        try {
            return Attribute.wrap(new JSONTokener(json).nextValue());
        } catch (JSONException e) {
            throw new IllegalArgumentException("Bad JSON", e);
        }
    }

    /** As parse, but null for no text. */
    public static Attribute parseDataMap(String json) { return json == null ? null : parse(json); }

    /**
     * The bundled property list name.plist from the app's assets, in the folder given (null for
     * the top), or null when there is none.
     */
    public static Attribute loadDataMap(String folder, String name) {
        String path = (folder == null ? "" : folder + "/") + name + (name.endsWith(".plist") ? "" : ".plist");
        try (InputStream in = AppContext.context.getAssets().open(path)) {
            return XmlCodec.read(in);
        } catch (Exception e) {
            return null;
        }
    }
    public static Attribute loadData(String folder, String name) { return loadDataMap(folder, name); }
    public static Attribute loadConfig(String folder, String name) { return loadDataMap(folder, name); }
    public static Attribute parsePropertyList(String folder, String name) { return loadDataMap(folder, name); }
}
