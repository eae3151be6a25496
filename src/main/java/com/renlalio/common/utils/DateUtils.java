/*
 * Formats and parses dates through a SimpleDateFormat built anew on every call in the device's
 * default locale, so no formatter is shared between threads; the two "current" helpers pass the
 * present time through formatDate with fixed patterns.
 */
package com.renlalio.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * SimpleDateFormat wrappers.
 */
public class DateUtils {

    public static String formatDate(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    public static Date parseDate(String text, String pattern) throws ParseException {
        return new SimpleDateFormat(pattern, Locale.getDefault()).parse(text);
    }

    /** Now as "yyyy-MM-dd HH:mm:ss". */
    public static String currentDateTime() {
        return formatDate(new Date(), "yyyy-MM-dd HH:mm:ss");
    }

    /** Now as "yyyyMMddHHmmss", the form used for new ids. */
    public static String currentCompactDateTime() {
        // The fields run from largest to smallest with fixed widths, so these 14-digit strings
        // sort in time order.
        return formatDate(new Date(), "yyyyMMddHHmmss");
    }
}
