package com.weldaza.fma.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The promotions a code gives the client; none when the code is unknown, expired or used up.
 */
public class GetPromoForClientWithPromoCodeResponse extends BaseMindBodyResponse {

    /**
     * Empty, not null, when the code gives nothing, so isEmpty tells whether the code gave
     * anything.
     */
    private List<MBOPromo> promos = new ArrayList<>();

    public List<MBOPromo> getMBOPromos() {
        return promos;
    }

    public void setMBOPromos(List<MBOPromo> promos) {
        this.promos = promos;
    }
}
