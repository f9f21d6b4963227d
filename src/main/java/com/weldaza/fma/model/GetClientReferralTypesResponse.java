/*
 * Holds the referral answers as strings. The list starts empty, so the getter returns an empty
 * list rather than null until the setter replaces it with whatever list it is given.
 */
package com.weldaza.fma.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The answers the site offers for "referred by".
 */
public class GetClientReferralTypesResponse extends BaseMindBodyResponse {

    private List<String> clientReferralTypes = new ArrayList<>();

    public List<String> getClientReferralTypes() {
        return clientReferralTypes;
    }

    public void setClientReferralTypes(List<String> clientReferralTypes) {
        this.clientReferralTypes = clientReferralTypes;
    }
}
