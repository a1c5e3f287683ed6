package com.prirovan.connector.sdk.datamodel.responses;

import com.prirovan.connector.sdk.util.ModelPrinter;

/**
 * Session opened from an external SSO token: the global session id, and for a service session the service session id in service.
 */
public class C1ConnectorSSOSessionResponse {

    private String session_id;
    /**
     * This is null when only a global session was opened, so check it before using a service
     * session.
     */
    private String service;

    public String getSession_id() {
        return session_id;
    }

    public String getService() {
        return service;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
