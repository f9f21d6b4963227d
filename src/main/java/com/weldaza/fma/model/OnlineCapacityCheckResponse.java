package com.weldaza.fma.model;

/**
 * Whether the class asked about has room online; the response is null when the service sent no
 * row.
 */
public class OnlineCapacityCheckResponse extends BaseMindBodyResponse {

    /**
     * Check for null before reading onlineSpaceAvail from it.
     */
    private OnlineCapacityCheck response;

    public OnlineCapacityCheck getResponse() {
        return response;
    }

    public void setResponse(OnlineCapacityCheck response) {
        this.response = response;
    }
}
