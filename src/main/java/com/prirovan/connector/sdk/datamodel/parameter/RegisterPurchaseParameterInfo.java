package com.prirovan.connector.sdk.datamodel.parameter;

/**
 * Body of the CIP purchase registration. The user is named either by user_id or, in JWT session
 * mode, by jwt; the other field stays null and is left out of the JSON.
 */
public class RegisterPurchaseParameterInfo {

    private String app_id;
    private String store_id;
    private String product_id;
    private String receipt;
    private String service_id;
    private String sku;
    private String cms_id;
    private String user_id;
    private String jwt;
    private String currency_code;

    /**
     * Nine of the ten arguments are strings, so a swapped pair compiles; userIdOrJwt is the
     * eighth.
     */
    public RegisterPurchaseParameterInfo(String appId, String storeId, String productId, String receipt, String serviceId, String sku, String cmsId, String userIdOrJwt, String currencyCode, boolean isJwt) {
        this.app_id = appId;
        this.store_id = storeId;
        this.product_id = productId;
        this.receipt = receipt;
        this.service_id = serviceId;
        this.sku = sku;
        this.cms_id = cmsId;
        // The flag alone decides where the value goes. A wrong flag sends a user id as a jwt, or
        // the reverse.
        if (isJwt) {
            this.jwt = userIdOrJwt;
        } else {
            this.user_id = userIdOrJwt;
        }
        this.currency_code = currencyCode;
    }
}
