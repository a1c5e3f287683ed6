package com.prirovan.connector.sdk.datamodel.parameter;

/**
 * Body of a service ticket request made within a global session.
 */
public class CreateServiceTicketParameterInfo {

    private String session_id;
    private String login;
    private String payload;
    private String app_id;
    private String origin;

    public CreateServiceTicketParameterInfo(String globalSessionToken, String login, String payload, String appId, String origin) {
        // The global session token goes out under the key session_id, which is set by the field
        // name and not by the parameter name.
        this.session_id = globalSessionToken;
        this.login = login;
        this.payload = payload;
        this.app_id = appId;
        this.origin = origin;
    }
}
