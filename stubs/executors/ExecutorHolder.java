/*
 * Stand-in for a library's internal executor holder (MultiActionReceiver kind 1). Called members
 * only.
 */
package executors;

import java.util.concurrent.Executor;

public class ExecutorHolder {
    public Executor executor;
}
