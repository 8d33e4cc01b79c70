package com.belrelia.sdk.core.exceptions;

/** A failed call, with the HTTP status or the API's error code. */
public class NetworkException extends Exception {

    /**
     * Holds either an HTTP status or the API's own code, and nothing here records which.
     */
    private final int errorCode;

    public NetworkException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
