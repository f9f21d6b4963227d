package com.weldaza.fma.model;

/**
 * A class's recurring schedule; null when the service has none.
 */
public class GetClassScheduleResponse extends BaseMindBodyResponse {

    /**
     * Null when the service has none; check it before reading its fields.
     */
    private ClassSchedule classSchedule;

    public ClassSchedule getClassSchedule() {
        return classSchedule;
    }

    public void setClassSchedule(ClassSchedule classSchedule) {
        this.classSchedule = classSchedule;
    }
}
