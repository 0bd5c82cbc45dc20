/*
 * Stand-in for a library's internal parser of broadcast results (MultiActionReceiver kind 3): it
 * hands back the intent's extras.
 */
package results;

import android.content.Context;
import android.content.Intent;

public final class ResultParser {
    private ResultParser() {}

    public static Object parse(Context context, Intent intent, Object options, Object target) {
        return intent == null ? null : intent.getExtras();
    }
}
