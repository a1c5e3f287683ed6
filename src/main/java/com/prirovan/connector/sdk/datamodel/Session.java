package com.prirovan.connector.sdk.datamodel;

import com.prirovan.connector.sdk.util.ModelPrinter;

/**
 * A global or service session with its user. For a service session, id is the service session id.
 */
public class Session {

    private String id;
    private User user;
    private MasterData masterdata;

    public String getId() {
        return id;
    }

    public User getUser() {
        return user;
    }

    /**
     * Null when the server sends no master data for the user.
     */
    public MasterData getMasterdata() {
        return masterdata;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
