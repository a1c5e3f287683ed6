/*
 * Keeps the local record of which purchases have been registered with the connector and assigned
 * to a user in step with the store's active purchases, and sends the web calls that close any gap.
 * initPurchases compares the purchases it is given with the identity sets stored in
 * PurchasePreferences. It then acknowledges, registers or assigns each purchase, and every
 * asynchronous callback reports its result to an InitPurchasesHelper that notifies the init
 * listener once the run is done. assignPurchasesToUser and registerRecentPurchase send the same
 * kinds of calls outside that run, and all paths write their results back to the same stored sets.
 */
package com.prirovan.connector.sdk.controller;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.prirovan.connector.sdk.C1Connector;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorAssignPurchasesResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorPurchaseDetailResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorPurchaseResponse;
import com.prirovan.connector.sdk.exception.PreferencesException;
import com.prirovan.connector.sdk.logging.C1Logger;
import com.prirovan.connector.sdk.model.PurchaseIdentity;
import com.prirovan.connector.sdk.remoting.ApiResponseStatus;
import com.prirovan.connector.sdk.remoting.WebServiceCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class PurchaseRegistrationHelper {

    /**
     * Sends every registration and assignment call, and supplies the tracking id, user id and JSON
     * web token read during a run.
     */
    private C1Connector connector;
    private BillingClientHelper billingHelper;
    /**
     * Stores the registered and assigned PurchaseIdentity sets under the keys
     * "registered_purchases" and "assigned_purchases", along with the stored user id.
     */
    private PurchasePreferences preferences;

    /**
     * May be null; registerRecentPurchase and onPurchaseFailure check for this before calling it.
     */
    private PurchaseHandlerDelegate purchaseHandler;
    /**
     * Receives the init result only when it is an InitInAppPurchasesListener2; any other listener
     * type is never called.
     */
    private InitInAppPurchasesListener initListener;

    /**
     * Replaced on each assignPurchasesToUser call that sends requests, and set to null when that
     * call has no callback, so the callbacks below check for null before using it.
     */
    private AssignedPurchasesCallbackHelper assignPurchasesHelper;
    /**
     * Replaced by each initPurchases run, so callbacks still pending from an earlier run report
     * into whichever helper is current.
     */
    private InitPurchasesHelper initPurchasesHelper;

    /**
     * Set to activeSubscriptions.size() by assignPurchasesToUser and decremented by its assign
     * callbacks; reaching zero only logs a message.
     */
    private int initProcesses = 0;
    /**
     * Set when an initPurchases run starts and cleared only in the onInitialized callback, both
     * while holding this instance's lock.
     */
    private boolean isInitializing;

    PurchaseRegistrationHelper(C1Connector connector, BillingClientHelper billingHelper, PurchasePreferences preferences,
                               InitInAppPurchasesListener initListener, PurchaseHandlerDelegate purchaseHandler) {
        this.connector = connector;
        this.billingHelper = billingHelper;
        this.preferences = preferences;
        this.initListener = initListener;
        this.purchaseHandler = purchaseHandler;
    }

    /**
     * Returns true once the request is handed to the connector. If the connector throws
     * PreferencesException, the error is logged, the callback gets onFailure before this method
     * returns, and the result is false.
     */
    boolean registerPurchase(String trackingId, String purchaseJson, String purchaseSignature, String productId, String userId, String fcmToken,
                              WebServiceCallback<C1ConnectorPurchaseResponse> callback) {

        try {
            connector.registerPurchase(trackingId, purchaseJson, purchaseSignature, productId, fcmToken, callback);
            return true;
        } catch (PreferencesException e) {
            C1Logger.error("Error registering purchase.", e);
            callback.onFailure(e);
            return false;
        }
    }

    /**
     * Used by the init and recent-purchase paths; passes a null fcmToken on to the public
     * overload.
     */
    private boolean registerPurchase(String trackingId, String purchaseJson, String purchaseSignature, String productId, String userId,
                                     WebServiceCallback<C1ConnectorPurchaseResponse> callback) {
        return registerPurchase(trackingId, purchaseJson, purchaseSignature, productId, userId, null, callback);
    }

    /**
     * Sends a registration without reporting back: a success callback only logs the status name,
     * and cancel and failure do nothing. The return value shows only whether the request was sent.
     */
    boolean registerPurchase(String trackingId, String purchaseJson, String purchaseSignature, String productId, String userId, String fcmToken) {

        try {
            connector.registerPurchase(trackingId, purchaseJson, purchaseSignature, productId, fcmToken, new WebServiceCallback<C1ConnectorPurchaseResponse>() {
                @Override
                public void onSuccess(ApiResponseStatus status, C1ConnectorPurchaseResponse response) {
                    C1Logger.verbose(status.name());
                }

                @Override
                public void onCancel() {

                }

                @Override
                public void onFailure(Exception ex) {

                }
            });
            return true;
        } catch (PreferencesException e) {
            C1Logger.error("Error registering purchase.", e);
            return false;
        }
    }


    /**
     * A PreferencesException from the connector reaches the caller through callback.onFailure, on
     * the calling thread, rather than as a thrown exception.
     */
    void assignPurchaseToUser(String userId, CharSequence purchaseToken, WebServiceCallback<C1ConnectorPurchaseResponse> callback) {
        try {
            connector.assignPurchasesToUser(userId, purchaseToken, callback);
        } catch (PreferencesException e) {
            C1Logger.error("Error registering purchase.", e);
            callback.onFailure(e);
        }
    }

    /**
     * Assigns the given subscriptions that preferences do not yet list for userId. For example,
     * with active purchases for SKUs "a" and "b" where "a" is already assigned, one request goes
     * out for "b", and its success adds "b" to the stored set and to the aggregating helper.
     */
    void assignPurchasesToUser(String userId, List<Purchase> activeSubscriptions, WebServiceCallback<C1ConnectorAssignPurchasesResponse> callback) {

        Set<PurchaseIdentity> assignedPurchases = preferences.getAssignedPurchaseIds(userId);
        C1Logger.verbose("#ASSIGN assignPurchasesToUser Purchases: " + assignedPurchases.toString());

        // Keyed by each purchase's first SKU, so if two purchases share a first SKU, the later one
        // in the list replaces the earlier.
        final Map<String, Purchase> mapPurchasesToSku = mapPurchasesToSku(activeSubscriptions);

        final List<Purchase> purchasesToAssign = preferences.getUnassignedPurchases(mapPurchasesToSku, userId);

        // With nothing to assign and no callback, execution falls through; the helper stays null
        // and the loop sends no requests.
        if (purchasesToAssign.isEmpty() && callback != null) {
            callback.onSuccess(ApiResponseStatus.OK, new C1ConnectorAssignPurchasesResponse(new String[0]));
            return;
        }

        // Sized to the number of requests about to be sent, so it can combine that many results
        // into one callback.
        assignPurchasesHelper = (callback != null ? new AssignedPurchasesCallbackHelper(purchasesToAssign.size(), callback) : null);

        initProcesses = activeSubscriptions.size();

        for (final Purchase purchase: purchasesToAssign) {

            WebServiceCallback assignCallback = new WebServiceCallback<C1ConnectorPurchaseResponse>() {

                @Override
                public void onSuccess(ApiResponseStatus status, C1ConnectorPurchaseResponse response) {

                    if (status == ApiResponseStatus.OK) {
                        // Locks this instance so that adding to the shared assignedPurchases set
                        // and saving it do not interleave with other callbacks that take the same
                        // lock.
                        synchronized (PurchaseRegistrationHelper.this) {
                            assignedPurchases.add(new PurchaseIdentity(purchase));
                            // Writes the whole set under "assigned_purchases", replacing what was
                            // stored before.
                            preferences.savePurchaseIdentitySet("assigned_purchases", assignedPurchases);
                            if (assignPurchasesHelper != null) {
                                assignPurchasesHelper.addOnSuccess(response);
                            }
                        }
                    }

                    initProcesses -= 1;
                    if (initProcesses == 0) {
                        C1Logger.verbose("#ASSIGN All done.");
                    }
                }

                @Override
                public void onCancel() {
                    // A cancel is counted only in the aggregating helper.
                    if (assignPurchasesHelper != null) {
                        assignPurchasesHelper.addOnCancel();
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    initProcesses -= 1;
                    C1Logger.error("#ASSIGN Error");
                    if (assignPurchasesHelper != null) {
                        assignPurchasesHelper.addOnFailure(e);
                    }
                }
            };

            // Each purchase is assigned by its purchase token, with a null user id.
            assignPurchaseToUser(null, purchase.getPurchaseToken(), assignCallback);
        }
    }

    /**
     * Runs one reconciliation pass over the store's current purchases. A purchase is handled only
     * if it is unacknowledged, unregistered under the tracking id or unassigned under the user id.
     * Completion is signalled through the helper built in createInitPurchaseHelper.
     */
    void initPurchases(List<Purchase> purchases) {

        // The check and the set happen under one lock, so a second call made while a run is in
        // progress returns at once and is dropped.
        synchronized (PurchaseRegistrationHelper.this) {
            if (isInitializing) {
                return;
            }
            isInitializing = true;
        }

        String trackingId = connector.getTrackingId();
        String userId = connector.getUserId();

        // Registered identities are looked up by tracking id and assigned identities by user id,
        // so switching users can make purchases unassigned again.
        Set<PurchaseIdentity> registeredPurchases = preferences.getRegisteredPurchaseIds(trackingId);
        Set<PurchaseIdentity> assignedPurchases = preferences.getAssignedPurchaseIds(userId);

        // Read once and captured by the callbacks below; a non-empty value lets purchases that are
        // already registered be assigned.
        String tempUnregisteredUserId = preferences.getStoredUserId();

        List<Purchase> purchasesToRegister = getUnknownPurchases(purchases, registeredPurchases);
        List<Purchase> purchasesToAssign = getUnknownPurchases(purchases, assignedPurchases);

        List<Purchase> pendingPurchases = new ArrayList<>();
        // An unacknowledged purchase is added to both work lists even if it is already recorded,
        // because acknowledgement happens on the registration path. The contains checks keep it
        // from being listed twice.
        for (Purchase purchase: purchases) {
            if (!purchase.isAcknowledged()) {
                pendingPurchases.add(purchase);

                if (!purchasesToRegister.contains(purchase)) {
                    purchasesToRegister.add(purchase);
                }

                if (!purchasesToAssign.contains(purchase)) {
                    purchasesToAssign.add(purchase);
                }
            }
        }

        C1Logger.verbose("#INIT " + purchases.size() + " active purchases: " + purchases.toString());
        C1Logger.verbose("#INIT " + pendingPurchases.size() + " unacknowledged purchases: " + pendingPurchases.toString());
        C1Logger.verbose("#INIT " + registeredPurchases.size() + " registered purchases: " + registeredPurchases.toString());
        C1Logger.verbose("#INIT " + assignedPurchases.size() + " assigned purchases: " + assignedPurchases.toString());

        // Must be built before the early return below, because the empty case completes through
        // this helper. The four counts give the helper the expected totals before any callback
        // reports in.
        createInitPurchaseHelper(purchases, pendingPurchases, purchasesToRegister, purchasesToAssign);

        // With nothing pending, completion is reported at once and no web calls are made.
        if (pendingPurchases.isEmpty() && purchasesToRegister.isEmpty() && purchasesToAssign.isEmpty()) {
            initPurchasesHelper.invokeCallback();
            return;
        }

        // The branches are checked in order. For example, an acknowledged purchase that is already
        // registered but not assigned is assigned when a stored user id exists; if there is none,
        // it is counted as a failed assignment without any request being sent.
        for (Purchase purchase: purchases) {

            // Pending or unregistered purchases take the acknowledge-and-register path, which also
            // decides assignment, so they never reach the assign-only branches.
            if (pendingPurchases.contains(purchase) || purchasesToRegister.contains(purchase)) {
                acknowledgeAndRegisterPurchase(purchase, registeredPurchases, assignedPurchases, tempUnregisteredUserId);
            } else if (!TextUtils.isEmpty(tempUnregisteredUserId) && purchasesToAssign.contains(purchase)) {
                assignPurchase(purchase, assignedPurchases);
            } else if (purchasesToAssign.contains(purchase)){
                initPurchasesHelper.addFailedAssignedPurchase(purchase);
            }
        }
    }

    // Registers a single recent purchase and reports the result to the purchase handler
    void registerRecentPurchase(Purchase purchase) {

        // Read before the request is sent and captured by the callback, so a user id stored later
        // does not affect this purchase.
        String tempUnregisteredUserId = preferences.getStoredUserId();

        // Uses the first SKU as the product id, so getSkus() must not be empty or this throws.
        String productId = purchase.getSkus().get(0);
        String purchaseToken = purchase.getPurchaseToken();
        String purchaseJson = purchase.getOriginalJson();
        String purchaseSignature = purchase.getSignature();
        String orderId = purchase.getOrderId();

        C1Logger.verbose("[registerRecentPurchase] registering: " + productId);
        // A null tracking id is sent; errors are reported only through the purchase handler.
        registerPurchase(null, purchaseJson, purchaseSignature, productId, tempUnregisteredUserId, new WebServiceCallback<C1ConnectorPurchaseResponse>() {
            @Override
            public void onSuccess(ApiResponseStatus status, C1ConnectorPurchaseResponse response) {
                C1Logger.verbose("[registerRecentPurchase] registered: " + productId);

                // Reloaded from preferences when the response arrives, so identities saved by
                // other paths in the meantime are kept.
                Set<PurchaseIdentity> registeredPurchases = preferences.loadPurchaseIdentitySet("registered_purchases");

                PurchaseIdentity identity = new PurchaseIdentity(productId, purchaseToken, orderId);
                registeredPurchases.add(identity);
                preferences.savePurchaseIdentitySet("registered_purchases", registeredPurchases);

                // A purchase counts as assigned as soon as it is registered if there is either a
                // stored user id or a JSON web token at that moment.
                if (!TextUtils.isEmpty(tempUnregisteredUserId) || !TextUtils.isEmpty(connector.getJSONWebToken())) {
                    Set<PurchaseIdentity> assignedPurchases = preferences.loadPurchaseIdentitySet("assigned_purchases");
                    assignedPurchases.add(identity);
                    preferences.savePurchaseIdentitySet("assigned_purchases", assignedPurchases);
                }

                if (purchaseHandler != null) {
                    purchaseHandler.onPurchaseSuccess(new C1ConnectorPurchaseDetailResponse(response.getPurchase_id(), purchase));
                }
            }

            @Override
            public void onCancel() {
                // Cancel and failure both produce the same register-failed report.
                onPurchaseFailure();
            }

            @Override
            public void onFailure(Exception e) {
                onPurchaseFailure();
            }
        });
    }

    /**
     * Acknowledges the purchase with the billing client if needed, then registers it; assignment
     * is decided from the registration result. Every outcome reports to initPurchasesHelper as a
     * registration result and an assignment result, plus an acknowledgement result when
     * acknowledgement was attempted.
     */
    private void acknowledgeAndRegisterPurchase(final Purchase purchase, final Set<PurchaseIdentity> registeredPurchases, final Set<PurchaseIdentity> assignedPurchases, final String tempUnregisteredUserId) {

        final WebServiceCallback registerCallback = new WebServiceCallback<C1ConnectorPurchaseResponse>() {

            @Override
            public void onSuccess(ApiResponseStatus status, C1ConnectorPurchaseResponse response) {

                C1Logger.verbose("#INIT registered purchase: " + purchase.getSkus().get(0) + " as: " + response.getPurchase_id());

                // Only an OK status updates the stored sets; the helper calls below run for any
                // status that reaches onSuccess.
                if (status == ApiResponseStatus.OK) {
                    synchronized (PurchaseRegistrationHelper.this) {
                        registeredPurchases.add(new PurchaseIdentity(purchase));
                        preferences.savePurchaseIdentitySet("registered_purchases", registeredPurchases);

                        if (!TextUtils.isEmpty(tempUnregisteredUserId) || !TextUtils.isEmpty(connector.getJSONWebToken())) {
                            assignedPurchases.add(new PurchaseIdentity(purchase));
                            preferences.savePurchaseIdentitySet("assigned_purchases", assignedPurchases);
                        }
                    }
                }

                initPurchasesHelper.addRegisteredPurchase(purchase);

                if (TextUtils.isEmpty(tempUnregisteredUserId) && TextUtils.isEmpty(connector.getJSONWebToken())) {
                    initPurchasesHelper.addFailedAssignedPurchase(purchase);
                } else {
                    initPurchasesHelper.addAssignedPurchase(purchase);
                }
            }

            @Override
            public void onCancel() {
                // A cancelled registration counts as a failure for both registration and
                // assignment, since assignment depends on it.
                initPurchasesHelper.addFailedRegisteredPurchase(purchase);
                initPurchasesHelper.addFailedAssignedPurchase(purchase);
            }

            @Override
            public void onFailure(Exception e) {
                C1Logger.error("#INIT register Error");
                initPurchasesHelper.addFailedRegisteredPurchase(purchase);
                initPurchasesHelper.addFailedAssignedPurchase(purchase);
            }
        };


        // Acknowledgement must succeed before registration; if it fails, no registration request
        // is sent.
        if (!purchase.isAcknowledged()) {
            C1Logger.verbose("#INIT acknowledge: " + purchase.getOriginalJson());

            billingHelper.acknowledgePurchase(purchase, new BillingClientHelper.AcknowledgePurchaseListener() {
                @Override
                public void onAcknowledge(@NonNull BillingResult billingResult, @Nullable Purchase purchaseFromListener) {
                    // Either a null purchase or a non-OK response code fails all three stages for
                    // this purchase.
                    if (purchaseFromListener == null || billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        initPurchasesHelper.addFailedAcknowledgedPurchase(purchase);
                        initPurchasesHelper.addFailedRegisteredPurchase(purchase);
                        initPurchasesHelper.addFailedAssignedPurchase(purchase);
                    } else {

                        C1Logger.verbose("#INIT registering: " + purchaseFromListener.getOriginalJson());

                        initPurchasesHelper.addAcknowledgedPurchase(purchase);
                        // Registers with the JSON, signature and SKU of the purchase returned by
                        // the acknowledge listener, while the helper still tracks the original
                        // purchase object.
                        registerPurchase(null, purchaseFromListener.getOriginalJson(), purchaseFromListener.getSignature(), purchaseFromListener.getSkus().get(0), tempUnregisteredUserId, registerCallback);
                    }
                }
            });
        } else {
            C1Logger.verbose("#INIT registering: " + purchase.getOriginalJson());
            registerPurchase(null, purchase.getOriginalJson(), purchase.getSignature(), purchase.getSkus().get(0), tempUnregisteredUserId, registerCallback);
        }
    }

    /**
     * Assigns a purchase that is already registered and acknowledged. Only an OK status adds it to
     * the stored assigned set, but any onSuccess counts as assigned in the helper.
     */
    private void assignPurchase(final Purchase purchase, final Set<PurchaseIdentity> assignedPurchases) {

        WebServiceCallback assignCallback = new WebServiceCallback<C1ConnectorPurchaseResponse>() {

            @Override
            public void onSuccess(ApiResponseStatus status, C1ConnectorPurchaseResponse response) {

                C1Logger.verbose("#INIT assigned purchase: " + purchase.getSkus().get(0) + " as: " + response.getPurchase_id());

                if (status == ApiResponseStatus.OK) {
                    synchronized (PurchaseRegistrationHelper.this) {
                        assignedPurchases.add(new PurchaseIdentity(purchase));
                        preferences.savePurchaseIdentitySet("assigned_purchases", assignedPurchases);
                    }
                }

                initPurchasesHelper.addAssignedPurchase(purchase);
            }

            @Override
            public void onCancel() {
                // A cancel counts as a failed assignment; nothing is saved.
                initPurchasesHelper.addFailedAssignedPurchase(purchase);
            }

            @Override
            public void onFailure(Exception e) {
                C1Logger.error("#INIT assign Error");
                initPurchasesHelper.addFailedAssignedPurchase(purchase);
            }
        };

        C1Logger.verbose("#INIT assigning: " + purchase.getOriginalJson());
        assignPurchaseToUser(null, purchase.getPurchaseToken(), assignCallback);
    }


    private void createInitPurchaseHelper(List<Purchase> purchases, List<Purchase> pendingPurchases, List<Purchase> purchasesToRegister, List<Purchase> purchasesToAssign) {
        // Receives the four list sizes from initPurchases, so the helper's totals match the work
        // dispatched there.
        initPurchasesHelper = new InitPurchasesHelper(purchases.size(), pendingPurchases.size(), purchasesToRegister.size(), purchasesToAssign.size(), new InitPurchasesHelper.OnInitializedListener() {
            @Override
            public void onInitialized() {
                // Delivers the result and clears isInitializing under the same lock initPurchases
                // uses, so a new run can start only after the listener has been called.
                synchronized (PurchaseRegistrationHelper.this) {
                    C1Logger.verbose("#INIT finished purchase initialization");

                    if (initListener != null && initListener instanceof InitInAppPurchasesListener2) {
                        ((InitInAppPurchasesListener2) initListener).onPurchasesInitialized(initPurchasesHelper.toInitPurchasesResponse());
                    }

                    isInitializing = false;
                }
            }
        });
    }

    /**
     * Returns, in input order, the purchases whose PurchaseIdentity is not in the given set; it is
     * used for both the registered and the assigned sets. An empty input gives an empty list.
     */
    private List<Purchase> getUnknownPurchases(Collection<Purchase> purchases, Set<PurchaseIdentity> registeredPurchases) {
        List<Purchase> unknownPurchases = new ArrayList<>();
        for (Purchase purchase: purchases) {
            if (!registeredPurchases.contains(new PurchaseIdentity(purchase))) {
                unknownPurchases.add(purchase);
            }
        }
        return unknownPurchases;
    }

    /**
     * A purchase with an empty SKU list makes get(0) throw.
     */
    private Map<String, Purchase> mapPurchasesToSku(List<Purchase> purchases) {
        Map<String, Purchase> skuToPurchase = new HashMap<>();

        for (Purchase purchase: purchases) {
            skuToPurchase.put(purchase.getSkus().get(0), purchase);
        }

        return skuToPurchase;
    }

    /**
     * Reports the fixed code ERROR_PURCHASE_REGISTER_FAILED with the flag false, and does nothing
     * when no handler is set.
     */
    private void onPurchaseFailure() {
        if (purchaseHandler == null) {
            return;
        }

        purchaseHandler.onPurchaseFailure(PurchaseRegistrationHelper.ERROR_PURCHASE_REGISTER_FAILED, "Register purchase failed", false);
    }

    private static final int ERROR_PURCHASE_REGISTER_FAILED = 10006;
}
