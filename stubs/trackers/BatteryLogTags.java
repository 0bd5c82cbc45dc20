/*
 * Stand-in for a library's internal log tag (MultiActionReceiver kind 17).
 */
package trackers;

public final class BatteryLogTags {
    public static final String TAG = "Battery";

    private BatteryLogTags() {}
}
