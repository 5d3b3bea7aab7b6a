package com.valtenor.sdk;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats the current instant with the "Z" pattern, giving an offset such as +0100. The calendar's
 * UTC zone only supplies the instant; the printed offset comes from the formatter's default time
 * zone.
 */
class TimeZoneOffsetHelper {

    static Locale defaultLocale = Locale.getDefault();
    static TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");

    public static String getTimeZoneOffset() {
        Calendar calendar = Calendar.getInstance(utcTimeZone, defaultLocale);
        DateFormat est = new SimpleDateFormat("Z", defaultLocale);
        return est.format(calendar.getTime());
    }
}
