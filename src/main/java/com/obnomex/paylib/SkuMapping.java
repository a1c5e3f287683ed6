package com.obnomex.paylib;

/**
 * Maps the skus the app uses (platform skus, the P4P product ids) to those of the store and back.
 */
public interface SkuMapping {

    /**
     * The reverse of mapToStoreSku: turns a store sku back into the app's sku.
     */
    String mapToPlatformSku(String storeSku);

    String mapToStoreSku(String appSku);
}
