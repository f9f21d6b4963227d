package com.weldaza.fma.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The session types (kinds of appointment) of some programs.
 */
public class GetSessionTypesResponse extends BaseMindBodyResponse {

    /**
     * Holds the types of all requested programs in one list; starts empty rather than null.
     */
    private List<SessionType> sessionTypes = new ArrayList<>();

    public List<SessionType> getSessionTypes() {
        return sessionTypes;
    }

    public void setSessionTypes(List<SessionType> sessionTypes) {
        this.sessionTypes = sessionTypes;
    }
}
