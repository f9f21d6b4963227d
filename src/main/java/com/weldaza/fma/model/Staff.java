/*
 * Holds a teacher as a bean: id, name, bio and image URL. It goes into a Parcel through its
 * parent's serialized form and comes back through CREATOR. ScheduleItem and Visit serialize it
 * along with themselves.
 */
package com.weldaza.fma.model;

import android.os.Parcelable;

import java.io.Serializable;

/**
 * A teacher of the studio. Parcelled as its serialized form.
 */
public class Staff extends SerializableParcelable {

    private static final long serialVersionUID = 1L;

    /**
     * A Long, while SessionType and ScheduleItem use Integer ids.
     */
    private Long id;
    private String name;
    private String bio;
    private String imageUrl;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    @Override
    public String toString() {
        // Bio and image URL are left out.
        return "Staff [id=" + id + ", name=" + name + "]";
    }

    /**
     * Android needs this public static field to rebuild a Staff from a Parcel.
     */
    public static final Parcelable.Creator<Staff> CREATOR = creator(Staff.class);
}
