package com.prirovan.connector.sdk.datamodel.responses;

import com.prirovan.connector.sdk.util.ModelPrinter;

/**
 * State of a user account, or of its use of one service: "active", "inactive", "locked".
 */
public class C1ConnectorGetUserStateResponse {

    /**
     * The state is a plain string, so a state outside the three listed passes through unchanged.
     */
    private String state;

    public String getState() {
        return state;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
