package com.weldaza.fma.model;

/**
 * The client with its account balance (and the rest of its fields).
 */
public class GetClientAccountBalancesResponse extends BaseMindBodyResponse {

    /**
     * Null until set; check it before reading the balance.
     */
    private Client client;

    public Client getClient() {
        return client;
    }

    public void setClient(Client client) {
        this.client = client;
    }
}
