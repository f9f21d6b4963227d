package com.weldaza.fma.model;

import java.util.List;

/**
 * The vouchers a member got by redeeming points; null when the service lists none.
 */
public class PKVGetVouchersResponse extends PKVGenericResponse {

    /**
     * Check for null before iterating; an absent list does not become an empty one.
     */
    private List<PKVVoucher> vouchers;

    public List<PKVVoucher> getVouchers() {
        return vouchers;
    }
}
