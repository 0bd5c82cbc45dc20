/*
 * Stand-in for a library's internal task that finishes a broadcast on an executor
 * (MultiActionReceiver kind 1). Called members only.
 */
package tasks;

import android.content.BroadcastReceiver;
import android.content.Context;

public class ReceiverTask implements Runnable {
    public final int kind;
    public final Context context;
    public final BroadcastReceiver receiver;

    public ReceiverTask(int kind, Context context, BroadcastReceiver receiver) {
        this.kind = kind;
        this.context = context;
        this.receiver = receiver;
    }

    @Override public void run() {}
}
