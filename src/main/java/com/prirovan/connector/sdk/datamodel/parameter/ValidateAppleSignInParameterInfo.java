package com.prirovan.connector.sdk.datamodel.parameter;

/**
 * Body of the check of an Apple sign-in refresh token.
 */
public class ValidateAppleSignInParameterInfo {

    /**
     * The token is sent under the key refresh_token, which is set by this field name.
     */
    private String refresh_token;

    public ValidateAppleSignInParameterInfo(String refreshToken) {
        this.refresh_token = refreshToken;
    }
}
