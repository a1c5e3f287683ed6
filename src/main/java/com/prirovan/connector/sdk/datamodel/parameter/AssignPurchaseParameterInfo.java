package com.prirovan.connector.sdk.datamodel.parameter;

/**
 * Body of the CIP purchase assignment. The user is named either by user_id or, in JWT session
 * mode, by jwt; the other field stays null and is left out of the JSON.
 */
public class AssignPurchaseParameterInfo {

    private String app_id;
    private String store_id;
    private String product_id;
    private String purchase_data;
    private String service_id;
    private String user_id;
    private String jwt;

    public AssignPurchaseParameterInfo(String appId, String storeId, String productId, String purchaseData, String serviceId, String userIdOrJwt, boolean isJwt) {
        this.app_id = appId;
        this.store_id = storeId;
        this.product_id = productId;
        this.purchase_data = purchaseData;
        this.service_id = serviceId;
        if (isJwt) {
            this.jwt = userIdOrJwt;
        } else {
            this.user_id = userIdOrJwt;
        }
    }
}
