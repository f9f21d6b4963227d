package com.weldaza.fma.model;

import java.util.List;

/**
 * An answer of the loyalty service (Perkville), read from its JSON by field name: whether the call
 * succeeded and, when it did not, the errors the service gives.
 */
public class PKVGenericResponse {

    /**
     * A reply without "success" reads as false, so isFailure is then true.
     */
    private boolean success;
    /**
     * Null when the reply has no "errors", even on failure.
     */
    private List<PKVErrorCode> errors;

    public boolean isSuccess() {
        return success;
    }

    public boolean isFailure() {
        return !success;
    }

    public List<PKVErrorCode> getErrors() {
        return errors;
    }
}
