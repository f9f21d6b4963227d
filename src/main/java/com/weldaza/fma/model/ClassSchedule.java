package com.weldaza.fma.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A class's recurring schedule, or an enrollment (a workshop booked as a whole): its dates and its
 * time of day.
 */
public class ClassSchedule implements Serializable {

    /**
     * Changing this id makes copies serialized under the old one unreadable. Staff and Location
     * must be Serializable for a schedule that holds them to serialize.
     */
    private static final long serialVersionUID = 1L;

    private Integer id;
    private ClassDescription classDescription;
    private Staff staff;
    private Location location;
    /**
     * The days come from startDate and endDate, and the hours from startTime and endTime. Example:
     * a weekly class from 18:00 to 19:00 takes its start and end day from the first pair and 18:00
     * and 19:00 from the second.
     */
    private Date startDate;
    private Date endDate;
    private Date startTime;
    private Date endTime;
    /**
     * Boxed so that "not told" (null) stays apart from false; unboxing it without a null check
     * throws.
     */
    private Boolean isAvailable;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public ClassDescription getClassDescription() {
        return classDescription;
    }

    public void setClassDescription(ClassDescription classDescription) {
        this.classDescription = classDescription;
    }

    public Staff getStaff() {
        return staff;
    }

    public void setStaff(Staff staff) {
        this.staff = staff;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /** Only its time of day counts. */
    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    /** Only its time of day counts. */
    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    /** Whether a session still to come has room; null when not told. */
    public Boolean getIsAvailable() {
        return isAvailable;
    }

    public void setIsAvailable(Boolean isAvailable) {
        this.isAvailable = isAvailable;
    }

    @Override
    public String toString() {
        // Times, staff and location are left out of this string.
        return "ClassSchedule [id=" + id + ", classDescription=" + classDescription + ", startDate=" + startDate
                + ", endDate=" + endDate + "]";
    }
}
