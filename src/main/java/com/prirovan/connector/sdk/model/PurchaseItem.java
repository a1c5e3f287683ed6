package com.prirovan.connector.sdk.model;

/**
 * A product offered for purchase in the store, as listed by the deprecated
 * PurchaseController.queryAvailablePurchaseItems.
 */
public class PurchaseItem {

    /**
     * Immutable; the price stays text as given and is never parsed to a number here.
     */
    private final String productId;
    private final String title;
    private final String price;

    public PurchaseItem(String productId, String title, String price) {
        this.productId = productId;
        this.title = title;
        this.price = price;
    }

    public String getProductId() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }
}
