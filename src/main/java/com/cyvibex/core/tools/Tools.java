/*
 * Formats Unix timestamps in seconds as date and time strings with SimpleDateFormat patterns,
 * through one general method and three fixed-pattern shortcuts.
 */
package com.cyvibex.core.tools;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class Tools {
    public static String timestampToDateTimeString(long timestamp) {
        return timestampToDateTimeString(timestamp, "dd/MM/yyyy HH:mm");
    }
    public static String timestampToDateString(long timestamp) {
        return timestampToDateTimeString(timestamp, "dd/MM/yyyy");
    }
    public static String timestampToTimeString(long timestamp) {
        return timestampToDateTimeString(timestamp, "HH:mm");
    }

    public static String timestampToDateTimeString(long timestamp, String format) {
        // Input is in seconds: 90 becomes 90000 milliseconds.
        long milliseconds = timestamp * 1000l;
        try {
            Calendar calendar = Calendar.getInstance();
            TimeZone tz = TimeZone.getTimeZone("UTC");
            // SimpleDateFormat formats in the device's default time zone.
            DateFormat sdf = new SimpleDateFormat(format);
            calendar.setTimeInMillis(milliseconds);
            calendar.add(Calendar.MILLISECOND, tz.getOffset(calendar.getTimeInMillis()));
            return sdf.format(calendar.getTime());
        } catch (Exception e) {
            // An invalid pattern makes SimpleDateFormat throw, which yields an empty string.
            return "";
        }
    }
}
