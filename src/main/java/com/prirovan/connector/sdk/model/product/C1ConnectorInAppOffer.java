/*
 * Holds an in-app offer's identifier, title, description, price and currency, copied from a Play
 * Billing SkuDetails. setSkuDetailsInformation fills all of them at once. Only the cached copies
 * take part in Moshi serialization, because the live SkuDetails is transient. Equality and hashing
 * use only the identifier.
 */
package com.prirovan.connector.sdk.model.product;

import com.android.billingclient.api.SkuDetails;
import com.prirovan.connector.sdk.util.ModelPrinter;
import com.squareup.moshi.Json;

public class C1ConnectorInAppOffer {

    /**
     * Play Billing reports prices in millionths of the currency unit; this converts them to whole
     * units.
     */
    private static final transient double PRICE_MICROS_FACTOR = 1000000d;
    /**
     * Moshi reads and writes this field under the JSON name "offer_id" instead of the field name.
     */
    @Json(name = "offer_id")
    private String identifier;
    private String cachedTitle;
    private String cachedDescription;
    private Double cachedPrice;
    private String cachedCurrency;
    private String cachedPriceString;

    /**
     * Moshi skips transient fields, so after deserialization this is null until setStoreProduct or
     * setSkuDetailsInformation runs again.
     */
    private transient SkuDetails storeProduct;

    public String getCachedCurrency() {
        return cachedCurrency;
    }

    public String getCachedDescription() {
        return cachedDescription;
    }

    public Double getCachedPrice() {
        return cachedPrice;
    }

    public String getCachedPriceString() {
        return cachedPriceString;
    }

    public String getCachedTitle() {
        return cachedTitle;
    }

    public String getIdentifier() {
        return identifier;
    }

    public SkuDetails getStoreProduct() {
        return storeProduct;
    }

    public void setCachedCurrency(String cachedCurrency) {
        this.cachedCurrency = cachedCurrency;
    }

    public void setCachedDescription(String cachedDescription) {
        this.cachedDescription = cachedDescription;
    }

    public void setCachedPrice(Double cachedPrice) {
        this.cachedPrice = cachedPrice;
    }

    public void setCachedPriceString(String cachedPriceString) {
        this.cachedPriceString = cachedPriceString;
    }

    public void setCachedTitle(String cachedTitle) {
        this.cachedTitle = cachedTitle;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    /**
     * Overwrites the identifier with the SKU, so equality afterwards follows the store product.
     * The micros amount is divided as a double: 1990000 becomes 1.99. The display string from
     * getPrice is kept unchanged next to it.
     */
    public void setSkuDetailsInformation(SkuDetails skuDetails) {
        setIdentifier(skuDetails.getSku());
        setStoreProduct(skuDetails);
        setCachedTitle(skuDetails.getTitle());
        setCachedDescription(skuDetails.getDescription());
        setCachedPrice(skuDetails.getPriceAmountMicros() / PRICE_MICROS_FACTOR);
        setCachedCurrency(skuDetails.getPriceCurrencyCode());
        setCachedPriceString(skuDetails.getPrice());
    }

    public void setStoreProduct(SkuDetails storeProduct) {
        this.storeProduct = storeProduct;
    }

    /**
     * Equality depends only on identifier and throws NullPointerException if this offer's
     * identifier is null; hashCode is derived from identifier to match.
     */
    @Override
    public boolean equals(Object obj) {
        return obj != null
                && obj instanceof C1ConnectorInAppOffer
                && identifier.equals(((C1ConnectorInAppOffer) obj).getIdentifier());
    }

    @Override
    public int hashCode() {
        return identifier == null ? 0 : identifier.hashCode();
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
