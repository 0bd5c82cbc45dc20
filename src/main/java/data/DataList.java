/*
 * Wraps an ArrayList of family values, giving typed access by index and turning into a plain List
 * through toJava.
 */
package data;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A list of values.
 */
public class DataList extends Attribute {
    /** Raw, as its callers read it as a list of whichever kind of value it holds. */
    @SuppressWarnings("rawtypes")
    public final ArrayList items = new ArrayList(), list = items;

    /**
     * The given values are copied into items in order; with no arguments the list starts empty.
     */
    @SuppressWarnings("unchecked")
    public DataList(Attribute... values) { items.addAll(Arrays.asList(values)); }

    /**
     * Casts on read, so an element added through the raw items list that is not an Attribute
     * throws ClassCastException here.
     */
    public Attribute get(int index) { return (Attribute) items.get(index); }
    public Attribute objectAt(int index) { return get(index); }
    public Attribute itemAt(int index) { return get(index); }
    public DataMap getMap(int index) { return (DataMap) get(index); }
    public Attribute remove(int index) { return (Attribute) items.remove(index); }
    @SuppressWarnings("unchecked")
    public void add(Attribute value) { items.add(value); }
    public int size() { return items.size(); }

    /**
     * Converts each element recursively, so nested lists and maps come out as plain Lists and
     * Maps.
     */
    @Override public Object toJava() {
        ArrayList<Object> out = new ArrayList<>();
        for (Object a : items) out.add(((Attribute) a).toJava());
        return out;
    }
    @Override public String toString() { return items.toString(); }
}
