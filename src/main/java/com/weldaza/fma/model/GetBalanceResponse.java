package com.weldaza.fma.model;

/**
 * A member's loyalty account: points balance, name and whether the membership is active.
 */
public class GetBalanceResponse extends PKVGenericResponse {

    /**
     * Null unless set; there is no setter or default here.
     */
    private PKVEntity entity;

    public PKVEntity getEntity() {
        return entity;
    }
}
