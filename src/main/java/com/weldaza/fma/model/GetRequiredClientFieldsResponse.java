package com.weldaza.fma.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The names of the client fields the site requires beyond the usual ones.
 */
public class GetRequiredClientFieldsResponse extends BaseMindBodyResponse {

    /**
     * Holds only the fields beyond the usual ones; it is empty, not null, when the site requires
     * nothing more.
     */
    private List<String> requiredClientFields = new ArrayList<>();

    public List<String> getRequiredClientFields() {
        return requiredClientFields;
    }

    public void setRequiredClientFields(List<String> requiredClientFields) {
        this.requiredClientFields = requiredClientFields;
    }
}
