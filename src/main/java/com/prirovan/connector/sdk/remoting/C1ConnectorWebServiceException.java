package com.prirovan.connector.sdk.remoting;

import com.prirovan.connector.sdk.datamodel.ApiError;

/**
 * An error status whose body lists the errors of the service. The message holds the status and
 * every error description, so a check of the message sees the service's words.
 */
public class C1ConnectorWebServiceException extends WebServiceException {

    /**
     * May be null; getErrors hides that from callers.
     */
    private final ApiError[] errors;

    public C1ConnectorWebServiceException(int status, String message, ApiError[] errors) {
        super(status, message);
        this.errors = errors;
    }

    /**
     * Never null; empty when the body listed no errors.
     */
    public ApiError[] getErrors() {
        // A non-null array is returned itself, not copied, so changes by a caller are seen by
        // every later reader.
        return errors == null ? new ApiError[0] : errors;
    }
}
