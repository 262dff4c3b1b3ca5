/*
 * Turns epoch-millisecond timestamps or Date objects into localized date, time or date-time text.
 * Each public printer builds a fresh DateFormat for the device's default locale and hands it to
 * print, which applies the requested time zone and then formats.
 */
package br.com.lanlelio.smartcanvas.helpers;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats dates and times in a given time zone with the device locale. The style ints are
 * {@link DateFormat}'s: 0 FULL, 1 LONG, 2 MEDIUM, 3 SHORT. Timestamps are epoch milliseconds.
 */
public class DateHelper {

    /* ********************************************************************************************
     * Parsing
     * ***************************************************************************************** */

    public static Date parseTimestamp(long timestamp) {
        // Date holds only the instant and no zone; the zone is applied at print time.
        return new Date(timestamp);
    }

    /* ********************************************************************************************
     * Printing
     * ***************************************************************************************** */

    public static String printSmartDate(long timestamp, int style, TimeZone timeZone) {
        return printSmartDate(parseTimestamp(timestamp), style, timeZone);
    }

    public static String printSmartDate(Date date, int style, TimeZone timeZone) {
        // A new DateFormat instance is built on each call, so the zone set on it in print never
        // reaches other callers. A style outside 0 to 3 makes DateFormat throw
        // IllegalArgumentException.
        return print(DateFormat.getDateInstance(style, Locale.getDefault()), date, timeZone);
    }

    public static String printSmartTime(long timestamp, int style, TimeZone timeZone) {
        return printSmartTime(parseTimestamp(timestamp), style, timeZone);
    }

    public static String printSmartTime(Date date, int style, TimeZone timeZone) {
        return print(DateFormat.getTimeInstance(style, Locale.getDefault()), date, timeZone);
    }

    public static String printSmartDateTime(Date date, int dateStyle, int timeStyle, TimeZone timeZone) {
        return print(DateFormat.getDateTimeInstance(dateStyle, timeStyle, Locale.getDefault()), date, timeZone);
    }

    private static String print(DateFormat format, Date date, TimeZone timeZone) {
        // Example: timestamp 0 prints as 31 December 1969 in GMT-3, but as 1 January 1970 in GMT.
        format.setTimeZone(timeZone);
        return format.format(date);
    }
}
