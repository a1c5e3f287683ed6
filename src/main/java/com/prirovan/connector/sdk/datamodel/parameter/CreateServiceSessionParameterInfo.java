package com.prirovan.connector.sdk.datamodel.parameter;

/**
 * Body of a login that opens a session for one service, using a service ticket.
 */
public class CreateServiceSessionParameterInfo {

    /**
     * The field names are the JSON keys of the body, so renaming a field changes what the service
     * receives.
     */
    private String login;
    private String password;
    private String service_ticket;
    private String service_id;
    private String origin;

    public CreateServiceSessionParameterInfo(String login, String password, String serviceTicket, String serviceId, String origin) {
        this.login = login;
        this.password = password;
        this.service_ticket = serviceTicket;
        this.service_id = serviceId;
        this.origin = origin;
    }
}
