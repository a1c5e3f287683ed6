package com.prirovan.connector.sdk.datamodel.parameter;

/**
 * Body of a global session created from an external SSO token. The user is named either by
 * user_id or, in JWT session mode, by jwt.
 */
public class CreateGlobalSSOSessionParameterInfo {

    private String user_id;
    private String jwt;
    private String payload;
    private String signature;
    private String login_ticket;
    private String application;

    public CreateGlobalSSOSessionParameterInfo(String userIdOrJwt, String payload, String signature, String loginTicket, String application, boolean isJwt) {
        if (isJwt) {
            this.jwt = userIdOrJwt;
        } else {
            this.user_id = userIdOrJwt;
        }
        this.payload = payload;
        this.signature = signature;
        this.login_ticket = loginTicket;
        this.application = application;
    }
}
