package com.weldaza.fma.model;

/**
 * Result of looking up the client linked to a Facebook user id.
 */
public class ClientFacebookIDResponse extends BaseMindBodyResponse {
}
