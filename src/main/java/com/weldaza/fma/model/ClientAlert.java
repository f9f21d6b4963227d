package com.weldaza.fma.model;

import java.io.Serializable;

/**
 * Something the studio needs from the client before booking, e.g. billing information.
 */
public class ClientAlert implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Only one type exists, so a switch on it has a single case.
     */
    public enum ClientAlertType {
        MISSING_BILLING_INFO
    }

    private ClientAlertType type;

    /**
     * The type is fixed when the alert is made; there is no setter.
     */
    public ClientAlert(ClientAlertType type) {
        this.type = type;
    }

    public ClientAlertType getType() {
        return type;
    }
}
