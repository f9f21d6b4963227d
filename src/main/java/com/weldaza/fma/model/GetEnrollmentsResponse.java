package com.weldaza.fma.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The enrollments (workshops) of a program from a date on.
 */
public class GetEnrollmentsResponse extends BaseMindBodyResponse {

    /**
     * Enrollments come as ClassSchedule, the same type as a class's recurring schedule; starts
     * empty.
     */
    private List<ClassSchedule> enrollments = new ArrayList<>();

    public List<ClassSchedule> getEnrollments() {
        return enrollments;
    }

    public void setEnrollments(List<ClassSchedule> enrollments) {
        this.enrollments = enrollments;
    }
}
