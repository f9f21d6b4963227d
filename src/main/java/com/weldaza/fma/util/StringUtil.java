package com.weldaza.fma.util;

/**
 * Small string helpers shared by the screens.
 */
public class StringUtil {

    private static final String ELLIPSIS = "...";

    /**
     * Null, empty and whitespace-only text all count as empty.
     */
    public static boolean isEmpty(String string) {
        // trim() drops every char up to a space, so tabs and newlines alone also count as empty.
        return string == null || string.trim().length() == 0;
    }

    /**
     * Shortens the part before the first separator and keeps the rest, so "jane.doe@example.com"
     * split on "@" becomes "ja...@example.com". Text without the separator is returned as it is.
     */
    public static String ellipseWithSplit(String text, String separator) {
        if (text == null || separator == null) {
            return text;
        }
        int index = text.indexOf(separator);
        if (index < 0) {
            return text;
        }
        String head = text.substring(0, index);
        if (head.length() > 2) {
            head = head.substring(0, 2) + ELLIPSIS;
        }
        // substring(index) keeps the separator itself in the result.
        return head + text.substring(index);
    }

    /**
     * Joins the values with the separator; null values are skipped.
     */
    public static String join(String[] values, String separator) {
        StringBuilder builder = new StringBuilder();
        if (values != null) {
            for (String value : values) {
                if (value == null) {
                    continue;
                }
                // Empty values before the first non-empty one add no separator: {"", "a"} gives
                // "a", while {"a", "", "b"} on "," gives "a,,b".
                if (builder.length() > 0) {
                    builder.append(separator);
                }
                builder.append(value);
            }
        }
        return builder.toString();
    }
}
