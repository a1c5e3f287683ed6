package com.prirovan.connector.sdk.datamodel.responses;

import com.android.billingclient.api.Purchase;
import com.prirovan.connector.sdk.util.ModelPrinter;

/**
 * A store purchase together with the purchase id the service gave it on registration.
 */
public class C1ConnectorPurchaseDetailResponse {

    private String purchase_id;
    private Purchase purchase;

    /**
     * This pairs the service's id with the store purchase it came from; neither value is checked
     * for null.
     */
    public C1ConnectorPurchaseDetailResponse(String purchaseId, Purchase purchase) {
        this.purchase_id = purchaseId;
        this.purchase = purchase;
    }

    public String getPurchase_id() {
        return purchase_id;
    }

    public Purchase getPurchase() {
        return purchase;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
