package com.prirovan.connector.sdk.datamodel.responses;

import com.prirovan.connector.sdk.datamodel.User;
import com.prirovan.connector.sdk.util.ModelPrinter;

/**
 * Information about a user.
 */
public class C1ConnectorGetUserInfoResponse {

    /**
     * Only the JSON reader fills this field; it is null if the answer has no user object.
     */
    private User user;

    public User getUser() {
        return user;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
