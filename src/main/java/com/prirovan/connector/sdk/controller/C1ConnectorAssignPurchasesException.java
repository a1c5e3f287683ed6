package com.prirovan.connector.sdk.controller;

import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorAssignPurchasesResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Reported when not every purchase could be assigned to the user. It carries the ids of the
 * purchases that were assigned and the exceptions of those that failed.
 */
public class C1ConnectorAssignPurchasesException extends Exception {

    private final C1ConnectorAssignPurchasesResponse partialResponse;
    private final List<Exception> exceptions;

    public C1ConnectorAssignPurchasesException(C1ConnectorAssignPurchasesResponse partialResponse, List<Exception> exceptions) {
        super("Assigning purchases failed for " + (exceptions == null ? 0 : exceptions.size()) + " purchase(s)",
                exceptions == null || exceptions.isEmpty() ? null : exceptions.get(0));
        this.partialResponse = partialResponse;
        this.exceptions = exceptions == null ? new ArrayList<Exception>() : new ArrayList<>(exceptions);
    }

    /**
     * @return the ids of the purchases that were assigned
     */
    public C1ConnectorAssignPurchasesResponse getPartialResponse() {
        return partialResponse;
    }

    /**
     * @return the exceptions of the failed assignments
     */
    public List<Exception> getExceptions() {
        return exceptions;
    }
}
