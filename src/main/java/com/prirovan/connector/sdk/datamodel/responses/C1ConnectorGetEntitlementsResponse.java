package com.prirovan.connector.sdk.datamodel.responses;

import com.prirovan.connector.sdk.datamodel.Entitlement;
import com.prirovan.connector.sdk.util.ModelPrinter;

/**
 * The entitlements of a user or tracking id; an empty array when none is granted.
 */
public class C1ConnectorGetEntitlementsResponse {

    private Entitlement[] entitlements;

    /**
     * This returns the held array itself, not a copy, so changes made by callers show in this
     * response.
     */
    public Entitlement[] getEntitlements() {
        return entitlements;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
