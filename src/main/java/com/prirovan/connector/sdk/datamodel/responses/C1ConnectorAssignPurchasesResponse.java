package com.prirovan.connector.sdk.datamodel.responses;

import com.prirovan.connector.sdk.util.ModelPrinter;

/**
 * Result of assigning several store purchases to a user: the purchase ids the service returned
 * for the assignments that succeeded.
 */
public class C1ConnectorAssignPurchasesResponse {

    /**
     * Only successful assignments appear, so the array may be shorter than the purchases
     * submitted.
     */
    private String[] purchase_ids;

    public C1ConnectorAssignPurchasesResponse(String[] purchaseIds) {
        this.purchase_ids = purchaseIds;
    }

    /**
     * This returns the held array itself, so caller changes show here.
     */
    public String[] getPurchase_ids() {
        return purchase_ids;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
