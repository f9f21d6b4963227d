/*
 * Holds a kind of appointment as a bean: id, name, description, program name and default length in
 * minutes. It goes into a Parcel through its parent's serialized form and comes back through
 * CREATOR.
 */
package com.weldaza.fma.model;

import android.os.Parcelable;

import java.io.Serializable;

/**
 * A kind of appointment: its program and its usual length in minutes. Parcelled as its
 * serialized form.
 */
public class SessionType extends SerializableParcelable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed, so it is null until set.
     */
    private Integer id;
    private String name;
    private String description;
    private String programName;
    /**
     * A boxed Integer, so code reading it must handle null before unboxing.
     */
    private Integer defaultTimeLength;

    public SessionType() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getProgramName() {
        return programName;
    }

    public void setProgramName(String programName) {
        this.programName = programName;
    }

    /** Minutes; null when the service gives none. */
    public Integer getDefaultTimeLength() {
        return defaultTimeLength;
    }

    public void setDefaultTimeLength(Integer defaultTimeLength) {
        this.defaultTimeLength = defaultTimeLength;
    }

    @Override
    public String toString() {
        // Only id and name are printed; description, program and length are left out.
        // ScheduleItem's toString prints through this.
        return "SessionType [id=" + id + ", name=" + name + "]";
    }

    /**
     * Android needs this public static field to rebuild a SessionType from a Parcel.
     */
    public static final Parcelable.Creator<SessionType> CREATOR = creator(SessionType.class);
}
