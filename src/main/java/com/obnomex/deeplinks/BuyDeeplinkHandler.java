package com.obnomex.deeplinks;

/**
 * Deeplinks to the purchase of a product: p4p://buy/...
 */
public class BuyDeeplinkHandler extends P4PDeeplinkHandler {

    public static final String PREFFIX = "p4p://buy/";

    public BuyDeeplinkHandler() {
    }

    @Override
    public String getDeeplinkPreffix() {
        return PREFFIX;
    }
}
