/*
 * Holds the client's booking of a class or an appointment. The classID and appointmentID fields
 * tell which kind it is. Two visits are equal only when both have the same non-null id, and
 * hashCode follows the same id. isVisitTimeTBD reads the start and end through isMidnight in the
 * device's default time zone. It goes into a Parcel through its parent's serialized form.
 */
package com.weldaza.fma.model;

import android.os.Parcelable;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

/**
 * The client's place in a class or an appointment. Parcelled as its serialized form; visits with
 * the same id are equal.
 */
public class Visit extends SerializableParcelable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private Integer classID;
    private Integer appointmentID;
    private String name;
    private Date startDateTime;
    private Date endDateTime;
    private Staff staff;
    private Location location;
    /**
     * A Boolean, so null (unknown) stays apart from false.
     */
    private Boolean signedIn;
    private boolean lateCancelled;
    /**
     * Starts true, so a visit counts as confirmed unless it is set false.
     */
    private boolean confirmed = true;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getClassID() {
        return classID;
    }

    public void setClassID(Integer classID) {
        this.classID = classID;
    }

    public Integer getAppointmentID() {
        return appointmentID;
    }

    public void setAppointmentID(Integer appointmentID) {
        this.appointmentID = appointmentID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public Boolean getSignedIn() {
        return signedIn;
    }

    public void setSignedIn(Boolean signedIn) {
        this.signedIn = signedIn;
    }

    public boolean isLateCancelled() {
        return lateCancelled;
    }

    public void setLateCancelled(boolean lateCancelled) {
        this.lateCancelled = lateCancelled;
    }

    /** False only for a place given from a waitlist that the client has not confirmed yet. */
    public boolean isConfirmed() {
        return confirmed;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    /** A visit whose time is not set yet starts and ends at midnight. */
    public boolean isVisitTimeTBD() {
        // Both ends must be at midnight; a null start or end makes this false. For example, a
        // start of 00:00 and an end of 09:00 gives false.
        return isMidnight(startDateTime) && isMidnight(endDateTime);
    }

    static boolean isMidnight(Date date) {
        if (date == null) {
            return false;
        }
        // Uses the default time zone, so the same Date can be midnight on one device and not on
        // another.
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Seconds and milliseconds are ignored, so 00:00:45 counts as midnight while 00:01:00 does
        // not.
        return c.get(Calendar.HOUR_OF_DAY) == 0 && c.get(Calendar.MINUTE) == 0;
    }

    @Override
    public boolean equals(Object o) {
        // Equality rests on id alone; when this visit's id is null the result is false.
        return o instanceof Visit && id != null && id.equals(((Visit) o).id);
    }

    @Override
    public int hashCode() {
        // Matches equals: equal ids give equal hashes, and every null id hashes to 0.
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "Visit [id=" + id + ", classID=" + classID + ", appointmentID=" + appointmentID + ", name=" + name
                + ", start=" + startDateTime + ", signedIn=" + signedIn + "]";
    }

    /**
     * Android needs this public static field to rebuild a Visit from a Parcel.
     */
    public static final Parcelable.Creator<Visit> CREATOR = creator(Visit.class);
}
