package com.prirovan.connector.sdk.datamodel.parameter;

/**
 * Body of a service session created from an external SSO token. The user is named either by
 * user_id or, in JWT session mode, by jwt.
 */
public class CreateServiceSSOSessionParameterInfo {

    private String user_id;
    private String jwt;
    private String payload;
    private String service_id;
    private String signature;
    private String login_ticket;
    private String application;

    public CreateServiceSSOSessionParameterInfo(String userIdOrJwt, String payload, String serviceId, String signature, String loginTicket, String application, boolean isJwt) {
        if (isJwt) {
            this.jwt = userIdOrJwt;
        } else {
            this.user_id = userIdOrJwt;
        }
        this.payload = payload;
        this.service_id = serviceId;
        this.signature = signature;
        this.login_ticket = loginTicket;
        this.application = application;
    }
}
