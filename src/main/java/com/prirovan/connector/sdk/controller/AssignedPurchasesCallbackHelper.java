package com.prirovan.connector.sdk.controller;

import androidx.annotation.NonNull;

import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorAssignPurchasesResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorPurchaseResponse;
import com.prirovan.connector.sdk.remoting.ApiResponseStatus;
import com.prirovan.connector.sdk.remoting.WebServiceCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class that collects the returned callback statuses of purchase assignments.
 * When all purchases are gone through, the callback to the target app is invoked.
 */
public class AssignedPurchasesCallbackHelper {

    private WebServiceCallback<C1ConnectorAssignPurchasesResponse> callback;
    private int unassignedPurchases;
    private int canceledCalls;
    private List<String> succeededPurchaseIds;
    private List<Exception> exceptions;

    protected AssignedPurchasesCallbackHelper(int unassignedPurchases,
                                              WebServiceCallback<C1ConnectorAssignPurchasesResponse> callback) {
        this.unassignedPurchases = unassignedPurchases;
        this.callback = callback;
        this.succeededPurchaseIds = new ArrayList<>();
        this.exceptions = new ArrayList<>();
    }

    /**
     * Builds the assign purchases response from the succeeded purchase ids
     *
     * @return the assign purchases api response
     */
    @NonNull
    private C1ConnectorAssignPurchasesResponse createAssignPurchasesResponse() {
        return new C1ConnectorAssignPurchasesResponse(succeededPurchaseIds.toArray(new String[0]));
    }

    /**
     * Calls the right callback if all current latest information about the state of the given
     * purchases is available
     */
    private synchronized void invokeUserCallback() {
        // Success wins only when every expected purchase succeeded; a mix of outcomes falls
        // through to the combined-count check below. With unassignedPurchases of 0, the first
        // check already holds and onSuccess fires with an empty id array.
        if (succeededPurchaseIds.size() == unassignedPurchases) {
            callback.onSuccess(ApiResponseStatus.OK, createAssignPurchasesResponse());
        } else if (canceledCalls == unassignedPurchases) {
            callback.onCancel();
        } else if (succeededPurchaseIds.size() + exceptions.size() + canceledCalls == unassignedPurchases) {
            // The partial response carries the ids that did succeed, alongside every collected
            // exception.
            callback.onFailure(new C1ConnectorAssignPurchasesException(createAssignPurchasesResponse(), exceptions));
        }
    }

    /**
     * Adds an assignment call cancel and checks which remaining callback needs to be invoked.
     */
    protected synchronized void addOnCancel() {
        // Counts are updated before the check, under the same lock, so two racing results cannot
        // both see the final total.
        canceledCalls++;
        invokeUserCallback();
    }

    /**
     * Adds an assignment call failure and checks which remaining callback needs to be invoked.
     */
    protected synchronized void addOnFailure(Exception e) {
        exceptions.add(e);
        invokeUserCallback();
    }

    /**
     * Adds an assignment call success and checks which remaining callback needs to be invoked.
     */
    protected synchronized void addOnSuccess(C1ConnectorPurchaseResponse payload) {
        // Only the purchase id is kept; the rest of the payload is dropped.
        succeededPurchaseIds.add(payload.getPurchase_id());
        invokeUserCallback();
    }
}
