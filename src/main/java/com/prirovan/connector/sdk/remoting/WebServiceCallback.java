package com.prirovan.connector.sdk.remoting;

/**
 * Result of an asynchronous C1 call. Exactly one of the three methods is called per call.
 *
 * @param <T> type of the response body
 */
public interface WebServiceCallback<T> {

    /**
     * The call got an answer: a 2xx (status OK) or a status code the call accepts besides those.
     * The result is null for calls without a body.
     */
    void onSuccess(ApiResponseStatus status, T result);

    /**
     * The call was cancelled before it got an answer.
     */
    void onCancel();

    /**
     * The call failed: no connection, an error status (a WebServiceException, a
     * C1ConnectorWebServiceException when the service described the error) or an unreadable answer.
     */
    void onFailure(Exception e);
}
