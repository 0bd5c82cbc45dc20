package app.account;

import callback.Callback;

/**
 * Completions of the tracking side's server calls, picked by kind.
 */
public final class TrackingEvent implements Callback {
    public final int kind;

    public TrackingEvent(int kind) { this.kind = kind; }

    @Override public void onResult(Object result, Exception error) {}
}
