package com.prirovan.connector.sdk.controller;

/**
 * Receives the state of the connection to the in-app purchase service.
 */
public interface InitInAppPurchasesListener {

    /**
     * Called when the billing client is connected and purchases can be queried.
     */
    void onPurchaseServiceConnected();

    /**
     * Called when the billing client could not be set up.
     *
     * @param e reason of the failure
     */
    void onFailure(Exception e);
}
