/*
 * Wraps a Play Billing client for subscription purchases: it opens and tracks the connection,
 * queries subscription SKU details and owned subscriptions, launches purchase flows and
 * acknowledges purchases. Connection results reach the optional init listener and the billing
 * events listener through billingClientListener, and purchase-flow results reach the events
 * listener through onPurchasesUpdated. Every public operation first checks isBillingReady, so
 * nothing works until initBillingClient has run and setup has finished, and it stops working again
 * after disconnect or a service disconnect. Failures go out as callbacks with numeric codes rather
 * than as exceptions.
 */
package com.prirovan.connector.sdk.controller;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.prirovan.connector.sdk.logging.C1Logger;
import com.prirovan.connector.sdk.model.PurchasedItem;
import com.prirovan.connector.sdk.remoting.ApiResponseStatus;
import com.prirovan.connector.sdk.remoting.WebServiceCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The helper hands itself to the billing client factory as the purchases-updated listener, so the
 * outcome of any launched billing flow comes back through onPurchasesUpdated below.
 */
class BillingClientHelper implements PurchasesUpdatedListener {

    private Context context;
    private PurchasePreferences preferences;

    /**
     * May be null; each use in this class checks it first, so init events are simply dropped when
     * no listener was given.
     */
    private InitInAppPurchasesListener initListener;

    private BillingEventsListener billingEventsListener;

    /**
     * Null until initBillingClient creates it, and set back to null by disconnect and by a service
     * disconnect; isBillingReady treats null as not ready.
     */
    private BillingClient billingClient;

    interface AcknowledgePurchaseListener {
        /**
         * acknowledged is null whenever billingResult is not OK, including the not-ready case that
         * never reaches the billing client.
         */
        void onAcknowledge(@NonNull BillingResult billingResult, @Nullable Purchase acknowledged);
    }

    BillingClientHelper(Context context, PurchasePreferences preferences,
                        InitInAppPurchasesListener initListener, BillingEventsListener billingEventsListener) {

        this.context = context;
        this.preferences = preferences;

        this.initListener = initListener;
        this.billingEventsListener = billingEventsListener;
    }

    /**
     * Maps the purchases to a Map of PurchasedItem objects, keyed by SKU
     */
    private Map<String, PurchasedItem> mapPurchasesToPurchasedItems(List<Purchase> purchases) {
        // Keys are the first SKU of each purchase, so a later purchase with the same first SKU
        // overwrites an earlier one; two purchases of one SKU give a map with one entry.
        HashMap<String, PurchasedItem> purchasedItems = new HashMap<>();
        for (com.android.billingclient.api.Purchase purchase : purchases) {
            String sku = purchase.getSkus().get(0);
            String purchaseJson = purchase.getOriginalJson();
            String signature = purchase.getSignature();
            PurchasedItem pi = new PurchasedItem(sku, purchaseJson, signature);
            purchasedItems.put(sku, pi);
        }
        return purchasedItems;
    }

    void acknowledgePurchase(final Purchase purchase, final AcknowledgePurchaseListener acknowledgeListener) {
        if (!isBillingReady()) {
            // A locally built SERVICE_DISCONNECTED result lets callers handle the not-connected
            // case the same way as a failure returned by the library.
            BillingResult billingResult = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED).build();
            acknowledgeListener.onAcknowledge(billingResult, null);
            return;
        }

        AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();
        builder.setPurchaseToken(purchase.getPurchaseToken());

        AcknowledgePurchaseParams acknowledgePurchaseParams = builder.build();
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                C1Logger.verbose("[acknowledgePurchase] acknowledged purchase: " + purchase.getSkus().get(0) + " success: " +
                        (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) + " responseCode: " + billingResult.getResponseCode());

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    // Passing false means a not-ready client or a null list gives an empty list,
                    // so the loop below needs no null check.
                    List<Purchase> immutablePurchaseList = querySubscriptions(false);
                    for (com.android.billingclient.api.Purchase purchaseNew : immutablePurchaseList) {
                        // The listener receives the re-queried purchase with the same order id
                        // rather than the one passed in, and it is called once for each matching
                        // entry.
                        if ((purchase.getOrderId().equals(purchaseNew.getOrderId()))) {
                            acknowledgeListener.onAcknowledge(billingResult, purchaseNew);
                        }
                    }
                } else {
                    acknowledgeListener.onAcknowledge(billingResult, null);
                }

            }
        });
    }

    /**
     * Ending the connection and clearing the field makes the next initBillingClient build a new
     * client instead of reusing the closed one.
     */
    void disconnect() {
        if (billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    /**
     * A client that exists but is not ready yet causes no call here; its pending setup reports
     * through onBillingSetupFinished instead.
     */
    void initBillingClient() {
        if (billingClient == null)  {
                this.billingClient = BillingClientFactory.createBillingClient(context, this);
                this.billingClient.startConnection(billingClientListener);
        } else if (billingClient.isReady() && initListener != null){
            // When already connected, the init listener is told directly and synchronously, and
            // the billing events listener is not notified again.
            initListener.onPurchaseServiceConnected();
        }
    }

    /**
     * Determine if In-App Billing Service is currently connected to the Google Play Service
     */
    boolean isBillingReady() {
        return billingClient != null && billingClient.isReady();
    }

    void makePurchase(final Activity activity, final String productId) {
        if (!isBillingReady()) {
            C1Logger.verbose("[makePurchase] In app billing service not available");
            // Each early failure in this method passes false for reportToAnalytics: 10001 for a
            // client that is not ready, 10002 for a failed SKU query, and 10003 for an empty
            // result or a failed launch.
            billingEventsListener.onPurchaseFailure(10001,
                    "[makePurchase] BillingClient not available", false);
            return;
        }

        // Delete all preceding assignments for this product
        preferences.deletePrecedingAssignments(productId);

        // Query the SKU details of the product before launching the billing flow
        SkuDetailsParams.Builder builderQuerySubs = SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList(productId))
                .setType(BillingClient.SkuType.SUBS);

        // The query runs asynchronously, so makePurchase returns before the flow starts; every
        // outcome arrives through billingEventsListener.
        billingClient.querySkuDetailsAsync(builderQuerySubs.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                int responseCode = billingResult.getResponseCode();
                if (responseCode != BillingClient.BillingResponseCode.OK) {
                    billingEventsListener.onPurchaseFailure(10002,
                            "[makePurchase] failed to query SkuDetails with BillingResponseCode: (" + responseCode + ") and message: " + billingResult.getDebugMessage(), false);
                } else if (list == null || list.isEmpty()) {
                    billingEventsListener.onPurchaseFailure(10003, "[makePurchase] failed to query: " + productId, false);
                } else {
                    // Start purchase/billing flow for a single product by providing SKU details
                    C1Logger.verbose("[makePurchase] start flow for: " + productId);
                    // Only the first SKU details entry is used; the query asked for a single
                    // product id.
                    BillingFlowParams purchaseFlowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(list.get(0))
                            .build();
                    // An OK result here only means the flow was launched; the purchase itself is
                    // reported later through onPurchasesUpdated.
                    BillingResult purchaseBillingResult = billingClient.launchBillingFlow(activity, purchaseFlowParams);
                    if (purchaseBillingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        billingEventsListener.onPurchaseFailure(10003,
                                "[makePurchase] failed to launch billing flow. " + purchaseBillingResult.getDebugMessage(), false);
                    }
                }
            }
        });
    }

    /**
     * If a purchase is in state PURCHASED, the billing events listener is notified of the success.
     * Otherwise a purchase failure is reported.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        C1Logger.info("[onPurchasesUpdated] with code: (" + responseCode + ")");
        // Any non-OK code, such as a user cancel, is passed on as the failure code itself, and
        // this is the only failure in the class sent with reportToAnalytics set to true.
        if (responseCode != BillingClient.BillingResponseCode.OK || purchases == null) {
            C1Logger.verbose("[onPurchasesUpdated] Error on purchase request ("
                    + billingResult.getResponseCode() + ")");
            billingEventsListener.onPurchaseFailure(responseCode, "[onPurchasesUpdated] failed with BillingResponseCode: (" + billingResult.getResponseCode() + ") and message: " + billingResult.getDebugMessage(), true);
            return;
        }

        C1Logger.info("[onPurchasesUpdated] processing: " + purchases.size() + " purchases");
        for (com.android.billingclient.api.Purchase purchase : purchases) {
            // Only the first purchase in PURCHASED state is reported; for a list of a pending
            // purchase followed by a purchased one, the second one becomes the success and any
            // later ones are ignored.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                billingEventsListener.onPurchaseSuccess(purchase);
                return;
            }
        }
        // Reached when the list is empty or holds no PURCHASED entry, for example when every
        // purchase is still pending.
        billingEventsListener.onPurchaseFailure(10005, "[onPurchasesUpdated] failed to obtain purchase with completed payment.", false);

    }

    /**
     * Fetches available subscriptions for the given SKUs
     */
    void queryAvailableSubscriptions(final List<String> skuList, final WebServiceCallback<List<SkuDetails>> callback) {
        if (isBillingReady()) {
            SkuDetailsParams.Builder builder = SkuDetailsParams
                    .newBuilder()
                    .setSkusList(skuList)
                    .setType(BillingClient.SkuType.SUBS);
            // Results come back asynchronously; the callback gets onSuccess only for an OK code.
            billingClient.querySkuDetailsAsync(builder.build(), new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // A null list is passed on as an empty list
                        callback.onSuccess(ApiResponseStatus.OK, skuDetailsList == null ? new ArrayList<SkuDetails>() : skuDetailsList);
                    } else {
                        callback.onFailure(new Exception(
                                "[queryAvailableSubscriptions] failed with code: (" + billingResult.getResponseCode() + ")"));
                    }
                }
            });
        } else {
            // When the client is not ready, the callback fails synchronously, before this method
            // returns.
            callback.onFailure(new Exception("Billing client unavailable"));
        }
    }

    /**
     * Returns a Map of active subscriptions. NOTE: The return Map may be empty if there are no active
     * subscriptions, if the in-app billing client is not ready, or if there is an error returning
     * subscriptions from Google.
     */
    Map<String, PurchasedItem> queryPurchasedItems() {
        // Starts empty so every early or error path returns an empty map, never null.
        Map<String, PurchasedItem> purchasedItems = new HashMap<>();

        if (!isBillingReady()) {
            C1Logger.verbose("In app billing client not ready");
            return purchasedItems;
        }

        // This query's response code decides whether the purchases are read; the list itself comes
        // from querySubscriptions, which never returns null with false.
        Purchase.PurchasesResult querySubsResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);

        int responseCode = querySubsResult.getBillingResult().getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            C1Logger.verbose("Error requesting purchased items (Response Code " + responseCode + ")");
        } else {
            List<Purchase> immutablePurchaseList = querySubscriptions(false);
            purchasedItems = mapPurchasesToPurchasedItems(immutablePurchaseList);
        }

        return purchasedItems;
    }

    /**
     * Returns subscription purchases from the Google Play Store. If returnNullInsteadOfEmptyList is set,
     * null is returned instead of an empty list.
     */
    List<Purchase> querySubscriptions(boolean returnNullInsteadOfEmptyList) {
        if (!isBillingReady()) {
            if (returnNullInsteadOfEmptyList) {
                return null;
            } else {
                return new LinkedList<>();
            }
        }

        // queryPurchases here is a synchronous call on the billing client, so callers get the
        // current list on return.
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);

        List<Purchase> subs = purchasesResult.getPurchasesList();
        // When the flag is true, a null list from the library is returned unchanged, so callers
        // asking for null must handle it from both the not-ready path and this path.
        if (!returnNullInsteadOfEmptyList && subs == null) {
            subs = new LinkedList<>();
        }
        return subs;
    }

    /**
     * Listener for the connection state of the billing client.
     */
    private BillingClientStateListener billingClientListener = new BillingClientStateListener() {

        // Ending and clearing the client means isBillingReady becomes false and a later
        // initBillingClient starts a fresh connection.
        @Override
        public void onBillingServiceDisconnected() {
            C1Logger.verbose("InAppBilling disconnected");
            if (billingClient != null) {
                billingClient.endConnection();
                billingClient = null;
            }

            if (initListener != null) {
                // Listeners of the InitInAppPurchasesListener3 type get a dedicated disconnect
                // callback; any other init listener sees the disconnect as an onFailure.
                if (initListener instanceof InitInAppPurchasesListener3) {
                    ((InitInAppPurchasesListener3)initListener).onPurchaseServiceDisconnected();
                } else {
                    initListener.onFailure(new Exception("Purchase service disconnected."));
                }
            }
        }

        // On success the init listener is called before the billing events listener; on failure
        // only the init listener is told, and the billing events listener gets nothing.
        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            int responseCode = billingResult.getResponseCode();
            C1Logger.info("Connected BillingClient (Response Code " + responseCode + ")");
            if (responseCode  == BillingClient.BillingResponseCode.OK) {
                if (initListener != null) {
                    initListener.onPurchaseServiceConnected();
                }
                billingEventsListener.onBillingConnected();
            } else if (initListener != null) {
                initListener.onFailure(new Exception("Billing setup failed with code: " + responseCode));
            }
        }
    };

    interface BillingEventsListener {

        /**
         * Called when the library has been setup and the in app purchase service is connected
         */
        void onBillingConnected();

        /**
         * reportToAnalytics is true only for failures from onPurchasesUpdated in this class.
         */
        void onPurchaseFailure(int responseCode, String detailedMessage, boolean reportToAnalytics);

        void onPurchaseSuccess(Purchase purchase);

    }
}
