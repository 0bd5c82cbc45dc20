package app.account;

import java.util.LinkedHashMap;

import data.Attribute;

/**
 * A point on the resort's map, such as a lift's base or top (AppSession's "segments"), kept as a
 * value of the data family.
 */
public final class TrackPoint extends Attribute {
    public double latitude, longitude, altitude;

    public TrackPoint(double latitude, double longitude, double altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    @Override public Object toJava() {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        out.put("latitude", latitude);
        out.put("longitude", longitude);
        out.put("altitude", altitude);
        return out;
    }
    @Override public String toString() { return latitude + "," + longitude + "," + altitude; }
}
