package com.weldaza.fma.server.api.xml.helpers;

import com.weldaza.fma.model.Visit;

import java.util.Date;

/**
 * Sorts the client's visits: class or appointment, past or coming, late-cancelled.
 */
public final class VisitsFilter {

    private VisitsFilter() {
    }

    public static boolean isClass(Visit visit) {
        // A null or zero class ID both mean the visit is not a class.
        return visit.getClassID() != null && visit.getClassID() != 0;
    }

    public static boolean isAppointment(Visit visit) {
        return visit.getAppointmentID() != null && visit.getAppointmentID() != 0;
    }

    /** Over: it ended (or, with no end, started) before now. */
    public static boolean isBeforeNow(Visit visit) {
        Date end = visit.getEndDateTime() != null ? visit.getEndDateTime() : visit.getStartDateTime();
        // With neither an end nor a start date, the visit never counts as over.
        return end != null && end.before(new Date());
    }

    /** Not started yet. */
    public static boolean isAfterNow(Visit visit) {
        // A visit under way is neither before nor after now; with no start date it is never
        // coming.
        return visit.getStartDateTime() != null && visit.getStartDateTime().after(new Date());
    }

    public static boolean isLateCancel(Visit visit) {
        return visit.isLateCancelled();
    }
}
