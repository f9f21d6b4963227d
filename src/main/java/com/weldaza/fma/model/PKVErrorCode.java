package com.weldaza.fma.model;

import com.google.gson.annotations.SerializedName;

/**
 * An error of the loyalty service: its message and its code; a code the app does not know reads as
 * null.
 */
public class PKVErrorCode {

    public enum PKVErrorCodes {
        /**
         * Constant names must match the service's code strings exactly, case included.
         */
        PKVNotEnoughPointsError
    }

    private String message;
    /**
     * An unknown code leaves this null rather than failing the read.
     */
    @SerializedName("code")
    private PKVErrorCodes codeType;

    public String getMessage() {
        return message;
    }

    public PKVErrorCodes getCodeType() {
        return codeType;
    }
}
