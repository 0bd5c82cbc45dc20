/*
 * Stand-in for a library's internal sticky-broadcast result callback (MultiActionReceiver kind 3).
 * Called members only.
 */
package results;

public interface ResultCallback {
    Object getParserOptions();
    Object getParserTarget();
    void onResult(Object result);
}
