package callback;

/**
 * A completion: a result, or the error that stopped it.
 */
public interface Callback {
    void onResult(Object result, Exception error);
}
