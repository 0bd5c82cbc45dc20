package data;

import java.util.Date;

/**
 * A date value. Property lists count dates in seconds from 2001-01-01 UTC.
 */
public class DateValue extends Attribute {
    /** 2001-01-01T00:00:00Z in milliseconds since 1970. */
    public static final long EPOCH_2001 = 978307200000L;
    public final Date date;

    public DateValue(Date date) { this.date = date; }

    /** The date that many seconds after 2001-01-01. */
    public static Date toDate(double seconds) { return new Date(EPOCH_2001 + Math.round(seconds * 1000)); }

    /** The same as toDate: the date that many seconds after 2001-01-01. */
    public static Date fromTime(double seconds) { return toDate(seconds); }

    @Override public Object toJava() { return date; }
    @Override public String toString() { return plist.XmlCodec.formatDate(date); }
}
