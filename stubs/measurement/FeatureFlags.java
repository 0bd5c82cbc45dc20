/*
 * Stand-in for the measurement library's feature flags (MultiActionReceiver's library kind).
 */
package measurement;

public final class FeatureFlags {
    public static final String TRIGGER_NOTIFICATIONS = "trigger_notifications";

    private FeatureFlags() {}
}
