package app.account;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * Dates as the server and exported tracks take them.
 */
public final class DateUtils {
    /** The resort's time zone, set at startup. */
    public static ZoneId zone = ZoneId.systemDefault();

    private DateUtils() {}

    /** ISO 8601 in the resort's zone, for example 2024-01-31T09:30:00-07:00. */
    public static String formatDate(Date date) {
        return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(date.toInstant().atZone(zone).withNano(0));
    }
}
