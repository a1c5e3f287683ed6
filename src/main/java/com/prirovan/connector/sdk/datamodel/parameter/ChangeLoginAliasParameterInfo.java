package com.prirovan.connector.sdk.datamodel.parameter;

/**
 * Body of a login alias change.
 */
public class ChangeLoginAliasParameterInfo {

    private String login_alias;

    public ChangeLoginAliasParameterInfo(String loginAlias) {
        this.login_alias = loginAlias;
    }
}
