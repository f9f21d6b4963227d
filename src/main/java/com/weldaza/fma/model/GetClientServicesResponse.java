/*
 * Wraps the client's pricing options and supplies one shared comparator for sorting them by
 * payment date.
 */
package com.weldaza.fma.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The client's pricing options in a date range.
 */
public class GetClientServicesResponse extends BaseMindBodyResponse {

    /** By payment date, oldest first; those never paid for come first. */
    private static final Comparator<ClientService> BY_DATE = new Comparator<ClientService>() {
        @Override
        public int compare(ClientService a, ClientService b) {
            // If either date is null, two nulls compare as 0, (null, d) gives -1 and (d, null)
            // gives 1. So unpaid options sort first and, under a stable sort, keep their order
            // among themselves.
            if (a.getPaymentDate() == null || b.getPaymentDate() == null) {
                return a.getPaymentDate() == null ? (b.getPaymentDate() == null ? 0 : -1) : 1;
            }
            // When both dates are present, the order is plain chronological.
            return a.getPaymentDate().compareTo(b.getPaymentDate());
        }
    };

    private List<ClientService> clientServices = new ArrayList<>();

    public List<ClientService> getClientServices() {
        return clientServices;
    }

    public void setClientServices(List<ClientService> clientServices) {
        this.clientServices = clientServices;
    }

    public static Comparator<ClientService> getClientServiceComparatorByDate() {
        return BY_DATE;
    }
}
