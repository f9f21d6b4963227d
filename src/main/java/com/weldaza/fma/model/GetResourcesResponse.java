package com.weldaza.fma.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The resources free for a session type in a time span.
 */
public class GetResourcesResponse extends BaseMindBodyResponse {

    /**
     * Starts empty; no free resource in the span yields an empty list, not null.
     */
    private List<Resource> resources = new ArrayList<>();

    public List<Resource> getResources() {
        return resources;
    }

    public void setResources(List<Resource> resources) {
        this.resources = resources;
    }
}
