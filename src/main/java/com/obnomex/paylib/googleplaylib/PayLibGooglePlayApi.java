package com.obnomex.paylib.googleplaylib;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.AboModel;
import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.paylib.PayLib;
import com.obnomex.paylib.SkuItem;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * PayLib on Google Play Billing (billing library 4). A purchase counts only when Google Play reports
 * it as purchased and its signature verifies with the app's public key from the Play Console;
 * without a valid key nothing counts as paid. Bought items are consumed (consumable) or
 * acknowledged once the app has recorded them (consumePurchases).
 *
 * Purchase results go to the listener as (status, item, success, payload), on the main thread.
 */
public class PayLibGooglePlayApi extends PayLib implements PurchasesUpdatedListener {

    public static final String TAG = "PayLibGooglePlayApi";

    public static final String STATUS_OK = "OK";
    public static final String STATUS_CANCELED = "CANCELED";
    public static final String STATUS_PENDING = "PENDING";
    public static final String STATUS_UNVERIFIED = "UNVERIFIED";
    public static final String STATUS_ALREADY_OWNED = "ALREADY_OWNED";
    public static final String STATUS_FAILED = "FAILED";

    /**
     * How long connectSync waits. After that it returns false, even if the connection succeeds
     * later.
     */
    private static final long CONNECT_TIMEOUT_MS = 15000;

    private final String mBase64PublicKey;
    private final BillingClient mClient;
    /**
     * Listener results are posted here, so callers get them on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Waiting for the connection: each entry is {onConnected, onFailed}.
     */
    private final List<Runnable[]> mWaitingForConnection = new ArrayList<Runnable[]>();
    /**
     * Guarded by mWaitingForConnection. True while one startConnection is outstanding, so
     * concurrent callers queue instead of starting another.
     */
    private boolean mConnecting = false;

    /**
     * Store sku to its details, filled by loadItemData; a purchase needs them.
     */
    private final Map<String, SkuDetails> mSkuDetails = new HashMap<String, SkuDetails>();

    /**
     * The purchase the current billing flow was started for, set just before launchBillingFlow.
     * Only one is held: a second purchase replaces the first.
     */
    private PendingPurchase mPendingPurchase;

    private static class PendingPurchase {
        final PayLibPurchaseListener listener;
        final SkuItem item;
        final Object payload;

        PendingPurchase(PayLibPurchaseListener listener, SkuItem item, Object payload) {
            this.listener = listener;
            this.item = item;
            this.payload = payload;
        }
    }

    public PayLibGooglePlayApi(Context ctx, String base64PublicKey) {
        super(ctx);
        mBase64PublicKey = base64PublicKey;
        // Pending purchases are allowed; they reach handlePurchase with state PENDING and are not
        // counted as paid.
        mClient = BillingClient.newBuilder(ctx).setListener(this).enablePendingPurchases().build();
    }

    // ------------------------------------------------------------------ connection

    private void whenConnected(Runnable onConnected, Runnable onFailed) {
        // Already connected: onConnected runs at once on the calling thread, so callbacks can run
        // on any thread.
        if (mClient.isReady()) {
            onConnected.run();
            return;
        }
        synchronized (mWaitingForConnection) {
            mWaitingForConnection.add(new Runnable[] {onConnected, onFailed});
            // A connection is already being set up; this entry runs when it finishes.
            if (mConnecting)
                return;
            mConnecting = true;
        }
        try {
            mClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult result) {
                    // Every waiting entry runs once, onConnected or onFailed depending on the
                    // outcome.
                    connectionDone(result.getResponseCode() == BillingClient.BillingResponseCode.OK);
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK)
                        Log.w(TAG, "billing unavailable: " + result.getResponseCode() + " " + result.getDebugMessage());
                }

                @Override
                public void onBillingServiceDisconnected() {
                    synchronized (mWaitingForConnection) {
                        // Entries still queued stay in the list; the next whenConnected starts a
                        // new attempt that runs them.
                        mConnecting = false;
                    }
                }
            });
        } catch (Throwable t) {
            Log.e(TAG, "startConnection failed", t);
            // startConnection threw, so the waiting entries fail at once instead of waiting.
            connectionDone(false);
        }
    }

    private void connectionDone(boolean connected) {
        List<Runnable[]> waiting;
        synchronized (mWaitingForConnection) {
            mConnecting = false;
            // Copied and cleared under the lock, so the runnables run outside it and new entries
            // start a new round.
            waiting = new ArrayList<Runnable[]>(mWaitingForConnection);
            mWaitingForConnection.clear();
        }
        for (Runnable[] r : waiting) {
            (connected ? r[0] : r[1]).run();
        }
    }

    /**
     * Waits on a worker thread for the connection.
     */
    private boolean connectSync() {
        // Blocks the calling thread for up to CONNECT_TIMEOUT_MS; it is called from the restore
        // worker thread.
        final CountDownLatch latch = new CountDownLatch(1);
        // An array, so the anonymous runnable can write the result.
        final boolean[] connected = new boolean[1];
        whenConnected(new Runnable() {
            @Override
            public void run() {
                connected[0] = true;
                latch.countDown();
            }
        }, new Runnable() {
            @Override
            public void run() {
                latch.countDown();
            }
        });
        try {
            // On timeout or interrupt, connected holds false unless the callback has already run.
            latch.await(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ignore) {
        }
        return connected[0];
    }

    // ------------------------------------------------------------------ items

    /**
     * Loads the store items of the app skus; subscriptions are those in the subscription config.
     * The listener gets an empty list when the store is not available.
     */
    @Override
    public void loadItemData(final PayLibItemDataListener listener, List<String> itemSkus, String itemType) {
        final List<String> inapp = new ArrayList<String>();
        final List<String> subs = new ArrayList<String>();
        if (itemSkus != null) {
            for (String appSku : itemSkus) {
                String storeSku = SkuItem.toStoreSku(appSku);
                // Subscriptions are queried under their versioned store sku, products under the
                // mapped sku.
                if (isGoogleSubscription(storeSku))
                    subs.add(getGoogleSubscriptionVersionedSku(storeSku));
                else
                    inapp.add(storeSku);
            }
        }
        // Filled from billing callbacks; synchronized for the adds and for the copy taken in
        // deliver.
        final List<SkuItem> items = Collections.synchronizedList(new ArrayList<SkuItem>());
        final Runnable deliver = new Runnable() {
            @Override
            public void run() {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The listener gets a copy of the list.
                        listener.payLibItemDataLoaded(new ArrayList<SkuItem>(items));
                    }
                });
            }
        };
        // Nothing to query, so an empty list is delivered without connecting.
        if (inapp.isEmpty() && subs.isEmpty()) {
            deliver.run();
            return;
        }
        whenConnected(new Runnable() {
            @Override
            public void run() {
                // Products first, then subscriptions. deliver runs once after both, or at once as
                // the failure path when no connection comes up.
                querySkus(BillingClient.SkuType.INAPP, inapp, items, new Runnable() {
                    @Override
                    public void run() {
                        querySkus(BillingClient.SkuType.SUBS, subs, items, deliver);
                    }
                });
            }
        }, deliver);
    }

    /**
     * Runs then after the query, successful or not; an empty list skips the query.
     */
    private void querySkus(final String type, List<String> skus, final List<SkuItem> items, final Runnable then) {
        if (skus.isEmpty()) {
            then.run();
            return;
        }
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skus).setType(type).build();
        mClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> details) {
                // A failed query adds nothing but the chain continues, so the listener still gets
                // the items of the other type.
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && details != null) {
                    for (SkuDetails d : details) {
                        synchronized (mSkuDetails) {
                            // Keyed by the sku Google returns; purchaseItem looks it up by
                            // originalStoreProductId.
                            mSkuDetails.put(d.getSku(), d);
                        }
                        items.add(toSkuItem(d));
                    }
                } else {
                    Log.w(TAG, "sku details " + type + ": " + result.getResponseCode() + " " + result.getDebugMessage());
                }
                then.run();
            }
        });
    }

    private SkuItem toSkuItem(SkuDetails d) {
        boolean isSubs = BillingClient.SkuType.SUBS.equals(d.getType());
        // For subscriptions the app sku comes from the base sku, while originalStoreProductId
        // keeps the queried sku so purchaseItem finds its details.
        String storeSku = isSubs ? getGoogleSubscriptionBaseSku(d.getSku()) : d.getSku();
        String price = d.getPrice();
        // Every dot is replaced, e.g. "2.99 €" becomes "2,99 €", and a thousands separator
        // "1,299.00" becomes "1,299,00".
        if (mReplaceDotToCommaInPrice && price != null)
            price = price.replace('.', ',');
        return new SkuItem(SkuItem.toAppSku(storeSku), d.getSku(),
                isSubs ? SkuItem.SkuItemType.SUBSCRIPTION : SkuItem.SkuItemType.PRODUCT,
                price, d.getPriceAmountMicros() / 1000000.0, d.getPriceCurrencyCode());
    }

    // ------------------------------------------------------------------ purchase

    @Override
    public String purchaseItem(PayLibPurchaseListener listener, SkuItem item, Object payload) {
        // Only an Activity context can start the flow; otherwise the purchase fails at once.
        if (mCtx instanceof Activity)
            return purchaseItem((Activity) mCtx, listener, item, payload);
        report(new PendingPurchase(listener, item, payload), STATUS_FAILED, false);
        return null;
    }

    /**
     * Starts the Google Play purchase flow for an item loaded before with loadItemData.
     *
     * @return the store sku, or null when no purchase could be started
     */
    @Override
    public String purchaseItem(final Activity activity, PayLibPurchaseListener listener, SkuItem item, Object payload) {
        final PendingPurchase purchase = new PendingPurchase(listener, item, payload);
        final SkuDetails details;
        synchronized (mSkuDetails) {
            // Only items loaded by loadItemData have details; any other item fails.
            details = item == null ? null : mSkuDetails.get(item.getOriginalStoreProductId());
        }
        if (activity == null || details == null) {
            report(purchase, STATUS_FAILED, false);
            return null;
        }
        whenConnected(new Runnable() {
            @Override
            public void run() {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Set right before launching, so onPurchasesUpdated can match the result
                        // to this purchase.
                        mPendingPurchase = purchase;
                        BillingResult r = mClient.launchBillingFlow(activity,
                                BillingFlowParams.newBuilder().setSkuDetails(details).build());
                        // The flow did not open, so the pending purchase is cleared and reported
                        // failed.
                        if (r.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            mPendingPurchase = null;
                            report(purchase, STATUS_FAILED, false);
                        }
                    }
                });
            }
        }, new Runnable() {
            @Override
            public void run() {
                report(purchase, STATUS_FAILED, false);
            }
        });
        // Returned before the flow opens; the outcome arrives only through the listener.
        return item.getOriginalStoreProductId();
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // Cleared first, so a later update is not matched to this purchase.
        PendingPurchase pending = mPendingPurchase;
        mPendingPurchase = null;
        int code = result.getResponseCode();
        if (code == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                // Purchases for other skus are still verified, but there is no listener to report
                // them to.
                boolean forPending = pending != null && purchase.getSkus().contains(pending.item.getOriginalStoreProductId());
                handlePurchase(purchase, forPending ? pending : null);
            }
        } else if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Without a pending purchase, report does nothing.
            report(pending, STATUS_CANCELED, false);
        } else if (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            report(pending, STATUS_ALREADY_OWNED, false);
        } else {
            Log.w(TAG, "purchase failed: " + code + " " + result.getDebugMessage());
            report(pending, STATUS_FAILED, false);
        }
    }

    /**
     * A purchase is passed on as paid only when it is in the purchased state and its signature
     * verifies. A paid purchase is kept pending in the AboModel until it is consumed or
     * acknowledged.
     */
    private void handlePurchase(Purchase purchase, PendingPurchase pending) {
        // The signature is checked first, so an unverified purchase is never reported as pending
        // or paid.
        if (!verifyPurchase(mBase64PublicKey, purchase.getOriginalJson(), purchase.getSignature())) {
            Log.w(TAG, "purchase signature does not verify: " + purchase.getOrderId());
            report(pending, STATUS_UNVERIFIED, false);
            return;
        }
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            report(pending, STATUS_PENDING, false);
            return;
        }
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            report(pending, STATUS_FAILED, false);
            return;
        }
        if (pending == null)
            return; // not started here; a restore picks it up

        // The item is filled in before the listener runs, since the result carries this same item.
        pending.item.setTransactionId(purchase.getOrderId());
        pending.item.setGooglePlayToken(purchase.getPurchaseToken());
        // Only a PurchaseTag payload is recorded as pending in the AboModel; other payloads get
        // only the listener result.
        if (pending.payload instanceof PurchaseTag) {
            PurchaseTag tag = (PurchaseTag) pending.payload;
            tag.updateFromPurchase(purchase);
            AboModel abo = aboModel();
            if (abo != null)
                abo.addPending(tag);
        }
        report(pending, STATUS_OK, true);
    }

    private void report(final PendingPurchase purchase, final String status, final boolean success) {
        // Nothing to do without a pending purchase or a listener.
        if (purchase == null || purchase.listener == null)
            return;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                purchase.listener.payLibPurchaseResult(status, purchase.item, success, purchase.payload);
            }
        });
    }

    // ------------------------------------------------------------------ consume

    /**
     * Consumes the consumable purchases and acknowledges the others. A purchase done this way is
     * no longer pending in the AboModel.
     */
    @Override
    public boolean consumePurchases(List<PurchaseTag> purchases) {
        // True when at least one token was sent. The store's answers come later and remove the tag
        // from the AboModel only on success.
        boolean sent = false;
        if (purchases == null)
            return false;
        for (final PurchaseTag tag : purchases) {
            final String token = tag.getGooglePlayToken();
            // Tags without a token are skipped.
            if (TextUtils.isEmpty(token))
                continue;
            sent = true;
            final boolean consume = tag.isConsumable();
            whenConnected(new Runnable() {
                @Override
                public void run() {
                    if (consume) {
                        mClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(token).build(),
                                new ConsumeResponseListener() {
                                    @Override
                                    public void onConsumeResponse(BillingResult result, String purchaseToken) {
                                        purchaseDone(tag, result);
                                    }
                                });
                    } else {
                        mClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build(),
                                new AcknowledgePurchaseResponseListener() {
                                    @Override
                                    public void onAcknowledgePurchaseResponse(BillingResult result) {
                                        purchaseDone(tag, result);
                                    }
                                });
                    }
                }
            }, new Runnable() {
                @Override
                public void run() {
                    // A failed connection leaves the tag pending in the AboModel, so a later call
                    // can try again.
                    Log.w(TAG, "store not available, purchase stays pending: " + tag.getTransactionId());
                }
            });
        }
        return sent;
    }

    private void purchaseDone(PurchaseTag tag, BillingResult result) {
        // Only success removes the tag; a failure keeps it pending for another try.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            AboModel abo = aboModel();
            if (abo != null)
                abo.removePending(tag);
        } else {
            Log.w(TAG, "consume/acknowledge failed: " + result.getResponseCode() + " " + result.getDebugMessage());
        }
    }

    @Override
    public boolean consumePurchases(Set<String> tokens) {
        // These tokens are always consumed, never acknowledged. True only means the requests were
        // queued.
        if (tokens == null || tokens.isEmpty())
            return false;
        for (final String token : tokens) {
            whenConnected(new Runnable() {
                @Override
                public void run() {
                    mClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(token).build(),
                            new ConsumeResponseListener() {
                                @Override
                                public void onConsumeResponse(BillingResult result, String purchaseToken) {
                                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK)
                                        Log.w(TAG, "consume failed: " + result.getResponseCode());
                                }
                            });
                }
            }, new Runnable() {
                @Override
                public void run() {
                    Log.w(TAG, "store not available, nothing consumed");
                }
            });
        }
        return true;
    }

    // ------------------------------------------------------------------ restore

    /**
     * Reads the purchases Google Play holds for the user, on a worker thread, and passes each
     * verified, purchased one to the listener: items as (sku, payload of the purchase, payload,
     * order id, token, store sku), subscriptions as (sku, payload of the purchase, payload, order
     * id, purchase date, null end date while owned, token, store sku). Without a store the restore
     * finishes unsuccessful with nothing restored.
     */
    @Override
    public boolean restoreManagedItems(final PayLibRestoreListener listener, final Object payload) {
        if (listener == null)
            return false;
        // A worker thread, because connectSync and queryPurchases block. The listener callbacks
        // run on this thread, not the main thread.
        new Thread("PayLibRestore") {
            @Override
            public void run() {
                if (!connectSync()) {
                    listener.onRestoreError();
                    listener.payLibRestoreFinished(false, 0);
                    return;
                }
                int restored = 0;
                boolean success = true;
                // Products and subscriptions are queried separately, so a failure of one still
                // lets the other restore.
                Purchase.PurchasesResult inapp = mClient.queryPurchases(BillingClient.SkuType.INAPP);
                if (inapp.getResponseCode() == BillingClient.BillingResponseCode.OK && inapp.getPurchasesList() != null) {
                    for (Purchase purchase : inapp.getPurchasesList()) {
                        // Pending or unverified purchases are skipped.
                        if (!isPaid(purchase))
                            continue;
                        for (String storeSku : purchase.getSkus()) {
                            listener.payLibItemRestored(SkuItem.toAppSku(storeSku), pendingPayload(purchase), payload,
                                    purchase.getOrderId(), purchase.getPurchaseToken(), storeSku);
                        }
                        // Counted per purchase, not per sku: a purchase with 2 skus gives 2
                        // callbacks and counts 1.
                        restored++;
                    }
                } else {
                    success = false;
                }
                Purchase.PurchasesResult subs = mClient.queryPurchases(BillingClient.SkuType.SUBS);
                if (subs.getResponseCode() == BillingClient.BillingResponseCode.OK && subs.getPurchasesList() != null) {
                    for (Purchase purchase : subs.getPurchasesList()) {
                        if (!isPaid(purchase))
                            continue;
                        for (String storeSku : purchase.getSkus()) {
                            // Mapped back through the base sku, as in toSkuItem.
                            listener.payLibSubscriptionPeriodRestored(SkuItem.toAppSku(getGoogleSubscriptionBaseSku(storeSku)),
                                    pendingPayload(purchase), payload, purchase.getOrderId(),
                                    new Date(purchase.getPurchaseTime()), null, purchase.getPurchaseToken(), storeSku);
                        }
                        restored++;
                    }
                } else {
                    success = false;
                }
                // onRestoreError comes before payLibRestoreFinished, even when part of the restore
                // worked.
                if (!success)
                    listener.onRestoreError();
                listener.payLibRestoreFinished(success, restored);
            }
        }.start();
        return true;
    }

    private boolean isPaid(Purchase purchase) {
        // The same rule as handlePurchase: purchased state and a signature that verifies.
        return purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                && verifyPurchase(mBase64PublicKey, purchase.getOriginalJson(), purchase.getSignature());
    }

    /**
     * The payload the app gave the purchase, kept with it while it is pending in the AboModel.
     */
    private String pendingPayload(Purchase purchase) {
        AboModel abo = aboModel();
        if (abo == null)
            return null;
        // Matched by purchase token; null when the purchase is not pending there.
        for (PurchaseTag tag : abo.getPendingPurchaseTags()) {
            if (purchase.getPurchaseToken().equals(tag.getGooglePlayToken()))
                return tag.getPayload();
        }
        return null;
    }

    private static AboModel aboModel() {
        App app = App.get();
        return app == null ? null : app.abo();
    }

    @Override
    public void shutdown() {
        try {
            // Any error is ignored.
            mClient.endConnection();
        } catch (Throwable ignore) {
        }
    }

    /**
     * Checks the purchase data against its signature with the app's RSA public key (base64 X.509).
     * Fails for a missing or invalid key.
     */
    static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // A missing key, data or signature fails before any key is built.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature))
            return false;
        try {
            // The key is the base64 of an X.509 SubjectPublicKeyInfo; a malformed key throws and
            // ends in false.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            // Google Play signs purchase data with SHA1withRSA; another algorithm would reject
            // every purchase.
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signature covers the original JSON as UTF-8 bytes, so the text must reach here
            // unchanged.
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Throwable t) {
            Log.w(TAG, "signature check failed", t);
            return false;
        }
    }
}
