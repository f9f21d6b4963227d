package com.weldaza.fma.accounts;

/**
 * What a request to the booking service needs to name the studio it is for.
 */
public interface GymCredentials {

    String getSiteid();

    String getLocationid();
}
