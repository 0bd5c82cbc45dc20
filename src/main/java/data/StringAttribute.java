/*
 * Wraps one string; equality and hashing follow the text.
 */
package data;

/**
 * A string value.
 */
public class StringAttribute extends Attribute {
    public final String content;

    public StringAttribute(String content) { this.content = content; }

    /**
     * Surrounding whitespace is ignored, so " 2.5 " gives 2.5; non-numeric text throws
     * NumberFormatException, which DataMap.getNumber turns into 0.
     */
    public double asDouble() { return Double.parseDouble(content.trim()); }

    @Override public Object toJava() { return content; }
    @Override public String toString() { return content; }
    @Override public boolean equals(Object o) { return o instanceof StringAttribute && content.equals(((StringAttribute) o).content); }
    @Override public int hashCode() { return content.hashCode(); }
}
