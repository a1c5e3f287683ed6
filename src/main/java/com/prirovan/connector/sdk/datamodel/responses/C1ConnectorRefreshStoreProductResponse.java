package com.prirovan.connector.sdk.datamodel.responses;

import com.android.billingclient.api.SkuDetails;
import com.prirovan.connector.sdk.util.ModelPrinter;

/**
 * Result of refreshing one product from the store; the product is null when the store does not
 * know it.
 */
public class C1ConnectorRefreshStoreProductResponse {

    private SkuDetails product;

    /**
     * A null product marks a product unknown to the store, so callers must check before reading
     * it.
     */
    public SkuDetails getProduct() {
        return product;
    }

    public void setProduct(SkuDetails product) {
        this.product = product;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
