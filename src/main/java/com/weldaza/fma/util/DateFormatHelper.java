package com.weldaza.fma.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Date formats the screens can split and show: the locale's short time, with the narrow or
 * non-breaking space before the AM/PM marker turned into a plain space ("7:30 PM").
 */
public class DateFormatHelper {

    public static DateFormat getSupportedTimeFormatter() {
        DateFormat format = DateFormat.getTimeInstance(DateFormat.SHORT);
        if (format instanceof SimpleDateFormat) {
            String pattern = ((SimpleDateFormat) format).toPattern().replace('\u202F', ' ').replace('\u00A0', ' ');
            // Rebuilt from the cleaned pattern. A format with no pattern to rewrite is returned
            // unchanged.
            return new SimpleDateFormat(pattern, Locale.getDefault());
        }
        return format;
    }
}
