package com.prirovan.connector.sdk.datamodel.parameter;

/**
 * Body of a password change: the old password first, the new one second.
 */
public class ChangePasswordParameterInfo {

    private String old_password;
    private String new_password;

    public ChangePasswordParameterInfo(String oldPassword, String newPassword) {
        this.old_password = oldPassword;
        this.new_password = newPassword;
    }
}
