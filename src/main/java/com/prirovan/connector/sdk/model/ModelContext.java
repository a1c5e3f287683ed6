package com.prirovan.connector.sdk.model;

/**
 * Gives the web service access to the persisted state of the current user.
 */
public interface ModelContext {

    /**
     * @return the persisted ids, tickets and tokens of the current user and device
     */
    UserModel getUserModel();

    /**
     * Stores the session id of the service session in use.
     */
    void setSessionServiceId(String sessionServiceId);
}
