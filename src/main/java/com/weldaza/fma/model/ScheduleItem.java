/*
 * Holds one teacher's span of appointment time: the teacher, session type, location, the start and
 * end of the span, and the bookable end. It goes into a Parcel through its parent's serialized
 * form and comes back through CREATOR, so Staff, SessionType, Location and the dates are all
 * serialized with it. Getters and setters do no checks.
 */
package com.weldaza.fma.model;

import android.os.Parcelable;

import java.io.Serializable;
import java.util.Date;

/**
 * A span in which a teacher takes appointments of a session type; an appointment may start up to
 * the bookable end. Parcelled as its serialized form.
 */
public class ScheduleItem extends SerializableParcelable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private Staff staff;
    private SessionType sessionType;
    private Date startDateTime;
    private Date endDateTime;
    /**
     * Kept apart from endDateTime, so a span can end later than the last time an appointment may
     * begin.
     */
    private Date bookableEndDateTime;
    /**
     * Serialized along with the item when it is parcelled, so its class must be Serializable or
     * writing the Parcel fails.
     */
    private Location location;

    public ScheduleItem() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Staff getStaff() {
        return staff;
    }

    public void setStaff(Staff staff) {
        this.staff = staff;
    }

    public SessionType getSessionType() {
        return sessionType;
    }

    public void setSessionType(SessionType sessionType) {
        this.sessionType = sessionType;
    }

    public Date getStartDateTime() {
        return startDateTime;
    }

    public void setStartDateTime(Date startDateTime) {
        this.startDateTime = startDateTime;
    }

    public Date getEndDateTime() {
        return endDateTime;
    }

    public void setEndDateTime(Date endDateTime) {
        this.endDateTime = endDateTime;
    }

    public Date getBookableEndDateTime() {
        return bookableEndDateTime;
    }

    public void setBookableEndDateTime(Date bookableEndDateTime) {
        this.bookableEndDateTime = bookableEndDateTime;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    @Override
    public String toString() {
        // Staff and SessionType print through their own toString; location and bookable end are
        // left out.
        return "ScheduleItem [id=" + id + ", sessionType=" + sessionType + ", staff=" + staff + ", start="
                + startDateTime + ", end=" + endDateTime + "]";
    }

    /**
     * Android finds this public static field by name to rebuild a ScheduleItem from a Parcel;
     * without it the class cannot be read back.
     */
    public static final Parcelable.Creator<ScheduleItem> CREATOR = creator(ScheduleItem.class);
}
