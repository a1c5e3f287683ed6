package com.obnomex.deeplinks;

/**
 * Deeplinks to the redemption of a coupon code: p4p://redeemcoupon/...
 */
public class RedeemCouponDeeplinkHandler extends P4PDeeplinkHandler {

    /**
     * Matched ignoring case; this prefix also decides equality with other handlers.
     */
    public static final String PREFFIX = "p4p://redeemcoupon/";

    public RedeemCouponDeeplinkHandler() {
    }

    @Override
    public String getDeeplinkPreffix() {
        return PREFFIX;
    }
}
