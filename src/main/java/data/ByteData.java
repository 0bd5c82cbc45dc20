/*
 * Holds raw bytes in the array it was given; its string form is unwrapped Base64, as written into
 * data elements.
 */
package data;

/**
 * A value of raw bytes.
 */
public class ByteData extends Attribute {
    public final byte[] bytes;

    public ByteData(byte[] bytes) { this.bytes = bytes; }

    @Override public Object toJava() { return bytes; }
    @Override public String toString() { return android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP); }
}
