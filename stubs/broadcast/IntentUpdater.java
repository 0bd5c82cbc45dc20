/*
 * Stand-in for a library's internal broadcast updater, which MultiActionReceiver's library kind 0
 * calls. Called members only.
 */
package broadcast;

import android.content.Intent;

public interface IntentUpdater {
    void update(Intent intent);
}
