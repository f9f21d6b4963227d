/*
 * Holds one studio's contact card as plain fields that are set one at a time, and also acts as
 * GymCredentials, so code that needs the booking site reads the site and location ids straight
 * from the card. The class has no logic of its own: every method returns or replaces a single
 * field, with no checks and no copies.
 */
package com.weldaza.fma.model;

import com.weldaza.fma.accounts.GymCredentials;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The studio's contact card from the studio app service; it also names the studio's site to the booking
 * service.
 */
public class Contact implements Serializable, GymCredentials {

    /**
     * This is the fixed stream version for Java serialization. Changing it makes cards serialized
     * earlier unreadable by this class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The site id is returned through GymCredentials exactly as set. It is null until set, and
     * nothing here checks its form.
     */
    private String siteid;
    /**
     * The location id is returned through GymCredentials unchanged. It is null until set.
     */
    private String locationid;
    private String title;
    private String phone;
    private String email;
    private String address;
    private String address2;
    private String comments;
    private String facebook;
    private String twitter;
    private String website;
    /**
     * Opening hours are kept per weekday as free text, stored exactly as set, with no parsing or
     * validation here.
     */
    private String monday;
    private String tuesday;
    private String wednesday;
    private String thursday;
    private String friday;
    private String saturday;
    private String sunday;
    /**
     * The list is held by reference, not copied, so changes a caller makes to it show in the card.
     * It is null until set.
     */
    private ArrayList<ExtraLink> extraLinks;
    /**
     * These are primitive doubles, so an unset coordinate reads as 0.0 rather than null and cannot
     * be told apart from a real zero.
     */
    private double latitude;
    private double longitude;

    /**
     * Implements GymCredentials by returning the stored site id unchanged, or null when it was
     * never set.
     */
    @Override
    public String getSiteid() {
        return siteid;
    }

    public void setSiteid(String siteid) {
        this.siteid = siteid;
    }

    @Override
    public String getLocationid() {
        return locationid;
    }

    public void setLocationid(String locationid) {
        this.locationid = locationid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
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

    public void setComments(String comments) {
        this.comments = comments;
    }

    public void setFacebook(String facebook) {
        this.facebook = facebook;
    }

    public void setTwitter(String twitter) {
        this.twitter = twitter;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public void setMonday(String monday) {
        this.monday = monday;
    }

    public void setTuesday(String tuesday) {
        this.tuesday = tuesday;
    }

    public void setWednesday(String wednesday) {
        this.wednesday = wednesday;
    }

    public void setThursday(String thursday) {
        this.thursday = thursday;
    }

    public void setFriday(String friday) {
        this.friday = friday;
    }

    public void setSaturday(String saturday) {
        this.saturday = saturday;
    }

    public void setSunday(String sunday) {
        this.sunday = sunday;
    }

    public ArrayList<ExtraLink> getExtraLinks() {
        return extraLinks;
    }

    public void setExtraLinks(ArrayList<ExtraLink> extraLinks) {
        this.extraLinks = extraLinks;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
