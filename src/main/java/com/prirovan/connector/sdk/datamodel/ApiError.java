package com.prirovan.connector.sdk.datamodel;

import com.prirovan.connector.sdk.util.ModelPrinter;

/**
 * One entry of the "errors" array the C1 service sends with a failed call.
 */
public class ApiError {

    private String code;
    private String description;

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
