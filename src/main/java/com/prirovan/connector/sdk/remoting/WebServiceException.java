package com.prirovan.connector.sdk.remoting;

/**
 * A C1 call answered with an error status, or a store query that failed in a way that maps onto
 * one (503 for an unavailable service, 400 for wrong parameters).
 */
public class WebServiceException extends Exception {

    /**
     * The HTTP status code.
     */
    public final int status;

    public WebServiceException(int status, String message) {
        super(message);
        this.status = status;
    }
}
