package com.prirovan.connector.sdk.model;

import androidx.annotation.NonNull;

import com.android.billingclient.api.Purchase;
import com.prirovan.connector.sdk.util.ModelPrinter;

import java.util.Arrays;

/**
 * Identify a purchase reference. All object property values must exactly
 * match between this object and an incoming parameter object since the
 * implementation of {@link #equals(Object)} has {@link #hashCode()} overridden.
 */
public class PurchaseIdentity {
    private String productId;
    private String purchaseToken;
    private String orderId;

    /**
     * Construct with all fields
     *
     * @param productId     Unique identifier for the SKU
     * @param purchaseToken Token representing the data of the purchased product
     * @param orderId       Order number of the purchase
     */
    public PurchaseIdentity(@NonNull String productId, @NonNull String purchaseToken, String orderId) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        this.orderId = orderId;
    }

    /**
     * Compare the object properties of two different purchase identities
     *
     * @param obj Purchase identity reference
     * @return True if all properties are equal or false otherwise
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PurchaseIdentity)) {
            return false;
        }
        PurchaseIdentity pi = (PurchaseIdentity) obj;
        // productId and purchaseToken are dereferenced without a null check, so they must be
        // non-null here. orderId may be null on both sides and still compare equal.
        return productId.equals(pi.productId) &&
                purchaseToken.equals(pi.purchaseToken) &&
                (orderId == pi.orderId || (orderId != null && orderId.equals(pi.orderId)));
    }

    /**
     * Get the Google Play order number
     *
     * @return Order number
     */
    public String getOrderId() {
        return orderId;
    }

    /**
     * Product ID or SKU
     *
     * @return Product ID or SKU
     */
    public String getProductId() {
        return productId;
    }

    /**
     * Google Play purchase confirmation
     *
     * @return Purchase confirmation
     */
    public String getPurchaseToken() {
        return purchaseToken;
    }

    /**
     * Build the hashcode for this object
     *
     * @return Hashcode for this object based on class properties
     */
    @Override
    public int hashCode() {
        // All three fields are hashed, matching the fields that equals compares. Arrays.hashCode
        // accepts null entries, so a null orderId is allowed.
        return Arrays.hashCode(new String[]{productId, purchaseToken, orderId});
    }

    /**
     * Sets the order number
     *
     * @param orderId Google Play order number
     */
    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    /**
     * Sets the Product ID
     *
     * @param productId Product ID or SKU
     */
    public void setProductId(String productId) {
        this.productId = productId;
    }

    /**
     * Sets the purchase confirmation
     *
     * @param purchaseToken Google Play purchase token
     */
    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    /**
     * All metadata of this object in stringified format
     *
     * @return All class properties in JSON format
     */
    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }

    /**
     * Construct using the product ID, order ID and purchase token of the given PurchasedItem
     *
     * @param purchasedItem Purchased item to identify
     */
    public PurchaseIdentity(PurchasedItem purchasedItem) {
        productId = purchasedItem.getProductId();
        // toString is called on both values, so the purchase token and order ID of purchasedItem
        // must be non-null.
        purchaseToken = purchasedItem.getPurchaseToken().toString();
        orderId = purchasedItem.getOrderId().toString();
    }

    /**
     * Construct using the SKU, order ID and purchase token of the given Purchase
     *
     * @param purchase Google Play purchase to identify
     */
    public PurchaseIdentity(Purchase purchase) {
        // The SKU of the Google Play purchase is used as the product ID.
        productId = purchase.getSkus().get(0);
        purchaseToken = purchase.getPurchaseToken();
        orderId = purchase.getOrderId();
    }
}
