package com.prirovan.connector.sdk;

import android.content.Context;

import com.prirovan.connector.sdk.datamodel.parameter.DeviceParameterInfo;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorFlushEventsResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetEntitlementsResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorPurchaseResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorSessionResponse;
import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorTrackingIdResponse;
import com.prirovan.connector.sdk.exception.PreferencesException;
import com.prirovan.connector.sdk.logging.C1ConnectorSettingsReference;
import com.prirovan.connector.sdk.logging.C1Logger;
import com.prirovan.connector.sdk.model.C1ConnectorSettings;
import com.prirovan.connector.sdk.model.ModelContext;
import com.prirovan.connector.sdk.model.UserModel;
import com.prirovan.connector.sdk.model.entity.TrackEntity;
import com.prirovan.connector.sdk.model.product.C1ConnectorInAppOfferProvider;
import com.prirovan.connector.sdk.model.product.C1ConnectorProductSyncTrigger;
import com.prirovan.connector.sdk.ntp.C1ConnectorTimeProvider;
import com.prirovan.connector.sdk.remoting.C1ConnectorSessionMode;
import com.prirovan.connector.sdk.remoting.CommonAsyncTaskFactory;
import com.prirovan.connector.sdk.remoting.WebService;
import com.prirovan.connector.sdk.remoting.WebServiceCallback;
import com.prirovan.connector.sdk.util.DeviceDataUtil;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point of the C1 connector SDK. It checks the settings, starts logging and the web service,
 * keeps the ids and sessions of the current user and device (see {@link UserModel}) and offers the
 * calls the app makes: device registration, tracking, session validation, entitlements and
 * purchase registration.
 */
public class C1Connector implements ModelContext {

    private final Context context;
    private final C1ConnectorSettings connectorSettings;
    private final UserModel userModel;
    private final WebService webService;
    private final C1ConnectorInAppOfferProvider inAppOfferProvider;

    /**
     * @param context           any context; the application context is kept
     * @param connectorSettings settings with at least API and CIP base URL, store id and app id
     * @throws PreferencesException if a mandatory setting is missing or a base URL is malformed
     */
    public C1Connector(Context context, C1ConnectorSettings connectorSettings) throws PreferencesException {
        // Checked first, since no setting can be read without them.
        if (context == null || connectorSettings == null) {
            throw new PreferencesException(PreferencesException.Occasion.MANDATORY);
        }
        // The application context is kept so the connector does not hold on to an activity; the
        // given one is used when there is none.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.connectorSettings = connectorSettings;

        // All settings are checked before any shared state is set, so a failing constructor leaves
        // the settings reference and the logger as they were.
        checkBaseUrl("apiBaseUrl", connectorSettingsValue(true));
        checkBaseUrl("cipBaseUrl", connectorSettingsValue(false));
        checkMandatory("storeId", connectorSettings.getStoreId());
        checkMandatory("appId", connectorSettings.getAppId());

        // Loads the persisted session mode before any call depends on it.
        connectorSettings.setContext(this.context);
        C1ConnectorSettingsReference.setC1ConnectorSettings(connectorSettings);
        // Started before the objects below are created.
        C1Logger.init(this.context, connectorSettings.getC1LogSettings());

        userModel = new UserModel(this.context);

        C1ConnectorTimeProvider timeProvider = new C1ConnectorTimeProvider(this.context, connectorSettings);
        // The connector passes itself as ModelContext, which gives the web service the user model
        // and lets it set the session id.
        webService = WebService.init(this.context, connectorSettings, this, timeProvider, new CommonAsyncTaskFactory());

        // With billing client features disabled there is no offer provider, and onResume does
        // nothing.
        inAppOfferProvider = connectorSettings.isDisableBillingClientFeatures() ? null
                : new C1ConnectorInAppOfferProvider(this.context, webService, connectorSettings);

        C1Logger.info("C1Connector initialized for store " + connectorSettings.getStoreId()
                + " and app " + connectorSettings.getAppId());
    }

    /**
     * Returns null for an unset URL, so checkBaseUrl reports it as a missing setting instead of
     * throwing a NullPointerException.
     */
    private String connectorSettingsValue(boolean api) {
        try {
            // The getters append a trailing slash and fail on an unset URL.
            return api ? connectorSettings.getApiBaseUrl() : connectorSettings.getCipBaseUrl();
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * The key names the setting in the exception; PreferencesException.isValid decides what counts
     * as missing.
     */
    private static void checkMandatory(String key, String value) throws PreferencesException {
        if (!PreferencesException.isValid(key, value)) {
            throw new PreferencesException(PreferencesException.Occasion.MANDATORY, key, value);
        }
    }

    /**
     * Only absolute http or https URLs with a host pass; a relative path, a URL without host or
     * another scheme such as ftp is refused.
     */
    private static void checkBaseUrl(String key, String value) throws PreferencesException {
        if (!PreferencesException.isValid(key, value)) {
            throw new PreferencesException(PreferencesException.Occasion.URI_INSPECT, key, value);
        }
        try {
            URI uri = new URI(value);
            if (uri.getScheme() == null || uri.getHost() == null
                    || !("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))) {
                throw new PreferencesException(PreferencesException.Occasion.URI_INSPECT, key, value);
            }
        } catch (URISyntaxException e) {
            // Text that cannot be parsed at all is reported as URI_PATH, apart from a parsed but
            // unfit URL.
            throw new PreferencesException(PreferencesException.Occasion.URI_PATH, key, value);
        }
    }

    /**
     * The security header is signed with the client key and secret, so enabling it needs both.
     */
    private void checkSecurity(boolean enable) throws PreferencesException {
        // Disabling needs no keys and always passes.
        if (enable && (!PreferencesException.isValid("clientKey", connectorSettings.getClientKey())
                || !PreferencesException.isValid("clientSecret", connectorSettings.getClientSecret()))) {
            throw new PreferencesException(PreferencesException.Occasion.SECURITY_API, "clientKey/clientSecret", null);
        }
    }

    /**
     * Switches the signed security header of every request on or off.
     *
     * @throws PreferencesException when enabling without client key and secret; the setting is
     *                              then left unchanged
     */
    public void enableNetworkSecurityHeader(boolean enable) throws PreferencesException {
        checkSecurity(enable);
        connectorSettings.setEnableNetworkSecurityHeader(enable);
    }

    // region ModelContext

    @Override
    public UserModel getUserModel() {
        return userModel;
    }

    /**
     * Sets the session used by {@link #validateServiceSession(String, WebServiceCallback)}, e.g.
     * the session id handed out by the login page.
     */
    @Override
    public void setSessionServiceId(String sessionServiceId) {
        userModel.setSessionServiceId(sessionServiceId);
    }

    // endregion

    public String getJSONWebToken() {
        return userModel.getJwt();
    }

    public String getTrackingId() {
        return userModel.getTrackingId();
    }

    public String getUserId() {
        return userModel.getUserId();
    }

    /**
     * Call from the resume of the app's activity. With the RESUME sync trigger the in-app offers
     * are refreshed from the backend and the store.
     */
    public void onResume() {
        if (inAppOfferProvider != null
                && connectorSettings.getInAppOfferSyncTrigger() == C1ConnectorProductSyncTrigger.RESUME) {
            inAppOfferProvider.refreshInAppOffers(C1ConnectorProductSyncTrigger.RESUME);
        }
    }

    /**
     * Registers this device for the given service and stores the tracking id it gets. A device
     * that already has a tracking id gets it back at once without a request.
     */
    public void registerDeviceForService(String serviceId, WebServiceCallback<C1ConnectorTrackingIdResponse> callback) throws PreferencesException {
        // Checked before device data is gathered, so a missing service id sends nothing.
        checkMandatory("serviceId", serviceId);
        DeviceParameterInfo deviceParameterInfo = DeviceDataUtil.getDeviceParameterInfo(context, connectorSettings,
                userModel, serviceId, connectorSettings.getAppId());
        webService.registerDeviceForService(deviceParameterInfo, callback);
    }

    /**
     * Sends one tracking event made of the given values for the service.
     *
     * @throws PreferencesException if no values are given or a mandatory value is missing
     */
    public void trackEvent(String serviceId, TrackEntity.Event[] events, WebServiceCallback<C1ConnectorFlushEventsResponse> callback) throws PreferencesException {
        // An empty array is refused, so no event without values is sent.
        if (events == null || events.length == 0) {
            throw new PreferencesException(PreferencesException.Occasion.TRACK_EVENT_EMPTY);
        }
        checkMandatory("serviceId", serviceId);

        // The values are read from the shared enum constants right away, before another caller
        // can set them again.
        TrackEntity<TrackEntity.Event> entity = new TrackEntity<>();
        for (TrackEntity.Event event : events) {
            entity.putParam(event, event.getValue());
        }
        // Built from the values for this app; the tracking id is added after.
        JSONObject params = entity.getParams(TrackEntity.Event.class, connectorSettings.getAppId());
        try {
            params.put("tracking_id", getTrackingId());
        } catch (JSONException e) {
            // A JSON failure becomes a PreferencesException naming the tracking id.
            throw new PreferencesException(PreferencesException.Occasion.MANDATORY, "tracking_id", getTrackingId());
        }

        // The call takes a list of events, and this method always sends a list of one.
        JSONArray array = new JSONArray();
        array.put(params);
        webService.trackEvents(serviceId, connectorSettings.getAppId(), array, callback);
    }

    /**
     * Checks that the session set with {@link #setSessionServiceId(String)} is valid for the given
     * service. The response holds the session and its user.
     */
    public void validateServiceSession(String serviceId, WebServiceCallback<C1ConnectorSessionResponse> callback) throws PreferencesException {
        // The session is checked first, so a missing session is reported even when the service id
        // is missing too.
        checkMandatory("session_service_id", userModel.getSessionServiceId());
        checkMandatory("serviceId", serviceId);
        webService.validateServiceSession(userModel.getSessionServiceId(), serviceId, callback);
    }

    /**
     * Reads the entitlements of the current user (by its JSON web token in JWT session mode, by its
     * user id otherwise).
     */
    public void getEntitlementsForUser(WebServiceCallback<C1ConnectorGetEntitlementsResponse> callback) throws PreferencesException {
        // In JWT mode a missing user id is not checked; otherwise it fails here before any
        // request.
        if (connectorSettings.getSessionMode() != C1ConnectorSessionMode.JWT) {
            checkMandatory("user_id", userModel.getUserId());
        }
        webService.getEntitlements(userModel.getUserId(), callback);
    }

    /**
     * Registers a store purchase. It is registered for the current user when one is known.
     *
     * @param trackingId        tracking id of the buying device; the stored one when null
     * @param purchaseJson      purchase data as returned by the store
     * @param purchaseSignature store signature of the purchase data
     * @param productId         SKU of the product
     * @param fcmToken          push token of the device, may be null
     */
    public void registerPurchase(String trackingId, String purchaseJson, String purchaseSignature, String productId,
                                 String fcmToken, WebServiceCallback<C1ConnectorPurchaseResponse> callback) throws PreferencesException {
        // Signature, tracking id and token are not checked; a null one leaves its key out of the
        // receipt, since JSONObject.put drops null values.
        checkMandatory("purchaseJson", purchaseJson);
        checkMandatory("productId", productId);

        JSONObject receipt = new JSONObject();
        try {
            receipt.put("data", purchaseJson);
            receipt.put("signature", purchaseSignature);
            // A given tracking id wins over the stored one.
            receipt.put("tracking_id", trackingId != null ? trackingId : getTrackingId());
            receipt.put("fcm_token", fcmToken);
        } catch (JSONException e) {
            throw new PreferencesException(PreferencesException.Occasion.MANDATORY, "purchaseJson", purchaseJson);
        }

        // The receipt is sent as one JSON string holding data, signature, tracking id and token.
        webService.registerPurchase(getUserId(), connectorSettings.getStoreId(), userModel.getSessionServiceId(), null,
                connectorSettings.getAppId(), productId, receipt.toString(), productId, null, callback);
    }

    /**
     * Assigns the purchase with the given token to a user.
     *
     * @param userId        the user; the current user when null
     * @param purchaseToken store token of the purchase
     */
    public void assignPurchasesToUser(String userId, CharSequence purchaseToken, WebServiceCallback<C1ConnectorPurchaseResponse> callback) throws PreferencesException {
        // The token is checked as text; a null token counts as missing.
        checkMandatory("purchaseToken", purchaseToken == null ? null : purchaseToken.toString());
        // A null user id falls back to the current user before the check.
        String user = userId != null ? userId : getUserId();
        // As for entitlements, the user id is only required outside JWT mode.
        if (connectorSettings.getSessionMode() != C1ConnectorSessionMode.JWT) {
            checkMandatory("user_id", user);
        }
        webService.assignPurchasesToUser(user, connectorSettings.getStoreId(), userModel.getSessionServiceId(),
                connectorSettings.getAppId(), purchaseToken, callback);
    }
}
