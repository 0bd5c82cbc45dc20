/*
 * Stand-in for the measurement library's receiver work item, which MultiActionReceiver's library
 * kind posts (kind 9: batches available, kind 10: triggers available). Nothing to deliver here.
 */
package app.account;

public class ReceiverRunnable implements Runnable {
    public final Object target;
    public final int kind;

    public ReceiverRunnable(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override public void run() {}
}
