package com.prirovan.connector.sdk.datamodel.parameter;

/**
 * Body of a login with user name and password that opens a global session.
 */
public class CreateGlobalSessionParameterInfo {

    private String login;
    private String password;
    private String login_ticket;
    private String origin;
    private String ip;
    private String app_id;
    private Boolean keep_alive;

    public CreateGlobalSessionParameterInfo(String login, String password, String loginTicket, String origin, String ip, String appId, Boolean keepAlive) {
        this.login = login;
        this.password = password;
        this.login_ticket = loginTicket;
        this.origin = origin;
        this.ip = ip;
        this.app_id = appId;
        this.keep_alive = keepAlive;
    }
}
