package app.account;

import data.DataMap;

/**
 * How a map image covers the ground: the image's size in pixels ("width", "height") and the
 * degrees of its edges ("west", "east", "south", "north"), from a "glTFMaps" entry. The y axis
 * runs north, as the map's texture has it.
 */
public final class TrackProjection {
    public final double west, east, south, north;
    public final float width, height;

    public TrackProjection(DataMap map) {
        west = map.getNumber("west");
        east = map.getNumber("east");
        south = map.getNumber("south");
        north = map.getNumber("north");
        width = map.getFloat("width");
        height = map.getFloat("height");
    }
}
