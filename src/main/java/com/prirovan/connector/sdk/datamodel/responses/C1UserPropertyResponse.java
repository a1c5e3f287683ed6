package com.prirovan.connector.sdk.datamodel.responses;

import com.prirovan.connector.sdk.util.ModelPrinter;

/**
 * One stored user property.
 */
public class C1UserPropertyResponse {

    /**
     * The service assigns the id; the stored parameter has only a name and a value.
     */
    private String id;
    private String name;
    private String value;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
