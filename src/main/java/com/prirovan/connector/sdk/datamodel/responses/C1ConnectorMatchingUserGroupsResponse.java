package com.prirovan.connector.sdk.datamodel.responses;

import com.prirovan.connector.sdk.util.ModelPrinter;

/**
 * The user groups whose rules match the user or tracking id, by id.
 */
public class C1ConnectorMatchingUserGroupsResponse {

    /**
     * Only the JSON reader fills this field; it is null when the key is missing.
     */
    private String[] user_groups;

    public String[] getUser_groups() {
        return user_groups;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
