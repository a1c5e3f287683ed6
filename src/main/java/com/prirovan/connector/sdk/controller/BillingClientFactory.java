package com.prirovan.connector.sdk.controller;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PurchasesUpdatedListener;

/**
 * Builds the Google Play billing clients of the SDK, all with pending purchases enabled as
 * billing 4 requires.
 */
public class BillingClientFactory {

    private BillingClientFactory() {
    }

    public static BillingClient createBillingClient(Context context, PurchasesUpdatedListener listener) {
        return BillingClient.newBuilder(context.getApplicationContext() != null ? context.getApplicationContext() : context)
                .setListener(listener)
                .enablePendingPurchases()
                .build();
    }
}
