package app.account;

import android.content.SharedPreferences;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import data.Attribute;
import data.DataMap;
import plist.XmlCodec;

/**
 * The app's stored preferences. Values are kept in the default SharedPreferences; dates as
 * milliseconds and maps or lists as property-list documents. Setters that take a value first and
 * a key second follow the data family's order.
 */
public final class AppPrefs {
    /** Set by AppContext from the app's default SharedPreferences. */
    public static SharedPreferences sharedPrefs, prefs;

    /** The keys stored before this start; set by AppContext. */
    public static Set<String> storedBefore;

    /** Keys whose default is a bundled property list, by the list's name. */
    private static final HashMap<String, String> registered = new HashMap<>();

    private AppPrefs() {}

    /** Gives the key a default: the bundled property list of that name. */
    public static void registerKey(String key, String plistName) { registered.put(key, plistName); }

    private static Object value(String key) { return sharedPrefs.getAll().get(key); }

    public static void remove(String key) { sharedPrefs.edit().remove(key).apply(); }

    /** Wipes what was stored before this start; the defaults the start has written so far stay. */
    public static void clear() {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        for (String key : storedBefore) editor.remove(key);
        editor.apply();
    }

    public static String getString(String key) {
        Object v = value(key);
        return v == null ? null : v.toString();
    }

    public static void putString(String key, String value) { sharedPrefs.edit().putString(key, value).apply(); }
    public static void save(String key, String value) { putString(key, value); }

    /** Reads a number stored as a number or as text (as list preferences store it); 0 when absent. */
    public static long getLong(String key) {
        Object v = value(key);
        if (v instanceof java.lang.Number) return ((java.lang.Number) v).longValue();
        if (v instanceof Boolean) return (Boolean) v ? 1 : 0;
        if (v instanceof String) {
            try { return (long) Double.parseDouble(((String) v).trim()); } catch (NumberFormatException e) { return 0; }
        }
        return 0;
    }
    public static int getInt(String key) { return (int) getLong(key); }

    public static void putInt(int value, String key) { sharedPrefs.edit().putInt(key, value).apply(); }
    public static void setInt(int value, String key) { putInt(value, key); }
    public static void setLong(long value, String key) { sharedPrefs.edit().putLong(key, value).apply(); }

    /** True for a stored true, a non-zero number or the text "true" or "1". */
    public static boolean getBoolean(String key) {
        Object v = value(key);
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof String) return "true".equalsIgnoreCase((String) v) || getLong(key) != 0;
        return getLong(key) != 0;
    }
    public static boolean getBool(String key) { return getBoolean(key); }
    public static boolean getFlag(String key) { return getBoolean(key); }
    public static boolean isEnabled(String key) { return getBoolean(key); }

    public static void putBoolean(String key, boolean value) { sharedPrefs.edit().putBoolean(key, value).apply(); }
    public static void setBoolean(String key, boolean value) { putBoolean(key, value); }
    public static void setFlag(String key) { putBoolean(key, true); }

    /** The stored date, or null when none is stored. */
    public static Date getDate(String key) {
        return sharedPrefs.contains(key) ? new Date(getLong(key)) : null;
    }

    /** A null date stores the current time. */
    public static void putDate(String key, Date date) {
        setLong(date == null ? System.currentTimeMillis() : date.getTime(), key);
    }
    public static void putDate(int seconds, String key) { putDate(key, new Date(seconds * 1000L)); }

    /** Stores a map or list as a property-list document. */
    public static void putObject(Attribute value, String key) { putString(key, XmlCodec.write(value)); }
    public static void putMap(DataMap value, String key) { putObject(value, key); }

    /**
     * A stored map or list, else the default registered for the key, else null.
     */
    public static Attribute getObject(String key) {
        String stored = getString(key);
        if (stored != null && stored.startsWith("<?xml")) {
            try {
                return XmlCodec.read(new ByteArrayInputStream(stored.getBytes(StandardCharsets.UTF_8)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String plistName = registered.get(key);
        return plistName == null ? null : ApiUtils.loadDataMap(null, plistName);
    }
    public static Attribute getSetting(String key) { return getObject(key); }

    /** A registered setting's map, else the stored value as it is kept (a Boolean, String, ...). */
    public static Object get(String key) {
        return registered.containsKey(key) ? getObject(key) : value(key);
    }

    /** A JSON document stored as text, or null. */
    public static String getJson(String key) { return getString(key); }
}
