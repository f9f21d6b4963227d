package com.weldaza.fma.model;

/**
 * The loyalty service's answer to adding the client as a member.
 */
public class PKVAddClientResponse extends PKVGenericResponse {
}
