package com.prirovan.connector.sdk.datamodel.responses;

import com.prirovan.connector.sdk.util.ModelPrinter;

/**
 * Answer to a purchase registration or assignment: the id the service gave the purchase.
 */
public class C1ConnectorPurchaseResponse {

    /**
     * Only the JSON reader fills this field; it is null when the answer lacks purchase_id.
     */
    private String purchase_id;

    public String getPurchase_id() {
        return purchase_id;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
