/*
 * Carries an error up to the user as a checked exception. An optional server error code and server
 * message are kept beside the Java message, and callers read them through the two getters.
 */
package com.weldaza.fma.exception;

/**
 * An error shown to the user; a server error also carries the server's code and message.
 */
public class ApplicationException extends Exception {

    /**
     * Stays null unless one of the two constructors that take a code and a message is used; the
     * same holds for errorMessage below.
     */
    private String errorCode;
    private String errorMessage;

    public ApplicationException() {
        super();
    }

    public ApplicationException(String message) {
        super(message);
    }

    public ApplicationException(String message, Throwable cause) {
        super(message, cause);
    }

    public ApplicationException(String message, String errorCode, String errorMessage) {
        super(message);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public ApplicationException(String message, Throwable cause, String errorCode, String errorMessage) {
        super(message, cause);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
