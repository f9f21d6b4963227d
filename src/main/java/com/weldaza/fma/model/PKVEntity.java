/*
 * Holds a read-only loyalty member filled from JSON by field name; only the first and last name
 * use the snake_case keys first_name and last_name.
 */
package com.weldaza.fma.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A member of the studio's loyalty program.
 */
public class PKVEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean active;
    /**
     * Points as a whole number; it is 0 when the JSON carries no balance.
     */
    private int balance;
    @SerializedName("first_name")
    private String firstName;
    @SerializedName("last_name")
    private String lastName;
    private String email;

    public boolean isActive() {
        return active;
    }

    public int getBalance() {
        return balance;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }
}
