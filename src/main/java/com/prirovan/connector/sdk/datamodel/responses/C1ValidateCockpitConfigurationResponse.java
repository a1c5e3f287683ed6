package com.prirovan.connector.sdk.datamodel.responses;

import com.prirovan.connector.sdk.util.ModelPrinter;

/**
 * Whether a cockpit configuration of an app in a store is valid.
 */
public class C1ValidateCockpitConfigurationResponse {

    /**
     * This is a primitive, so an answer without the valid key reads as not valid.
     */
    private boolean valid;

    public boolean isValid() {
        return valid;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
