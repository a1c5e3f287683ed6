package com.prirovan.connector.sdk.datamodel.responses;

import com.prirovan.connector.sdk.datamodel.Session;
import com.prirovan.connector.sdk.util.ModelPrinter;

/**
 * A global or service session with its user, as login and validation return it.
 */
public class C1ConnectorSessionResponse {

    /**
     * Global and service sessions share this shape; only the JSON reader fills it, otherwise it is
     * null.
     */
    private Session session;

    public Session getSession() {
        return session;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
