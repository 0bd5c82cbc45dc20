/*
 * Stand-in for a library's internal log tag (MultiActionReceiver kind 17).
 */
package trackers;

public final class StorageLogTags {
    public static final String TAG = "Storage";

    private StorageLogTags() {}
}
