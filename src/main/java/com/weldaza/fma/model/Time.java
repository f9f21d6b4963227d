/*
 * Wraps one appointment start time so that it can go into a Parcel through its parent's serialized
 * form and come back through CREATOR.
 */
package com.weldaza.fma.model;

import android.os.Parcelable;

import java.io.Serializable;
import java.util.Date;

/**
 * A time an appointment can start at. Parcelled as its serialized form.
 */
public class Time extends SerializableParcelable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until set.
     */
    private Date dateTime;

    public Time() {
    }

    public Date getDateTime() {
        return dateTime;
    }

    public void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }

    @Override
    public String toString() {
        return "Time [dateTime=" + dateTime + "]";
    }

    /**
     * Android needs this public static field to rebuild a Time from a Parcel.
     */
    public static final Parcelable.Creator<Time> CREATOR = creator(Time.class);
}
