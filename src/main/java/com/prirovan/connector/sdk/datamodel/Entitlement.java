package com.prirovan.connector.sdk.datamodel;

import com.prirovan.connector.sdk.util.ModelPrinter;

/**
 * One entitlement granted to a user or tracking id. The entitlement_id is what apps compare
 * against their access entitlements.
 */
public class Entitlement {

    private String entitlement_id;

    public String getEntitlement_id() {
        return entitlement_id;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
