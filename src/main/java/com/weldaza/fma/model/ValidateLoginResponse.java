package com.weldaza.fma.model;

/**
 * Result of checking a client's username and password.
 */
public class ValidateLoginResponse extends BaseMindBodyResponse {
}
