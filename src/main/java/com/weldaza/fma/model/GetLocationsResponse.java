/*
 * Carries the site's locations in a list that starts empty, so the getter returns an empty list
 * rather than null until the setter replaces it.
 */
package com.weldaza.fma.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The locations of the studio's site.
 */
public class GetLocationsResponse extends BaseMindBodyResponse {

    private List<Location> locations = new ArrayList<>();

    public List<Location> getLocations() {
        return locations;
    }

    public void setLocations(List<Location> locations) {
        this.locations = locations;
    }
}
