package tracking;

import java.nio.ByteBuffer;

import data.ByteData;

/**
 * The decoder of the stored track points. Each point of a log's "logPoints" is 24 bytes: the
 * latitude and longitude in 1e-7 degrees (two ints), the altitude in metres (a float), the time in
 * seconds since 2001-01-01 (a double) and the speed in 1/32 m/s (an int). decode overwrites the
 * fields with one point, so a single decoder serves a whole log.
 */
public final class TrackPointCodec {
    public static final int POINT_SIZE = 24;

    /** The point's position; coordinate is the same object under the name the map reads. */
    public final Coordinate location = new Coordinate(), coordinate = location;
    public float altitude;
    /** Seconds since 2001-01-01. */
    public double time;
    /** In 1/32 m/s: 64 is 2 m/s. */
    public int speed;

    public void decode(ByteData point) {
        ByteBuffer in = ByteBuffer.wrap(point.bytes);
        location.latitude = in.getInt() / 1e7;
        location.longitude = in.getInt() / 1e7;
        altitude = in.getFloat();
        time = in.getDouble();
        speed = in.getInt();
    }

    /** A point as it is stored; the speed in m/s. */
    public static ByteData encode(double latitude, double longitude, float altitude, double time, float speed) {
        ByteBuffer out = ByteBuffer.allocate(POINT_SIZE);
        out.putInt((int) Math.round(latitude * 1e7)).putInt((int) Math.round(longitude * 1e7));
        out.putFloat(altitude).putDouble(time).putInt(Math.round(speed * 32));
        return new ByteData(out.array());
    }
}
