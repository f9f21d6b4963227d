package com.weldaza.fma.model;

/**
 * Result of enrolling the client in an enrollment; the message tells why it failed.
 */
public class AddClientsToEnrollmentsResponse extends BaseMindBodyResponse {

    /**
     * Never null: a missing message gives the empty string.
     */
    public String getMergedErrorMessages() {
        return getMessage() != null ? getMessage() : "";
    }

    @Override
    public int getHumanizedMessageResource() {
        // Enrollment messages are mapped to text by the same rules as class bookings.
        return AddClientsToClassesResponse.convertMessageToStringResource(getMessage());
    }
}
