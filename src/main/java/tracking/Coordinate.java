package tracking;

/**
 * A position in degrees.
 */
public final class Coordinate {
    public double latitude, longitude;
}
