package app.account;

import java.util.Date;

/**
 * The figures of a period's track logs (enabled runs only), and each figure's best day.
 */
public final class TrackStats {
    public int days, runs, bestRuns;
    /** Metres. */
    public float vertical, distance, bestVertical, bestDistance;
    /** The days of the bests, null while no day has any. */
    public Date bestVerticalDate, bestRunsDate, bestDistanceDate;
}
