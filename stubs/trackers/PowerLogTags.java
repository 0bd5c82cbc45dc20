/*
 * Stand-in for a library's internal log tag (MultiActionReceiver kind 17).
 */
package trackers;

public final class PowerLogTags {
    public static final String TAG = "Power";

    private PowerLogTags() {}
}
