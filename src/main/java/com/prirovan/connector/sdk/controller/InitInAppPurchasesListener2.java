package com.prirovan.connector.sdk.controller;

import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorInitializeInAppPurchasesResponse;

/**
 * Extends the init listener with the result of the purchase initialization, i.e. which purchases
 * were acknowledged, registered and assigned.
 */
public interface InitInAppPurchasesListener2 extends InitInAppPurchasesListener {

    void onPurchasesInitialized(C1ConnectorInitializeInAppPurchasesResponse response);
}
