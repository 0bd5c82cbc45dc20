/*
 * Stand-in for a library's internal power, battery and storage state listener
 * (MultiActionReceiver kind 17). Called members only.
 */
package trackers;

public class PowerStateListener {
    /** 0 power connection, 1 battery level, other values storage. */
    public int type;
    public boolean state;

    public void setState(boolean state) { this.state = state; }
}
