package com.prirovan.connector.sdk.datamodel.responses;

import com.prirovan.connector.sdk.datamodel.ApiError;
import com.prirovan.connector.sdk.util.ModelPrinter;

/**
 * Body of a failed call: the errors the service reports.
 */
public class C1ConnectorErrorResponse {

    /**
     * No constructor or setter writes this field, so only the JSON reader fills it; otherwise it
     * is null.
     */
    private ApiError[] errors;

    public ApiError[] getErrors() {
        return errors;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
