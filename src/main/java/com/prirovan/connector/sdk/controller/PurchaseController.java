/*
 * Coordinates in-app purchases for the connector. It builds one PurchasePreferences store, hands
 * it to a BillingClientHelper and a PurchaseRegistrationHelper, and forwards each public call to
 * the helper that does the work. Billing events come back through billingEventsListener: a
 * connection runs initPurchases, a successful purchase is acknowledged if needed and then
 * registered, and failures go to the optional result delegate. The isAfterPurchase and
 * appWasPaused flags link makePurchase, onPause and onResume so that the resume right after a
 * purchase does not refresh purchases again. The deprecated members either do nothing or forward
 * to the current methods.
 */
package com.prirovan.connector.sdk.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.prirovan.connector.sdk.C1Connector;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorAssignPurchasesResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorPurchaseResponse;
import com.prirovan.connector.sdk.logging.C1Logger;
import com.prirovan.connector.sdk.model.PurchaseItem;
import com.prirovan.connector.sdk.model.PurchasedItem;
import com.prirovan.connector.sdk.remoting.WebServiceCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PurchaseController {

    /**
     * Preference keys used by PurchasePreferences: the user ID and tracking ID that each stored
     * set belongs to, and the keys under which the assigned and registered sets are kept as JSON.
     */
    public static final String PURCHASE_ASSIGNMENT_USER_ID = "purchase_user_id";
    public static final String PURCHASE_REGISTRATION_TRACKING_ID = "purchase_tracking_id";
    public static final String ASSIGNED_PURCHASES = "assigned_purchases";
    public static final String REGISTERED_PURCHASES = "registered_purchases";

    public static final String TAG = "PurchaseController";

    public static final String PURCHASE_PREFERENCES = "com.prirovan.connector.sdk.purchases";

    /** Error codes */
    public static final int ERROR_CODE_BILLING_SERVICE_UNAVAILABLE = 10001;
    public static final int ERROR_CODE_QUERY_PRODUCT_FAILED = 10002;
    public static final int ERROR_CODE_NO_PRODUCTS = 10003;
    public static final int ERROR_CODE_BILLING_START_FAILED = 10004;
    public static final int ERROR_CODE_PURCHASE_PENDING = 10005;
    public static final int ERROR_CODE_REGISTER_FAILED = 10006;
    /**
     * Reported by handleRecentPurchase when acknowledgement returns a non-OK code or no purchase.
     */
    public static final int ERROR_CODE_ACKNOWLEDGE_FAILED = 10007;

    @Deprecated
    public static final int ERROR_CODE_PURCHASE_FAILED = 5001;

    @Deprecated
    public static final int ERROR_CODE_PARSE_PURCHASE = 5002;

    @Deprecated
    public static final int DEFAULT_PURCHASE_REQUEST_CODE = 1001;

    private Context context;

    private C1Connector connector;
    /**
     * Set by makePurchase and cleared on every onResume, so only the first resume after a purchase
     * launch skips the refresh.
     */
    private boolean isAfterPurchase;
    /**
     * Once onPause sets it, it stays true, so every later onResume may refresh purchases. Before
     * the first pause, onResume only clears isAfterPurchase.
     */
    private boolean appWasPaused;
    private InitInAppPurchasesListener initListener;
    private PurchaseHandlerDelegate purchaseHandlerDelegate;
    private BillingClientHelper billingHelper;
    private PurchasePreferences purchasePreferences;
    private PurchaseRegistrationHelper purchaseRegistrationHelper;

    /**
     * A field initializer, so the listener already exists when the constructor passes it to
     * BillingClientHelper.
     */
    private BillingClientHelper.BillingEventsListener billingEventsListener = new BillingClientHelper.BillingEventsListener() {
        @Override
        public void onBillingConnected() {
            initPurchases();
        }

        @Override
        public void onPurchaseSuccess(Purchase purchase) {
            handleRecentPurchase(purchase);
        }

        @Override
        public void onPurchaseFailure(int errorCode, String message, boolean isPending) {
            // The delegate is null when no PurchaseResultHandler was given, and failures are then
            // not reported.
            if (purchaseHandlerDelegate != null) {
                purchaseHandlerDelegate.onPurchaseFailure(errorCode, message, isPending);
            }
        }
    };

    public PurchaseController(C1Connector connector, Context context, InitInAppPurchasesListener initListener, PurchaseResultHandler purchaseResultHandler) {
        this.context = context;
        this.connector = connector;
        this.initListener = initListener;
        // A null result handler leaves the delegate null, and each use of it below checks for
        // that.
        this.purchaseHandlerDelegate = (purchaseResultHandler != null) ? new PurchaseHandlerDelegate(purchaseResultHandler) : null;
        // Order matters: the preferences store must exist before both helpers that take it, and
        // the registration helper needs the billing helper.
        purchasePreferences = new PurchasePreferences(context);
        billingHelper = new BillingClientHelper(context, purchasePreferences, initListener, billingEventsListener);
        purchaseRegistrationHelper = new PurchaseRegistrationHelper(connector, billingHelper, purchasePreferences, initListener, purchaseHandlerDelegate);
    }

    public void assignPurchaseToUser(String userId, CharSequence productId, WebServiceCallback<C1ConnectorPurchaseResponse> callback) {
        purchaseRegistrationHelper.assignPurchaseToUser(userId, productId, callback);
    }

    @Deprecated
    public void assignPurchasesToUser(String userId) {
        assignPurchasesToUser(userId, null);
    }

    public void clearUser() {
        purchasePreferences.clearStoredUserId();
    }

    public void init() {
        // Only starts the billing connection. Purchases are initialised later, when
        // onBillingConnected fires.
        billingHelper.initBillingClient();
    }

    public void initPurchases() {
        // Passes false to querySubscriptions, while the public querySubscriptions passes true.
        purchaseRegistrationHelper.initPurchases(billingHelper.querySubscriptions(false));
    }

    @Deprecated
    public void setPurchaseRequestCode(int requestCode) {
        // Do nothing
    }

    @Deprecated
    public int getPurchaseRequestCode() {
        // No request code is kept, because the setter ignores its argument, so this always returns
        // -1.
        return -1;
    }

    @Deprecated
    public void makePurchase(final Activity activity, final String productId, final String offerToken) {
        // The offer token is dropped, and the purchase starts with the product ID only.
        makePurchase(activity, productId);
    }

    /**
     * @return Always false.
     */
    @Deprecated
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void onDestroy() {
        billingHelper.disconnect();
    }

    public void onPause() {
        appWasPaused = true;
    }

    public void onResume() {
        // Example: pause and resume with no purchase and billing ready runs initPurchases.
        // makePurchase, then pause and resume, skips it once because isAfterPurchase is still
        // true.
        if (appWasPaused) {
            if (!isAfterPurchase && billingHelper.isBillingReady())
                initPurchases();
        }

        isAfterPurchase = false;
    }

    /**
     * Queries for available subscriptions.
     *
     * @param skuList   Products
     * @param callback  Callback will receive the product list.
     */
    public void queryAvailableSubscriptions(List<String> skuList, WebServiceCallback<List<SkuDetails>> callback) {
        billingHelper.queryAvailableSubscriptions(skuList, callback);
    }

    @Deprecated
    public List<PurchaseItem> queryAvailablePurchaseItems(ArrayList<String> skuList) {
        // Always returns null, never a list.
        return null;
    }

    @Deprecated
    public Map<String, PurchasedItem> queryPurchasedItems() {
        return billingHelper.queryPurchasedItems();
    }

    public List<Purchase> querySubscriptions() {
        // Passes true, unlike initPurchases and assignPurchasesToUser, which pass false.
        return billingHelper.querySubscriptions(true);
    }

    /**
     * Registers a purchase.
     *
     * @param userID          User ID
     * @param productID       Product ID
     * @param orderID         Order ID
     * @param originalOrderID Original order ID
     * @param base64Receipt   base64encoded receipt
     * @param callback        Callback for the registration response
     */
    public boolean registerPurchase(String userID, String productID, String orderID, String originalOrderID,
                                 String base64Receipt, WebServiceCallback<C1ConnectorPurchaseResponse> callback) {
        // Fills the extra-data argument with null and returns the registration helper's result
        // unchanged.
        return purchaseRegistrationHelper.registerPurchase(userID, productID, orderID, originalOrderID, base64Receipt,
                null, callback);
    }

    /**
     * Registers a purchase.
     *
     * @param userID          User ID
     * @param productID       Product ID
     * @param orderID         Order ID
     * @param originalOrderID Original order ID
     * @param base64Receipt   base64encoded receipt
     * @param extraData       Extra data
     * @param callback        Callback for the registration response
     */
    public boolean registerPurchase(String userID, String productID, String orderID, String originalOrderID,
                                 String base64Receipt, String extraData, WebServiceCallback<C1ConnectorPurchaseResponse> callback) {
        return purchaseRegistrationHelper.registerPurchase(userID, productID, orderID, originalOrderID, base64Receipt,
                extraData, callback);
    }

    /**
     * Registers a purchase.
     *
     * @param userID          User ID
     * @param productID       Product ID
     * @param orderID         Order ID
     * @param originalOrderID Original order ID
     * @param base64Receipt   base64encoded receipt
     */
    public boolean registerPurchase(String userID, String productID, String orderID, String originalOrderID,
                                 String base64Receipt) {
        // Uses the registration helper's overload without a callback, with null extra data.
        return purchaseRegistrationHelper.registerPurchase(userID, productID, orderID, originalOrderID, base64Receipt,
                null);
    }

    /**
     * Registers a purchase.
     *
     * @param userID          User ID
     * @param productID       Product ID
     * @param orderID         Order ID
     * @param originalOrderID Original order ID
     * @param base64Receipt   base64encoded receipt
     * @param extraData       Extra data
     */
    public boolean registerPurchase(String userID, String productID, String orderID, String originalOrderID,
                                 String base64Receipt, String extraData) {
        return purchaseRegistrationHelper.registerPurchase(userID, productID, orderID, originalOrderID, base64Receipt,
                extraData);
    }

    public void assignPurchasesToUser(final String userId, final WebServiceCallback<C1ConnectorAssignPurchasesResponse> callback) {
        // Assigns to userId the subscriptions the billing helper currently reports.
        purchaseRegistrationHelper.assignPurchasesToUser(userId, billingHelper.querySubscriptions(false), callback);
    }

    public void makePurchase(final Activity activity, final String productId) {
        billingHelper.makePurchase(activity, productId);

        // Set only after billingHelper.makePurchase returns, so it marks the next onResume as the
        // return from the purchase flow.
        isAfterPurchase = true;
    }

    private void handleRecentPurchase(final Purchase purchase) {
        // Only the first SKU of the purchase is logged and used as its product ID.
        C1Logger.verbose("[handleRecentPurchase] You have bought the product: " + purchase.getSkus().get(0));
        String purchaseProductId = purchase.getSkus().get(0);

        // An unacknowledged purchase is registered only after acknowledgement succeeds. An already
        // acknowledged one is registered at once.
        if (!purchase.isAcknowledged()) {
            billingHelper.acknowledgePurchase(purchase, new BillingClientHelper.AcknowledgePurchaseListener() {
                @Override
                public void onAcknowledge(@NonNull BillingResult billingResult, Purchase purchase) {
                    // Registration needs both an OK response and a non-null purchase. Otherwise
                    // the failure is reported with the response code and debug message, and is not
                    // marked pending.
                    if (purchase != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        purchaseRegistrationHelper.registerRecentPurchase(purchase);
                    } else if (purchaseHandlerDelegate != null) {
                        int responseCode = billingResult.getResponseCode();
                        String debugMessage = billingResult.getDebugMessage();
                        purchaseHandlerDelegate.onPurchaseFailure(ERROR_CODE_ACKNOWLEDGE_FAILED,
                                "[acknowledgePurchase] failed with BillingResponseCode: (" + responseCode
                                        + ") and message: " + debugMessage, false);
                    }
                }
            });
        } else {
            C1Logger.verbose("[handleRecentPurchase] purchase: " + purchaseProductId + " is already acknowledged");
            purchaseRegistrationHelper.registerRecentPurchase(purchase);
        }
    }
}
