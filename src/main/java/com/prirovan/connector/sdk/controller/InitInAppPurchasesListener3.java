package com.prirovan.connector.sdk.controller;

/**
 * Extends the init listener with a dedicated callback for a lost connection to the purchase
 * service; listeners without it receive the disconnect as onFailure.
 */
public interface InitInAppPurchasesListener3 extends InitInAppPurchasesListener2 {

    void onPurchaseServiceDisconnected();
}
