package com.weldaza.fma.model;

import java.util.List;

/**
 * The perks of the studio's loyalty program; null when the service lists none.
 */
public class PKVGetPerksResponse extends PKVGenericResponse {

    /**
     * Check for null before iterating; an absent list does not become an empty one.
     */
    private List<Perk> perks;

    public List<Perk> getPerks() {
        return perks;
    }
}
