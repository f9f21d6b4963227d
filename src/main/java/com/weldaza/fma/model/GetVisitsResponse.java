/*
 * Wraps the client's visits in a list that starts empty and supplies one shared comparator that
 * sorts visits by start date-time, earliest first.
 */
package com.weldaza.fma.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The client's visits in a date range.
 */
public class GetVisitsResponse extends BaseMindBodyResponse {

    /**
     * Compares start date-times directly. A visit with a null start makes the sort throw
     * NullPointerException.
     */
    private static final Comparator<Visit> BY_DATE = new Comparator<Visit>() {
        @Override
        public int compare(Visit a, Visit b) {
            return a.getStartDateTime().compareTo(b.getStartDateTime());
        }
    };

    private List<Visit> visits = new ArrayList<>();

    public List<Visit> getVisits() {
        return visits;
    }

    public void setVisits(List<Visit> visits) {
        this.visits = visits;
    }

    public static Comparator<Visit> getVisitComparatorByDate() {
        return BY_DATE;
    }
}
