/*
 * A booking-service location that can be passed between Android components either as a Java
 * Serializable or as a Parcelable. writeToParcel and the Parcel constructor must handle the fields
 * in the same order, since a Parcel is read back by position. CREATOR is what the platform calls
 * to rebuild single instances and arrays.
 */
package com.weldaza.fma.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A location of the studio's site, as the booking service lists it.
 */
public class Location implements Serializable, Parcelable {

    /**
     * This is the stream version for Java serialization, used when the object travels as
     * Serializable rather than as a Parcel.
     */
    private static final long serialVersionUID = 1L;

    private Integer id;
    private String name;
    private String address;
    private String address2;
    private Double latitude;
    private Double longitude;
    private Integer siteId;

    /**
     * This empty constructor leaves every field null, for building a location by setters.
     */
    public Location() {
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

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Integer getSiteId() {
        return siteId;
    }

    public void setSiteId(Integer siteId) {
        this.siteId = siteId;
    }

    @Override
    public String toString() {
        // Shows only id and name, for example "Location [id=3, name=Main]".
        return "Location [id=" + id + ", name=" + name + "]";
    }

    @Override
    public int describeContents() {
        // Returns 0 because none of the written values is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue tags each value with its type, so a null boxed field such as id reads back as
        // null rather than as 0.
        dest.writeValue(id);
        dest.writeString(name);
        dest.writeString(address);
        dest.writeString(address2);
        dest.writeValue(latitude);
        dest.writeValue(longitude);
        dest.writeValue(siteId);
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them. A new field must go at the same
     * position in both methods, or every later field reads the wrong value.
     */
    protected Location(Parcel in) {
        id = (Integer) in.readValue(Integer.class.getClassLoader());
        name = in.readString();
        address = in.readString();
        address2 = in.readString();
        latitude = (Double) in.readValue(Double.class.getClassLoader());
        longitude = (Double) in.readValue(Double.class.getClassLoader());
        siteId = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    /**
     * This is the static field Android requires to rebuild a Location from a Parcel through the
     * protected constructor.
     */
    public static final Parcelable.Creator<Location> CREATOR = new Parcelable.Creator<Location>() {
        @Override
        public Location createFromParcel(Parcel source) {
            return new Location(source);
        }

        @Override
        public Location[] newArray(int size) {
            // Returns an array of nulls of the given size for the platform to fill.
            return new Location[size];
        }
    };
}
