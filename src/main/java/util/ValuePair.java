package util;

/**
 * Two values that belong together, such as a range's first and last.
 */
public final class ValuePair {
    public final Object first, second;

    public ValuePair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
