package com.prirovan.connector.sdk.datamodel.responses;

import com.prirovan.connector.sdk.util.ModelPrinter;

/**
 * One opt-in of a user: its key and whether it is granted.
 */
public class C1ConnectorGetOptInResponse {

    private String key;
    /**
     * This is a primitive, so a missing value reads as false, the same as an explicit denial.
     */
    private boolean value;

    public String getKey() {
        return key;
    }

    public boolean isValue() {
        return value;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
