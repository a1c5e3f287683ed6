package com.obnomex.paylib;

/**
 * An item of the store with its price, as loaded by PayLib.loadItemData, and after a purchase the
 * store's transaction data.
 */
public class SkuItem {

    public enum SkuItemType {
        PRODUCT,
        SUBSCRIPTION
    }

    /**
     * The mapping between app skus and store skus in use; null maps nothing.
     */
    public static SkuMapping skuMapping;

    private final String name;
    private final String originalStoreProductId;
    private final SkuItemType itemType;
    private final String price;
    /**
     * Numeric price in the currency's unit; price holds the display string.
     */
    private final double priceVal;
    private final String currencyCode;
    /**
     * Set after construction, like the transaction data; the other fields are fixed.
     */
    private boolean consumable;
    /**
     * Null until a purchase sets it, as is googlePlayToken.
     */
    private String transactionId;
    private String googlePlayToken;

    /**
     * @param name the app's sku (product id)
     * @param originalStoreProductId the sku in the store
     * @param price the price as shown, with currency
     */
    public SkuItem(String name, String originalStoreProductId, SkuItemType itemType, String price, double priceVal,
                   String currencyCode) {
        this.name = name;
        this.originalStoreProductId = originalStoreProductId;
        this.itemType = itemType;
        this.price = price;
        this.priceVal = priceVal;
        this.currencyCode = currencyCode;
    }

    public static String toStoreSku(String appSku) {
        // Without a mapping, both directions return the sku unchanged.
        return skuMapping == null ? appSku : skuMapping.mapToStoreSku(appSku);
    }

    public static String toAppSku(String storeSku) {
        return skuMapping == null ? storeSku : skuMapping.mapToPlatformSku(storeSku);
    }

    public String getName() {
        return name;
    }

    public String getOriginalStoreProductId() {
        return originalStoreProductId;
    }

    public SkuItemType getItemType() {
        return itemType;
    }

    public String getPrice() {
        return price;
    }

    public double getPriceVal() {
        return priceVal;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public boolean isConsumable() {
        return consumable;
    }

    public void setConsumable(boolean consumable) {
        this.consumable = consumable;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getGooglePlayToken() {
        return googlePlayToken;
    }

    public void setGooglePlayToken(String googlePlayToken) {
        this.googlePlayToken = googlePlayToken;
    }

    @Override
    public String toString() {
        return "SkuItem [" + name + " / " + originalStoreProductId + " " + price + "]";
    }
}
