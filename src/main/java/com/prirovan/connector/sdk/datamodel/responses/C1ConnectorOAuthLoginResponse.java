package com.prirovan.connector.sdk.datamodel.responses;

import com.prirovan.connector.sdk.datamodel.Session;
import com.prirovan.connector.sdk.util.ModelPrinter;

/**
 * Session opened by an OAuth login, with the JSON web token of the user.
 */
public class C1ConnectorOAuthLoginResponse {

    private Session session;
    /**
     * The token sits beside the session, not inside it, and is null if the answer has no jwt key.
     */
    private String jwt;

    public Session getSession() {
        return session;
    }

    public String getJwt() {
        return jwt;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
