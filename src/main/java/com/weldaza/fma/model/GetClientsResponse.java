package com.weldaza.fma.model;

/**
 * The signed-in client, as the booking service knows it.
 */
public class GetClientsResponse extends BaseMindBodyResponse {

    /**
     * No default: reads null until set, so check it before use.
     */
    private Client client;

    public Client getClient() {
        return client;
    }

    public void setClient(Client client) {
        this.client = client;
    }
}
