package com.prirovan.connector.sdk.datamodel.parameter;

/**
 * Body of a login name change.
 */
public class ChangeLoginParameterInfo {

    private String login;

    public ChangeLoginParameterInfo(String login) {
        this.login = login;
    }
}
