package com.prirovan.connector.sdk.model.product;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.prirovan.connector.sdk.controller.BillingClientFactory;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetInAppOffersResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorRefreshStoreProductResponse;
import com.prirovan.connector.sdk.logging.C1Logger;
import com.prirovan.connector.sdk.model.C1ConnectorSettings;
import com.prirovan.connector.sdk.remoting.ApiResponseStatus;
import com.prirovan.connector.sdk.remoting.WebService;
import com.prirovan.connector.sdk.remoting.WebServiceCallback;
import com.prirovan.connector.sdk.remoting.WebServiceException;
import com.prirovan.connector.sdk.util.ModelPrinter;
import com.prirovan.connector.sdk.web.NetworkSecurity;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Provider class for in app purchases, holds state and offers privileged methods to fetch and
 * update in app product information.
 */
public class C1ConnectorInAppOfferProvider implements PurchasesUpdatedListener {
    /**
     * Interface used internally to get async result of query to store for available data.
     */
    interface BillingConnectionListener {

        /**
         * Listener callback for when billing client is successfully connected.
         */
        void onConnected();

        /**
         * Listener callback for when billing checks of store fail for given response code.
         *
         * @param responseCode response code of failed connection attempt.
         */
        void onFailure(int responseCode);
    }

    private static final String IN_APP_OFFERS_PREFERENCES = "com.prirovan.connector.sdk.inAppOffers";
    private static final String KEY_IN_APP_OFFERS = "c1_connector_in_app_offers";
    private static final String REFRESH_OFFERS_HASH = "c1_connector_in_app_offers_md5_hash";

    private BillingClient billingClient;
    private List<BillingConnectionListener> connectionListeners = new ArrayList<>();
    private Context context;
    private final Object connectionLock = new Object();
    private final Object inAppOffersLock = new Object();
    private List<C1ConnectorInAppOffer> inAppOffers;
    private WebServiceCallback<C1ConnectorRefreshedInAppOffers> inAppOffersRefreshListener;
    private SharedPreferences sharedPreferences;
    private WebService webService;
    private C1ConnectorSettings connectorSettings;

    private BillingClientStateListener connectionStateListener = new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            synchronized (connectionLock) {
                int responseCode = billingResult.getResponseCode();
                C1Logger.info("Billing setup finished (Response Code " + responseCode + ")");
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    // Listeners run while connectionLock is held; Java monitors are reentrant, so
                    // a listener that calls executeOnConnected on this thread again will not
                    // deadlock.
                    for (BillingConnectionListener connectionListener : connectionListeners)
                        connectionListener.onConnected();
                } else {
                    for (BillingConnectionListener connectionListener : connectionListeners)
                        connectionListener.onFailure(responseCode);
                }

                // The list is replaced rather than cleared, so every pending listener is notified
                // exactly once and later calls to executeOnConnected start a fresh queue.
                connectionListeners = new ArrayList<>();
            }
        }

        @Override
        public void onBillingServiceDisconnected() {
            C1Logger.info("In app billing service disconnected");
            // Dropping the client to null makes the next executeOnConnected call build and connect
            // a new client instead of queuing behind one that will never become ready.
            synchronized (connectionLock) {
                if (billingClient != null) {
                    billingClient.endConnection();
                    billingClient = null;
                }

                // Pending listeners get -1, which handleBillingFailure turns into a 503
                // WebServiceException, so callers see a disconnect as "service unavailable".
                for (BillingConnectionListener connectionListener : connectionListeners)
                    connectionListener.onFailure(-1);

                connectionListeners = new ArrayList<>();
            }
        }
    };

    /**
     * Constructor to initialize private member fields of the object.
     *
     * @param context the context to retrieve shared preferences and establish connections to store
     *                with.
     * @param webService web service with which to schedule available information queries.
     * @param connectorSettings settings object holding the app and store identifiers of the
     *                          application.
     */
    public C1ConnectorInAppOfferProvider(
            Context context,
            WebService webService,
            C1ConnectorSettings connectorSettings
    ) {
        this.context = context;
        this.webService = webService;
        this.connectorSettings = connectorSettings;
        sharedPreferences = this.context.getSharedPreferences(
                IN_APP_OFFERS_PREFERENCES,
                Context.MODE_PRIVATE
        );
    }

    /**
     * Private method to add product to model after it is fetched from play store.
     *
     * @param skuDetails the fetched product details to be added to our product array list.
     */
    private void addProductToInAppOffers(SkuDetails skuDetails) {
        synchronized (inAppOffersLock) {
            C1ConnectorInAppOffer inAppOffer = new C1ConnectorInAppOffer();
            inAppOffer.setSkuDetailsInformation(skuDetails);
            // Callers must have set inAppOffers to a non-null list first;
            // updateAndPersistInAppOffers does this before adding.
            inAppOffers.add(inAppOffer);
        }
    }

    /**
     * Convenience method to execute a block either immediately after establishing connections to
     * play store or after delayed connection establishment.
     *
     * @param billingConnectionListener listener which will be called upon successful connection or
     *                                  failure.
     */
    private void executeOnConnected(BillingConnectionListener billingConnectionListener) {
        synchronized (connectionLock) {
            // Only the call that creates the client starts the connection; later calls made before
            // setup finishes are queued and released by connectionStateListener.
            if (billingClient == null) {
                connectionListeners.add(billingConnectionListener);
                billingClient = BillingClientFactory.createBillingClient(context, this);
                billingClient.startConnection(connectionStateListener);
            } else if (billingClient.isReady()) {
                billingConnectionListener.onConnected();
            } else {
                // The client exists but setup has not finished yet, so the listener waits for
                // onBillingSetupFinished or onBillingServiceDisconnected.
                connectionListeners.add(billingConnectionListener);
            }
        }
    }

    /**
     * Helper method to return apt JSON serializer for our model class.
     *
     * @return the JSON serializer for our model.
     */
    private JsonAdapter<List<C1ConnectorInAppOffer>> getC1ConnectorInAppOfferJsonAdapter() {
        Moshi moshi = new Moshi.Builder().build();
        Type listParam = Types.newParameterizedType(List.class, C1ConnectorInAppOffer.class);
        return moshi.adapter(listParam);
    }

    /**
     * Private method to extract product identifiers from available offers response.
     *
     * @param response in app offers retrieved from backend.
     * @return the list of product identifiers of the in app products.
     */
    private List<String> getIdentifiers(C1ConnectorGetInAppOffersResponse response) {
        ArrayList<String> identifiers = new ArrayList<>();
        // A response without offers yields an empty identifier list instead of a
        // NullPointerException.
        List<C1ConnectorInAppOffer> inAppOffers = response.getOffers() == null ?
                new ArrayList<C1ConnectorInAppOffer>() : response.getOffers();

        for (C1ConnectorInAppOffer inAppOffer : inAppOffers)
            identifiers.add(inAppOffer.getIdentifier());

        return identifiers;
    }

    /**
     * Private method to handle failure of store billing query.
     *
     * @param callback callback with generic type that is used for calling the failure's onFailure()
     *                 method.
     * @param errorCode the error code retrieved in the failed query.
     */
    private <T> void handleBillingFailure(WebServiceCallback<T> callback, int errorCode) {
        // Only codes -1 and 5 are mapped to HTTP-like statuses (503 and 400); every other billing
        // code reaches the callback as a plain Exception that carries the code in its message.
        switch (errorCode) {
            case -1:
                callback.onFailure(
                        new WebServiceException(503, "Service unavailable! " +
                                "Response failed with BillingResponse code: " + errorCode)
                );
                break;
            case 5:
                callback.onFailure(
                        new WebServiceException(400, "Wrong parameters! " +
                                "Response failed with BillingResponse code: " + errorCode)
                );
                break;
            default:
                callback.onFailure(
                        new Exception("Response failed with BillingResponse code: " + errorCode)
                );
        }
    }

    /**
     * Helper method to check if offers differ from the ones stored by the last check.
     *
     * @param inAppOffers in app offers fetched from the backend.
     * @return whether or not the offers changed since the last check.
     */
    private boolean hasProductsHashChanged(List<C1ConnectorInAppOffer> inAppOffers) {
        // The empty default makes the first check after install report a change, because any
        // serialized list differs from "".
        String lastHash = sharedPreferences.getString(REFRESH_OFFERS_HASH, "");
        // The JSON text of the offers list is what gets compared and stored. Two lists are the
        // same only if they serialize identically, so the order of offers counts.
        String hash = getC1ConnectorInAppOfferJsonAdapter().toJson(inAppOffers);

        NetworkSecurity.generateMD5(hash);
        // The new value is stored only when it differs, so a second call with the same offers
        // returns false.
        if (!lastHash.equals(hash))
            saveStringPreference(REFRESH_OFFERS_HASH, hash);

        // Reads the stored value captured before saving, so the result reflects the state before
        // this call.
        return !lastHash.equals(hash);
    }

    /**
     * Private helper method to persist the in app offer. Thereby we can make an initial check
     * early on the client if we already have product information about the product when
     * triggering a purchase.
     *
     * @param inAppOffers the in app offers to be persisted.
     */
    private void persistInAppOffers(@NonNull List<C1ConnectorInAppOffer> inAppOffers) {
        synchronized (inAppOffersLock) {
            String inApponsJson = getC1ConnectorInAppOfferJsonAdapter().toJson(inAppOffers);
            C1Logger.info("persist InAppOffers JSON: " + inApponsJson);
            saveStringPreference(KEY_IN_APP_OFFERS, inApponsJson);
        }
    }

    /**
     * Private method to query the store for products and their associated details fetched from
     * the backend.
     *
     * @param response in app offers retrieved from backend.
     * @param trigger the trigger for why the in app offers were refreshed.
     */
    private void queryAndUpdateAvailableProducts(
            C1ConnectorGetInAppOffersResponse response,
            C1ConnectorProductSyncTrigger trigger
    ) {
        executeOnConnected(new BillingConnectionListener() {
            @Override
            public void onConnected() {
                SkuDetailsParams.Builder skuParams = SkuDetailsParams.newBuilder()
                        .setSkusList(getIdentifiers(response))
                        .setType(BillingClient.SkuType.SUBS);

                billingClient.querySkuDetailsAsync(skuParams.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(final BillingResult billingResult,
                                                             final List<SkuDetails> skuDetailsList) {
                                int responseCode = billingResult.getResponseCode();
                                C1Logger.info("queried SkuDetails from store with response: "
                                        + responseCode);
                                // On OK the store result replaces the whole cached list, so any
                                // backend offer the store did not return is dropped from the
                                // cache.
                                if (responseCode == BillingClient.BillingResponseCode.OK) {
                                    List<SkuDetails> skuDetails =
                                            skuDetailsList == null ? new ArrayList<SkuDetails>()
                                                    : skuDetailsList;
                                    updateAndPersistInAppOffers(skuDetails, true);
                                    if (inAppOffersRefreshListener != null) {
                                        // The response handed to the listener is rewritten with
                                        // the store details, so the listener sees store data and
                                        // not the raw backend offers.
                                        response.overwriteOffers(skuDetails);
                                        C1ConnectorRefreshedInAppOffers refreshedInAppOffers =
                                                new C1ConnectorRefreshedInAppOffers(response,
                                                        trigger, false);
                                        inAppOffersRefreshListener.onSuccess(
                                                ApiResponseStatus.OK,
                                                refreshedInAppOffers
                                        );
                                    }
                                } else {
                                    // Store failures are reported only to the refresh listener.
                                    // Without one, the failure is dropped silently, and the
                                    // backend offers set in onSuccess remain cached.
                                    if (inAppOffersRefreshListener != null)
                                        handleBillingFailure(
                                                inAppOffersRefreshListener,
                                                responseCode
                                        );
                                }
                            }
                        });
            }

            @Override
            public void onFailure(int responseCode) {
                // A connection failure is also reported only when a refresh listener is
                // registered.
                if (inAppOffersRefreshListener != null)
                    handleBillingFailure(inAppOffersRefreshListener, responseCode);
            }
        });
    }

    /**
     * Helper method to restore in app offers in case of failed query from backend but still trying
     * to do continue by providing offline products.
     */
    private void restoreInAppOffers() {
        synchronized (inAppOffersLock) {
            // An in-memory list takes precedence; preferences are read only when nothing is cached
            // yet.
            if (inAppOffers != null)
                return;

            JsonAdapter<List<C1ConnectorInAppOffer>> jsonAdapter =
                    getC1ConnectorInAppOfferJsonAdapter();
            String json = sharedPreferences.getString(KEY_IN_APP_OFFERS, null);

            C1Logger.info("retrieve InAppOffers JSON: " + json);
            // A missing or empty stored value leaves inAppOffers null, which onFailure treats as
            // having no offline offers.
            if (!TextUtils.isEmpty(json))
                try {
                    inAppOffers = jsonAdapter.fromJson(json);
                } catch (Exception exception) {
                    exception.printStackTrace();
                    // Unparsable stored JSON is treated like no stored offers instead of
                    // propagating the error.
                    inAppOffers = null;
                }
        }
    }

    /**
     * Helper method to save preference over app instances.
     *
     * @param key the preference key to be set.
     * @param value the value to be set to @param key.
     */
    private void saveStringPreference(String key, String value) {
        SharedPreferences.Editor sharedPreferenceEditor = sharedPreferences.edit();
        sharedPreferenceEditor.putString(key, value);
        // apply() writes asynchronously, so a value read back right away comes from the in-memory
        // copy and the disk write may finish later.
        sharedPreferenceEditor.apply();
    }

    /**
     * Helper method to update the product information in the persisted products and refresh the
     * array list.
     *
     * @param skuDetailsResponse the product list response which is used to update the current
     *                           product information.
     * @param replace whether the products should replace the current list (true) or be merged
     *                into it (false).
     */
    private void updateAndPersistInAppOffers(
            @NonNull List<SkuDetails> skuDetailsResponse,
            boolean replace
    ) {
        synchronized (inAppOffersLock) {
            // A null list cannot be merged into, so the first update always builds a new list,
            // whatever the value of replace.
            if (inAppOffers == null || replace) {
                inAppOffers = new ArrayList<>();
                for (SkuDetails skuDetail : skuDetailsResponse)
                    addProductToInAppOffers(skuDetail);
            } else {
                for (SkuDetails skuDetails : skuDetailsResponse) {
                    C1ConnectorInAppOffer createdProduct = new C1ConnectorInAppOffer();
                    createdProduct.setSkuDetailsInformation(skuDetails);
                    // Matching relies on C1ConnectorInAppOffer.equals; a found entry is updated in
                    // place so its position and other fields are kept.
                    if (inAppOffers.contains(createdProduct)) {
                        int index = inAppOffers.indexOf(createdProduct);
                        C1ConnectorInAppOffer existingProduct = inAppOffers.get(index);
                        existingProduct.setSkuDetailsInformation(skuDetails);
                    } else
                        addProductToInAppOffers(skuDetails);
                }
            }

            // Persisting on every update keeps the stored copy in step with memory, so
            // restoreInAppOffers can serve it when the backend call fails.
            persistInAppOffers(inAppOffers);
        }
    }

    /**
     * Public getter for C1ConnectorInAppOffer available in our model class. Can be used to
     * differentiate between subscriptions retrieved from backend and actual in app product
     * information fetched from store.
     *
     * @param identifier the identifier of the in app offer to be found in our model.
     *
     * @return the in app offer known by the agent application and the backend or null.
     */
    @Nullable
    public C1ConnectorInAppOffer getInAppOffer(@NonNull String identifier) {
        synchronized (inAppOffersLock) {
            if (inAppOffers == null)
                return null;

            for (C1ConnectorInAppOffer inAppOffer : inAppOffers)
                if (inAppOffer.getIdentifier().equals(identifier))
                    return inAppOffer;

            return null;
        }
    }

    /**
     * Public getter for the root store product object. That is the object used internally to
     * initiate connector to store purchases.
     *
     * @param identifier the identifier by which the store product is to be found in our model.
     *
     * @return the store product associated with the given identifier or null.
     */
    @Nullable
    public SkuDetails getStoreProduct(String identifier) {
        synchronized (inAppOffersLock) {
            // getInAppOffer takes the same lock again; this is allowed because Java monitors are
            // reentrant.
            C1ConnectorInAppOffer inAppOffer = getInAppOffer(identifier);
            return inAppOffer == null || inAppOffer.getStoreProduct() == null ? null
                    : inAppOffer.getStoreProduct();
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult,
                                   @Nullable List<Purchase> purchases) {
        // A null purchases list is logged as zero purchases.
        int purchaseCount = purchases == null ? 0 : purchases.size();
        C1Logger.error(
                "received onPurchasesUpdated() with code: "
                        + billingResult.getResponseCode()
                        + " #purchases: " + purchaseCount
        );
    }

    /**
     * Public method to refresh the in app offers from the backend and afterwards their product
     * information from the store.
     *
     * @param trigger the trigger for why the in app offers are refreshed.
     */
    public void refreshInAppOffers(C1ConnectorProductSyncTrigger trigger) {
        webService.getAvailableInAppOffers(
                connectorSettings.getStoreId(),
                connectorSettings.getAppId(),
                new WebServiceCallback<C1ConnectorGetInAppOffersResponse>() {
                    @Override
                    public void onCancel() {
                        if (inAppOffersRefreshListener != null)
                            inAppOffersRefreshListener.onCancel();
                    }

                    @Override
                    public void onFailure(Exception exception) {
                        synchronized (inAppOffersLock) {
                            // Falls back to the in-memory or persisted offers so the app can still
                            // show products while offline.
                            restoreInAppOffers();
                            if (inAppOffersRefreshListener != null) {
                                if (inAppOffers != null) {
                                    C1ConnectorGetInAppOffersResponse response =
                                            new C1ConnectorGetInAppOffersResponse();
                                    response.setOffers(inAppOffers);
                                    response.setInAppOffersDidChange(false);
                                    C1ConnectorRefreshedInAppOffers refreshedInAppOffers =
                                            new C1ConnectorRefreshedInAppOffers(
                                                    response,
                                                    trigger,
                                                    true
                                            );

                                    inAppOffersRefreshListener.onSuccess(
                                            ApiResponseStatus.OK,
                                            refreshedInAppOffers
                                    );
                                } else
                                    inAppOffersRefreshListener.onFailure(exception);
                            }
                        }
                    }

                    @Override
                    public void onSuccess(
                            ApiResponseStatus status,
                            C1ConnectorGetInAppOffersResponse response
                    ) {
                        C1Logger.info("refreshInAppOffers(): retrieved product list");

                        // The change flag is computed from the backend offers before the store
                        // query, so it reflects backend changes only.
                        boolean offersDidChange = hasProductsHashChanged(response.getOffers());
                        response.setInAppOffersDidChange(offersDidChange);
                        synchronized (inAppOffersLock) {
                            // The backend list is cached at once; the store query then replaces it
                            // with store-backed offers if it succeeds.
                            inAppOffers = response.getOffers();
                        }

                        queryAndUpdateAvailableProducts(response, trigger);
                    }
                });
    }

    /**
     * Public method to refresh the store product information of a single product and update it
     * in the locally cached offers.
     *
     * @param identifier the identifier of the store product to be refreshed.
     * @param callback the callback which handles the refresh result.
     */
    public void refreshStoreProduct(
            final String identifier,
            final WebServiceCallback<C1ConnectorRefreshStoreProductResponse> callback
    ) {
        executeOnConnected(new BillingConnectionListener() {
            @Override
            public void onConnected() {
                SkuDetailsParams.Builder skuParams = SkuDetailsParams.newBuilder()
                        .setSkusList(Collections.singletonList(identifier))
                        .setType(BillingClient.SkuType.SUBS);

                billingClient.querySkuDetailsAsync(skuParams.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(
                                    BillingResult billingResult,
                                    List<SkuDetails> skuDetailsList
                            ) {
                                int responseCode = billingResult.getResponseCode();
                                C1Logger.info(
                                        "queried single SkuDetails from store with response: "
                                                + responseCode
                                );

                                if (responseCode == BillingClient.BillingResponseCode.OK) {
                                    // Only the first result is used, since the query asks for one
                                    // identifier; an empty result gives a response with a null
                                    // product.
                                    SkuDetails details = skuDetailsList == null
                                            || skuDetailsList.size() < 1 ? null :
                                            skuDetailsList.get(0);
                                    C1ConnectorRefreshStoreProductResponse response =
                                            new C1ConnectorRefreshStoreProductResponse();
                                    response.setProduct(details);

                                    // A single product is merged into the cache and not
                                    // substituted for it, so the other cached offers survive.
                                    if (details != null)
                                        updateAndPersistInAppOffers(
                                                Collections.singletonList(details),
                                                false
                                        );

                                    // The callback always gets success on an OK code, even when
                                    // the store knew no such product.
                                    callback.onSuccess(ApiResponseStatus.OK, response);
                                } else
                                    handleBillingFailure(callback, responseCode);
                            }
                        });
            }

            @Override
            public void onFailure(int errorCode) {
                handleBillingFailure(callback, errorCode);
            }
        });
    }

    /**
     * Public setter method for refresh offer listener which is called if an attempt was made to
     * fetch the available offers from the backend.
     *
     * @param inAppOffersRefreshListener the callback object which handles any refresh result.
     */
    public void setOnRefreshInAppOffersListener(
            WebServiceCallback<C1ConnectorRefreshedInAppOffers> inAppOffersRefreshListener
    ) {
        // The listener is stored before the refresh starts, so the START refresh reports to this
        // listener.
        this.inAppOffersRefreshListener = inAppOffersRefreshListener;

        boolean refreshOnStart = connectorSettings.getInAppOfferSyncTrigger() ==
                C1ConnectorProductSyncTrigger.START;
        // With the START trigger, every call to this setter starts a new backend refresh.
        if (refreshOnStart) {
            C1ConnectorProductSyncTrigger trigger = C1ConnectorProductSyncTrigger.START;
            refreshInAppOffers(trigger);
        }
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
