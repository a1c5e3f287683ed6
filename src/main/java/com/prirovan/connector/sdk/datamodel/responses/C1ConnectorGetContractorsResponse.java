package com.prirovan.connector.sdk.datamodel.responses;

import com.prirovan.connector.sdk.util.ModelPrinter;

/**
 * The contractors a user has agreed to, by id.
 */
public class C1ConnectorGetContractorsResponse {

    /**
     * Only the JSON reader fills this field; it is null when the key is missing.
     */
    private String[] contractors;

    public String[] getContractors() {
        return contractors;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
