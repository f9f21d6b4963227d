/*
 * Holds one studio entry from the owner's list as plain serializable data: identifiers, name,
 * region and a favorite flag. There is no logic, and each accessor reads or replaces one field.
 */
package com.weldaza.fma.model;

import java.io.Serializable;

/**
 * A studio of the owner, as listed by the studio app service.
 */
public class Gym implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * This is a String id, while the studio id below is a separate boxed number. The two are kept
     * apart and neither is derived from the other.
     */
    private String id;
    /**
     * This is a boxed Integer, so it is null when absent rather than 0.
     */
    private Integer studioID;
    private String name;
    private String country;
    private String state;
    private boolean favorite;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getStudioID() {
        return studioID;
    }

    public void setStudioID(Integer studioID) {
        this.studioID = studioID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }
}
