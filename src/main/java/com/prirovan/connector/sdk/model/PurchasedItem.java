package com.prirovan.connector.sdk.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase owned by the user, built from the store's purchase JSON and its signature. Order id
 * and purchase token are read from that JSON.
 */
public class PurchasedItem {

    private final String productId;
    private final String originalJson;
    private final String signature;
    private String orderId;
    private String purchaseToken;

    /**
     * @param productId    SKU of the purchased product
     * @param originalJson purchase data as returned by the store
     * @param signature    store signature of the purchase data
     */
    public PurchasedItem(String productId, String originalJson, String signature) {
        this.productId = productId;
        this.originalJson = originalJson;
        this.signature = signature;

        // Without JSON the item is still built, with order id and token left null.
        if (originalJson != null) {
            try {
                JSONObject json = new JSONObject(originalJson);
                // Missing fields stay null; purchase data without a token cannot be identified.
                orderId = json.optString("orderId", null);
                // Falls back to a "token" field when "purchaseToken" is absent; with neither, the
                // token is null.
                purchaseToken = json.optString("purchaseToken", json.optString("token", null));
            } catch (JSONException e) {
                // Malformed JSON does not throw out of the constructor; both derived fields end up
                // null.
                orderId = null;
                purchaseToken = null;
            }
        }
    }

    public String getOrderId() {
        return orderId;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getProductId() {
        return productId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        // Prints only product and order id; token, signature and JSON are left out.
        return "PurchasedItem{productId=" + productId + ", orderId=" + orderId + "}";
    }
}
