/*
 * Wraps a list of classes from the booking service and adds two things: a shared comparator that
 * sorts classes by start time, and a mapping from the service's cancellation error text to the
 * app's own strings. Any other message falls back to the base response's mapping.
 */
package com.weldaza.fma.model;

import com.weldaza.fma.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Classes, as listed or as left after removing the client from one.
 */
public class GetClassesResponse extends BaseMindBodyResponse {

    /**
     * Sorts earliest start first. A class whose start date-time is null makes the sort throw
     * NullPointerException.
     */
    private static final Comparator<ClassData> BY_DATE = new Comparator<ClassData>() {
        @Override
        public int compare(ClassData a, ClassData b) {
            return a.getStartDateTime().compareTo(b.getStartDateTime());
        }
    };

    private List<ClassData> classes = new ArrayList<>();

    public List<ClassData> getClasses() {
        return classes;
    }

    public void setClasses(List<ClassData> classes) {
        this.classes = classes;
    }

    public static Comparator<ClassData> getClassDataComparatorByDate() {
        return BY_DATE;
    }

    /** The reasons a cancellation is refused: inside the late cancel window, or too late at all. */
    @Override
    public int getHumanizedMessageResource() {
        String message = getMessage();
        if (message != null) {
            // This test runs before the second one, so a message with both phrases maps to the
            // late cancel warning. DOTALL lets text span line breaks, so "Late cancel\npolicy"
            // still matches.
            if (Pattern.compile(".*late cancel.*", Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(message).matches()) {
                return R.string.class_late_cancel_warning_msg;
            } else if (Pattern.compile(".*can ?not be canceled.*", Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(message).matches()) {
                return R.string.class_cancel_not_allowed;
            }
        }
        return super.getHumanizedMessageResource();
    }
}
