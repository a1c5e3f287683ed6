package com.prirovan.connector.sdk.datamodel.responses;

import com.prirovan.connector.sdk.util.ModelPrinter;

/**
 * Whether an Apple sign-in refresh token is still valid.
 */
public class C1ValidateAppleRefreshtokenResult {

    /**
     * This is a primitive, so an answer without the valid key reads as invalid.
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
