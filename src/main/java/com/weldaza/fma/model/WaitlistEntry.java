/*
 * Holds the client's place on one class's waitlist as a serializable bean with plain getters and
 * setters. It is not Parcelable, unlike Visit.
 */
package com.weldaza.fma.model;

import java.io.Serializable;
import java.util.Date;

/**
 * The client's place on a class's waitlist.
 */
public class WaitlistEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The field and its accessors use the capitalised name ID.
     */
    private Long ID;
    private Integer classID;
    private Date startDateTime;
    /**
     * A primitive int, so it reads 0 when never set.
     */
    private int position;
    /**
     * Starts false, unlike Visit's confirmed, which starts true.
     */
    private boolean confirmed;

    public WaitlistEntry() {
    }

    public Long getID() {
        return ID;
    }

    public void setID(Long ID) {
        this.ID = ID;
    }

    public Integer getClassID() {
        return classID;
    }

    public void setClassID(Integer classID) {
        this.classID = classID;
    }

    public Date getStartDateTime() {
        return startDateTime;
    }

    public void setStartDateTime(Date startDateTime) {
        this.startDateTime = startDateTime;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean getConfirmed() {
        return confirmed;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    @Override
    public String toString() {
        // Start time and confirmed are left out.
        return "WaitlistEntry [ID=" + ID + ", classID=" + classID + ", position=" + position + "]";
    }
}
