package com.prirovan.connector.sdk.datamodel.responses;

import java.util.Map;
import com.prirovan.connector.sdk.util.ModelPrinter;

/**
 * Master data of a user by lower-case key, e.g. "first_name"; one entry when a single value was asked for.
 */
public class C1ConnectorGetUserMasterDataResponse {

    /**
     * The getter returns this map without copying, so changes made by callers show in this
     * response.
     */
    private Map<String, String> masterdata;

    public Map<String, String> getMasterdata() {
        return masterdata;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
