/*
 * Stand-in for a library's internal logger (MultiActionReceiver kind 17), writing to Android's
 * log. Called members only.
 */
package logging;

import android.util.Log;

public final class Logger2 {
    private static final Logger2 instance = new Logger2();

    public static Logger2 get() { return instance; }

    public void debug(String tag, String message) { Log.d(tag, message); }
}
