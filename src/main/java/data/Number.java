/*
 * Holds one numeric value in both long and double form; type says which form toJava, toString and
 * the XML writer use.
 */
package data;

/**
 * A number value: an integer (type 0), a real (type 1) or a boolean (type 2).
 */
public class Number extends Attribute {
    public static final int INTEGER = 0, REAL = 1, BOOLEAN = 2;
    public final int type;
    public final long integerValue, longValue;
    public final double realValue, doubleValue, value;

    public Number(long value) { this(INTEGER, value, value); }
    /**
     * The long form truncates: 2.7 stores integerValue 2 and realValue 2.7.
     */
    public Number(double value) { this(REAL, (long) value, value); }
    /**
     * Booleans are stored as 1 or 0, so boolValue reads them back through realValue.
     */
    public Number(boolean value) { this(BOOLEAN, value ? 1 : 0, value ? 1 : 0); }

    private Number(int type, long integer, double real) {
        this.type = type;
        integerValue = longValue = integer;
        realValue = doubleValue = value = real;
    }

    public boolean boolValue() { return realValue != 0; }

    @Override public Object toJava() {
        return type == BOOLEAN ? (Object) boolValue() : type == REAL ? (Object) realValue : (Object) integerValue;
    }
    @Override public String toString() { return String.valueOf(toJava()); }
    /**
     * Equality compares only realValue, so integer 1, real 1.0 and true are all equal.
     */
    @Override public boolean equals(Object o) { return o instanceof Number && ((Number) o).realValue == realValue; }
    @Override public int hashCode() { return Double.hashCode(realValue); }
}
