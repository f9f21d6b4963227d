/*
 * Groups everything about one studio: its id, contact card, settings, live edit pages and
 * promotion groups. Each part is held by reference as set. Only the promotion groups start
 * non-null, as an empty list; contact, settings and live edit stay null until set, so callers
 * check them first.
 */
package com.weldaza.fma.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Everything the studio app service tells about one studio.
 */
public class GymInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * This is the studio's id as a string, stored unchanged and null until set.
     */
    private String gymId;
    private Contact contact;
    private GymSettings settings;
    private GymLiveEdit liveEdit;
    /**
     * Starts as an empty list so the getter has a list even when nothing was set. Passing null to
     * the setter removes that guarantee.
     */
    private ArrayList<PromosGroup> promosGroups = new ArrayList<>();

    public String getGymId() {
        return gymId;
    }

    public void setGymId(String gymId) {
        this.gymId = gymId;
    }

    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public GymSettings getSettings() {
        return settings;
    }

    public void setSettings(GymSettings settings) {
        this.settings = settings;
    }

    public GymLiveEdit getLiveEdit() {
        return liveEdit;
    }

    public void setLiveEdit(GymLiveEdit liveEdit) {
        this.liveEdit = liveEdit;
    }

    /**
     * @return the studio's promotion groups, empty when it has none
     */
    public ArrayList<PromosGroup> getPromosGroups() {
        return promosGroups;
    }

    public void setPromosGroups(ArrayList<PromosGroup> promosGroups) {
        this.promosGroups = promosGroups;
    }
}
