package app.account;

/**
 * A season's riding figures: days on the hill, metres of vertical and of runs, and lifts or runs
 * ridden.
 */
public final class WorkSummary {
    public int daysRode, trekCount;
    public float verticalDrop, runLength;
}
