package com.weldaza.fma.model;

/**
 * The loyalty service's answer to redeeming points for a perk.
 */
public class PKVRedeemPointsResponse extends PKVGenericResponse {
}
