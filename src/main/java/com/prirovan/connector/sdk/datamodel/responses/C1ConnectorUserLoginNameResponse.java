package com.prirovan.connector.sdk.datamodel.responses;

import com.prirovan.connector.sdk.util.ModelPrinter;

/**
 * Login name and alias of a user.
 */
public class C1ConnectorUserLoginNameResponse {

    private String login;
    /**
     * This is null when the answer lacks login_alias; it is read independently of login.
     */
    private String login_alias;

    public String getLogin() {
        return login;
    }

    public String getLogin_alias() {
        return login_alias;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
