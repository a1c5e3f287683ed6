package com.prirovan.connector.sdk.controller;

import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorPurchaseDetailResponse;

/**
 * Receives the outcome of a purchase started through the PurchaseController. Both callbacks are
 * delivered on the main thread.
 */
public interface PurchaseResultHandler {

    /**
     * The purchase was paid, acknowledged and registered.
     *
     * @param response registered purchase id together with the store purchase
     */
    void onPurchaseSuccess(C1ConnectorPurchaseDetailResponse response);

    /**
     * The purchase failed.
     *
     * @param errorCode         billing response code or one of the PurchaseController error codes
     * @param detailedMessage   description of the failure
     * @param reportToAnalytics whether the failure came from the store's purchase update
     */
    void onPurchaseFailure(int errorCode, String detailedMessage, boolean reportToAnalytics);
}
