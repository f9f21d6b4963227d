/*
 * Holds the services for sale in a list that starts empty, so the getter returns an empty list
 * rather than null until the setter replaces it.
 */
package com.weldaza.fma.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The services the studio sells online.
 */
public class GetServicesResponse extends BaseMindBodyResponse {

    private List<Service> services = new ArrayList<>();

    public List<Service> getServices() {
        return services;
    }

    public void setServices(List<Service> services) {
        this.services = services;
    }
}
