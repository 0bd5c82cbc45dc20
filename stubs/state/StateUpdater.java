/*
 * Stand-in for a library's internal state updater (MultiActionReceiver kind 2). Called members
 * only.
 */
package state;

public interface StateUpdater {
    void refresh();
}
