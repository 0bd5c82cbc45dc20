/*
 * Converts plain Java and org.json values into the typed property-list family through wrap, and
 * each subclass turns itself back into a plain value through toJava. wrap recurses through maps,
 * lists and JSON containers, so a whole parsed document becomes one tree. Null members inside
 * containers are dropped rather than stored.
 */
package data;

/**
 * A property-list value: a map, list, string, number, date or bytes.
 */
public abstract class Attribute {

    /** The plain Java value: a Map, List, String, Long, Double, Boolean, Date or byte[]. */
    public abstract Object toJava();

    /** Wraps a plain Java value (as toJava gives, or as org.json parses) in the family. */
    public static Attribute wrap(Object value) {
        // Null and JSON null give null, which DataMap.put reads as removing the key.
        if (value == null || value == org.json.JSONObject.NULL) return null;
        if (value instanceof Attribute) return (Attribute) value;
        if (value instanceof String) return new StringAttribute((String) value);
        // Booleans are tested before numbers, so they keep the boolean type rather than becoming 0
        // or 1.
        if (value instanceof Boolean) return new Number((Boolean) value);
        if (value instanceof Double || value instanceof Float) return new Number(((java.lang.Number) value).doubleValue());
        // Any other Number, such as an Integer 7, becomes integer 7 through longValue; only Double
        // and Float stay real.
        if (value instanceof java.lang.Number) return new Number(((java.lang.Number) value).longValue());
        if (value instanceof java.util.Date) return new DateValue((java.util.Date) value);
        if (value instanceof byte[]) return new ByteData((byte[]) value);
        if (value instanceof org.json.JSONObject) {
            org.json.JSONObject json = (org.json.JSONObject) value;
            DataMap map = new DataMap();
            for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Attribute item = wrap(json.opt(key));
                // Null members are skipped, so a JSON object whose only member is null gives an
                // empty map.
                if (item != null) map.put(item, key);
            }
            return map;
        }
        if (value instanceof org.json.JSONArray) {
            org.json.JSONArray json = (org.json.JSONArray) value;
            DataList list = new DataList();
            for (int i = 0; i < json.length(); i++) {
                Attribute item = wrap(json.opt(i));
                if (item != null) list.add(item);
            }
            return list;
        }
        if (value instanceof java.util.Map) {
            DataMap map = new DataMap();
            for (java.util.Map.Entry<?, ?> e : ((java.util.Map<?, ?>) value).entrySet()) {
                Attribute item = wrap(e.getValue());
                if (item != null) map.put(item, String.valueOf(e.getKey()));
            }
            return map;
        }
        if (value instanceof Iterable) {
            DataList list = new DataList();
            for (Object o : (Iterable<?>) value) {
                Attribute item = wrap(o);
                if (item != null) list.add(item);
            }
            return list;
        }
        // Anything unrecognised is kept as its toString text.
        return new StringAttribute(value.toString());
    }
}
