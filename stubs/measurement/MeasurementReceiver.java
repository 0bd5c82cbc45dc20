/*
 * Stand-in for the measurement library's app receiver (MultiActionReceiver's library kind): a
 * log, a worker and a flag set. Called members only.
 */
package measurement;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;

/**
 * Two log channels on Android's log, a main-looper handler, and flags matched by name alone; scope
 * goes unread.
 */
public class MeasurementReceiver {
    public final Logs log = new Logs();
    public final Handler worker = new Handler(Looper.getMainLooper());
    public final Config config = new Config();

    public static void checkInitialized(Object part) {
        if (part == null) throw new IllegalStateException("Component not created");
    }

    public static final class Logs {
        public final Channel warning = new Channel(Log.WARN), verbose = new Channel(Log.VERBOSE);
    }

    public static final class Channel {
        private final int priority;

        Channel(int priority) { this.priority = priority; }

        public void write(String message) { Log.println(priority, "Measurement", message); }
    }

    public static final class Config {
        public final HashSet<String> enabled = new HashSet<>();

        public boolean isEnabled(String scope, String flag) { return enabled.contains(flag); }
    }
}
