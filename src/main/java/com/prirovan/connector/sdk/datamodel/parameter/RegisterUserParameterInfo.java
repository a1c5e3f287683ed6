package com.prirovan.connector.sdk.datamodel.parameter;

/**
 * Body of a new user registration.
 */
public class RegisterUserParameterInfo {

    private String login;
    private String password;
    private String email;
    private String locale;
    private String ip;
    private String country;
    private String origin;
    /**
     * The timestamp is a boxed Long, so a missing timestamp stays null instead of turning into 0.
     */
    private Long timestamp;
    private String invite_token;

    /**
     * Nothing is validated here; every value, null included, is stored as passed.
     */
    public RegisterUserParameterInfo(String login, String password, String email, String locale, String ip, String country, String origin, Long timestamp, String inviteToken) {
        this.login = login;
        this.password = password;
        this.email = email;
        this.locale = locale;
        this.ip = ip;
        this.country = country;
        this.origin = origin;
        this.timestamp = timestamp;
        this.invite_token = inviteToken;
    }
}
