package com.prirovan.connector.sdk.controller;

import android.os.Handler;
import android.os.Looper;

import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorPurchaseDetailResponse;
import com.prirovan.connector.sdk.logging.C1Logger;

/**
 * Passes purchase results from billing and network threads on to the app's PurchaseResultHandler,
 * always on the main thread.
 */
class PurchaseHandlerDelegate {

    private final PurchaseResultHandler handler;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    PurchaseHandlerDelegate(PurchaseResultHandler handler) {
        this.handler = handler;
    }

    private void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    void onPurchaseFailure(final int errorCode, final String detailedMessage, final boolean reportToAnalytics) {
        C1Logger.error("[onPurchaseFailure] (" + errorCode + ") " + detailedMessage);
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                handler.onPurchaseFailure(errorCode, detailedMessage, reportToAnalytics);
            }
        });
    }

    void onPurchaseSuccess(final C1ConnectorPurchaseDetailResponse response) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                handler.onPurchaseSuccess(response);
            }
        });
    }
}
