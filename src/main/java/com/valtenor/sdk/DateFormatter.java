package com.valtenor.sdk;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Writes and reads the API's dates: ISO 8601 in UTC with milliseconds, such as
 * 2024-03-05T10:20:30.123Z. The text goes into query strings as it is, so it holds no '+' or space.
 */
class DateFormatter {

    private static final String[] PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ssX", "yyyy-MM-dd"};

    public static String format(Date date) {
        SimpleDateFormat format = new SimpleDateFormat(PATTERNS[0], Locale.US);
        // In UTC, X prints Z, so the output never carries a '+' offset.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * Accepts the format written above, the same without milliseconds, with an offset instead of
     * Z, or a date alone (taken as UTC); gives null for anything else.
     */
    public static Date parse(String text) {
        // Order matters. parse ignores trailing text, so the date-only pattern would accept a full
        // timestamp and drop its time. It must stay last.
        for (String pattern : PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            format.setLenient(false);
            try {
                return format.parse(text);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }
}
