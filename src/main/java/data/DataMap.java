package data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map of string keys to values, in insertion order. Setters take the value first and the key
 * second.
 */
public class DataMap extends Attribute {
    public final LinkedHashMap<String, Attribute> map = new LinkedHashMap<>();
    public final LinkedHashMap<String, Attribute> values = map, dict = map, entries = map;

    public Attribute get(String key) { return map.get(key); }
    public Attribute objectForKey(String key) { return get(key); }
    public Attribute getObject(String key) { return get(key); }
    public Attribute getAttribute(String key) { return get(key); }

    /** A plain Java value is wrapped in the family; a null value removes the key. */
    public void put(Object value, String key) {
        Attribute item = Attribute.wrap(value);
        if (item == null) map.remove(key); else map.put(key, item);
    }
    public void putMap(DataMap value, String key) { put(value, key); }
    public void putValue(Object value, String key) { put(value, key); }
    public Attribute find(String key) { return get(key); }
    public boolean containsKey(String key) { return map.containsKey(key); }
    public Attribute remove(String key) { return map.remove(key); }
    public int size() { return map.size(); }

    /** The string form of the value, or null when there is none. */
    public String getString(String key) {
        Attribute value = map.get(key);
        return value == null ? null : value.toString();
    }
    public String stringForKey(String key) { return getString(key); }
    public String getText(String key) { return getString(key); }

    /** True for a true or non-zero number, or a string such as "YES", "true" or "1". */
    public boolean getBoolean(String key) {
        Attribute value = map.get(key);
        if (value instanceof Number) return ((Number) value).boolValue();
        if (value instanceof StringAttribute) {
            String s = value.toString().trim();
            return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equals("1");
        }
        return false;
    }
    public boolean boolForKey(String key) { return getBoolean(key); }
    public boolean getBool(String key) { return getBoolean(key); }
    public boolean getFlag(String key) { return getBoolean(key); }

    /** The numeric value, 0 when missing; a numeric string is read as a number. */
    public double getNumber(String key) {
        Attribute value = map.get(key);
        if (value instanceof Number) return ((Number) value).realValue;
        if (value instanceof StringAttribute) {
            try { return ((StringAttribute) value).asDouble(); } catch (NumberFormatException e) { return 0; }
        }
        return 0;
    }
    public float getFloat(String key) { return (float) getNumber(key); }
    public int getInt(String key) { return (int) getNumber(key); }
    public int intForKey(String key) { return getInt(key); }

    /** The date value, or null when the key holds no date. */
    public java.util.Date getDate(String key) {
        Attribute value = map.get(key);
        return value instanceof DateValue ? ((DateValue) value).date : null;
    }
    public java.util.Date dateForKey(String key) { return getDate(key); }

    public DataMap getMap(String key) {
        Attribute value = map.get(key);
        return value instanceof DataMap ? (DataMap) value : null;
    }

    public DataList getList(String key) {
        Attribute value = map.get(key);
        return value instanceof DataList ? (DataList) value : null;
    }

    public void putString(String value, String key) { put(value == null ? null : new StringAttribute(value), key); }

    /** This map as a property list document. */
    public String toXml() { return plist.XmlCodec.write(this); }
    public String serialize() { return toXml(); }
    public void putBoolean(boolean value, String key) { put(new Number(value), key); }

    @Override public Object toJava() {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Attribute> e : map.entrySet()) out.put(e.getKey(), e.getValue().toJava());
        return out;
    }
    @Override public String toString() { return map.toString(); }
}
