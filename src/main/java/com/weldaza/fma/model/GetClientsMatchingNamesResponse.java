package com.weldaza.fma.model;

import java.util.ArrayList;

/**
 * The site's clients whose first and last names match the ones searched.
 */
public class GetClientsMatchingNamesResponse extends BaseMindBodyResponse {

    /**
     * Starts empty; no match yields an empty list, not null.
     */
    private ArrayList<Client> clients = new ArrayList<>();

    public ArrayList<Client> getClients() {
        return clients;
    }

    public void setClients(ArrayList<Client> clients) {
        this.clients = clients;
    }
}
