/*
 * Holds the connector's configuration: endpoints, credentials, identifiers, feature switches,
 * logging and HTTP header settings. Values come from setters or from a JSON asset read by
 * initFromJsonAsset, which applies only the keys present and leaves every other value as it was.
 * The session mode is the one setting persisted. setContext loads it from the C1ConnectorSettings
 * shared preferences, and setSessionMode writes it back only when a context is already set. The
 * two base URL getters return their value with a trailing slash.
 */
package com.prirovan.connector.sdk.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.prirovan.connector.sdk.logging.C1Logger;
import com.prirovan.connector.sdk.model.product.C1ConnectorProductSyncTrigger;
import com.prirovan.connector.sdk.remoting.C1ConnectorSessionMode;
import com.prirovan.connector.sdk.util.ModelPrinter;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class C1ConnectorSettings {
    /**
     * Name of the shared preferences file; SETTING_SESSION_MODE is the key for the stored session
     * mode string.
     */
    public static final String C1_CONNECTOR_SETTINGS = "C1ConnectorSettings";
    public static final String SETTING_SESSION_MODE = "sessionMode";
    private String appId;
    private String apiBaseUrl;
    private String cipBaseUrl;
    private String storeId;
    private String clientKey;
    private String clientSecret;
    private String mIp;
    private String origin;
    private C1ConnectorProductSyncTrigger inAppOfferSyncTrigger;
    private C1ConnectorSessionMode sessionMode;
    /**
     * Stays 0 unless JSON or setTrackingFlushLimit supplies a value.
     */
    private int trackingFlushLimit = 0;
    private boolean enableNetworkSecurity = false;
    private boolean enableApiOutput = false;
    private boolean randomizeDeviceIdOnFirstLaunch = false;
    private boolean disableBillingClientFeatures = false;
    /**
     * Used here only to reach shared preferences for the session mode; null until setContext.
     */
    private Context context;
    /**
     * Replaced wholesale by setC1LogSettings or the logSettings JSON key; nothing is merged with
     * the constructor defaults.
     */
    private C1LogSettings logSettings;
    private C1ConnectorHttpHeader httpHeader = new C1ConnectorHttpHeader();
    /**
     * On by default; no JSON key reads it, so only setNtpTimeSync changes it.
     */
    private boolean enableNtpTimeSync = true;

    /**
     * Sets logging on with at most 10 log files, plus two VERBOSE targets, one console and one
     * file, so both output types are configured before any JSON is applied.
     */
    public C1ConnectorSettings() {
        logSettings = new C1LogSettings();
        logSettings.setEnabled(true);
        logSettings.setMaximumLogFileCount(10);
        logSettings.addTarget(new C1LogTarget(C1LogTarget.C1LogLevel.VERBOSE, C1LogTarget.C1LogType.CONSOLE, true));
        logSettings.addTarget(new C1LogTarget(C1LogTarget.C1LogLevel.VERBOSE, C1LogTarget.C1LogType.FILE, true));
    }

    /**
     * Key names read by initFromJson. ENABLE_NETWORK_SECURITY_HEADER reads
     * "enableNetworkSecurityHeader" into the enableNetworkSecurity field. Session mode, HTTP
     * header and NTP sync have no key.
     */
    private enum JsonKey {
        APP_ID("appId"),
        API_BASE_URL("apiBaseUrl"),
        CIP_BASE_URL("cipBaseUrl"),
        CLIENT_KEY("clientKey"),
        CLIENT_SECRET("clientSecret"),
        STORE_ID("storeId"),
        TRACKING_FLUSH_LIMIT("trackingFlushLimit"),
        ENABLE_NETWORK_SECURITY_HEADER("enableNetworkSecurityHeader"),
        ENABLE_API_OUTPUT("enableApiOutput"),
        RANDOMIZE_DEVICE_ID_ON_FIRST_LAUNCH("randomizeDeviceIdOnFirstLaunch"),
        ORIGIN("origin"),
        IP("ip"),
        IN_APP_OFFER_SYNC_TRIGGER("inAppOfferSyncTrigger"),
        LOG_SETTINGS("logSettings"),
        DISABLE_BILLING_CLIENT_FEATURES("disableBillingClientFeatures");

        private String key;

        JsonKey(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * Applies each key only when present, in the order written. If getInt or getBoolean cannot
     * read a value as that type, JSONException is thrown and the setters already called keep their
     * new values, leaving the object partly updated.
     */
    private void initFromJson(JSONObject object) throws JSONException {
        if(object.has(JsonKey.APP_ID.getKey())) {
            setAppId(object.getString(JsonKey.APP_ID.getKey()));
        }

        if(object.has(JsonKey.API_BASE_URL.getKey())) {
            setApiBaseUrl(object.getString(JsonKey.API_BASE_URL.getKey()));
        }

        if(object.has(JsonKey.CIP_BASE_URL.getKey())) {
            setCipBaseUrl(object.getString(JsonKey.CIP_BASE_URL.getKey()));
        }

        if(object.has(JsonKey.CLIENT_KEY.getKey())) {
            setClientKey(object.getString(JsonKey.CLIENT_KEY.getKey()));
        }

        if(object.has(JsonKey.CLIENT_SECRET.getKey())) {
            setClientSecret(object.getString(JsonKey.CLIENT_SECRET.getKey()));
        }

        if(object.has(JsonKey.STORE_ID.getKey())) {
            setStoreId(object.getString(JsonKey.STORE_ID.getKey()));
        }

        if(object.has(JsonKey.TRACKING_FLUSH_LIMIT.getKey())) {
            setTrackingFlushLimit(object.getInt(JsonKey.TRACKING_FLUSH_LIMIT.getKey()));
        }

        if(object.has(JsonKey.ENABLE_NETWORK_SECURITY_HEADER.getKey())) {
            setEnableNetworkSecurityHeader(object.getBoolean(JsonKey.ENABLE_NETWORK_SECURITY_HEADER.getKey()));
        }

        if(object.has(JsonKey.ENABLE_API_OUTPUT.getKey())) {
            setEnableApiOutput(object.getBoolean(JsonKey.ENABLE_API_OUTPUT.getKey()));
        }

        if(object.has(JsonKey.RANDOMIZE_DEVICE_ID_ON_FIRST_LAUNCH.getKey())) {
            setRandomizeDeviceIdOnFirstLaunch(object.getBoolean(JsonKey.RANDOMIZE_DEVICE_ID_ON_FIRST_LAUNCH.getKey()));
        }

        if(object.has(JsonKey.ORIGIN.getKey())) {
            setOrigin(object.getString(JsonKey.ORIGIN.getKey()));
        }

        if(object.has(JsonKey.IP.getKey())) {
            setIp(object.getString(JsonKey.IP.getKey()));
        }

        if(object.has(JsonKey.IN_APP_OFFER_SYNC_TRIGGER.getKey())) {
            // The raw string goes to fromString, whose handling of unknown names decides what is
            // stored.
            C1ConnectorProductSyncTrigger trigger = C1ConnectorProductSyncTrigger.fromString(object.getString(JsonKey.IN_APP_OFFER_SYNC_TRIGGER.getKey()));
            setInAppOfferSyncTrigger(trigger);
        }

        if(object.has(JsonKey.LOG_SETTINGS.getKey())) {
            // The value must be a JSON object, or the cast throws ClassCastException. The parsed
            // settings replace the constructor defaults, targets included.
            C1LogSettings logSettings = C1LogSettings.fromJson((JSONObject)object.get(JsonKey.LOG_SETTINGS.getKey()));
            setC1LogSettings(logSettings);
        }

        if(object.has(JsonKey.DISABLE_BILLING_CLIENT_FEATURES.getKey())) {
            setDisableBillingClientFeatures(object.getBoolean(JsonKey.DISABLE_BILLING_CLIENT_FEATURES.getKey()));
        }
    }

    /**
     * Sizes the buffer from available(), fills it with one read and decodes it as UTF-8. On
     * IOException it prints the stack trace and returns null.
     */
    private String loadJsonFromAssets(Context context, String fileName) {
        String json = null;

        try {
            InputStream is = context.getAssets().open(fileName);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return json;
    }

    /**
     * Adds a trailing slash when missing: "host/v1" gives "host/v1/", and "host/v1/" is returned
     * as is. apiBaseUrl must be set first, since endsWith on null throws NullPointerException.
     */
    public String getApiBaseUrl() {
        if(apiBaseUrl.endsWith("/")) {
            return apiBaseUrl;
        }

        StringBuilder builder = new StringBuilder();
        builder.append(apiBaseUrl).append("/");
        return builder.toString();
    }

    public String getAppId() {
        return appId;
    }

    public C1LogSettings getC1LogSettings() {
        return logSettings;
    }

    /**
     * Same trailing-slash rule as getApiBaseUrl; cipBaseUrl must be non-null.
     */
    public String getCipBaseUrl() {
        if(cipBaseUrl.endsWith("/")) {
            return cipBaseUrl;
        }

        StringBuilder builder = new StringBuilder();
        builder.append(cipBaseUrl).append("/");
        return builder.toString();
    }

    public String getClientKey() {
        return clientKey;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public C1ConnectorHttpHeader getHttpHeader() {
        return httpHeader;
    }

    public C1ConnectorProductSyncTrigger getInAppOfferSyncTrigger() {
        return inAppOfferSyncTrigger;
    }

    public String getIp() {
        return mIp;
    }

    public String getOrigin() {
        return origin;
    }

    public C1ConnectorSessionMode getSessionMode() {
        // Never returns null: an unset mode reads as UNDEFINED.
        return sessionMode == null ? C1ConnectorSessionMode.UNDEFINED : sessionMode;
    }

    public String getStoreId() {
        return storeId;
    }

    public int getTrackingFlushLimit() {
        return trackingFlushLimit;
    }

    /**
     * Any exception from parsing or initFromJson propagates, and values applied before the failure
     * remain.
     */
    public void initFromJsonAsset(Context context, String assetName) throws JSONException {
        String jsonString = loadJsonFromAssets(context, assetName);
        JSONObject object = new JSONObject(jsonString);
        initFromJson(object);
    }

    public boolean isApiOutputEnabled() {
        return enableApiOutput;
    }

    public boolean isDisableBillingClientFeatures() {
        return disableBillingClientFeatures;
    }

    public boolean isNetworkSecurityHeaderEnabled() {
        return enableNetworkSecurity;
    }

    public boolean isNtpTimeSyncEnabled() {
        return enableNtpTimeSync;
    }

    public boolean isRandomizeDeviceIdOnFirstLaunch() {
        return randomizeDeviceIdOnFirstLaunch;
    }

    public void setApiBaseUrl(String apiBaseUrl) {
        this.apiBaseUrl = apiBaseUrl;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * Stores the given object as is, so the constructor's default targets no longer apply.
     */
    public void setC1LogSettings(C1LogSettings settings) {
        this.logSettings = settings;
    }

    public void setCipBaseUrl(String cipBaseUrl) {
        this.cipBaseUrl = cipBaseUrl;
    }

    public void setClientKey(String clientKey) {
        this.clientKey = clientKey;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    /**
     * With a non-null context, reloads the session mode from shared preferences. It starts from
     * UNDEFINED and passes initValue the stored string, or "undefined" when none is saved. This
     * overwrites any mode set earlier on this instance.
     */
    public void setContext(Context context) {
        this.context = context;

        if(context != null) {
            SharedPreferences prefs = context.getSharedPreferences(C1_CONNECTOR_SETTINGS, Context.MODE_PRIVATE);
            sessionMode = C1ConnectorSessionMode.UNDEFINED;
            sessionMode.initValue(prefs.getString(SETTING_SESSION_MODE, "undefined"));
        }
        // Logs the resulting mode's value at error priority.
        Timber.e("session: %s", sessionMode.getValue());
    }

    public void setDisableBillingClientFeatures(boolean disableBillingClientFeatures) {
        this.disableBillingClientFeatures = disableBillingClientFeatures;
    }

    public void setEnableApiOutput(boolean enableApiOutput) {
        this.enableApiOutput = enableApiOutput;
    }

    public void setEnableNetworkSecurityHeader(boolean enableNetworkSecurity) {
        this.enableNetworkSecurity = enableNetworkSecurity;
    }

    public void setHttpHeader(C1ConnectorHttpHeader httpHeader) {
        this.httpHeader = httpHeader;
    }

    public void setInAppOfferSyncTrigger(C1ConnectorProductSyncTrigger inAppOfferSyncTrigger) {
        this.inAppOfferSyncTrigger = inAppOfferSyncTrigger;
    }

    /**
     * Stores into mIp, the field getIp returns.
     */
    public void setIp(String ip) { mIp = ip; }

    public void setNtpTimeSync(boolean ntpTimeSync) {
        this.enableNtpTimeSync = ntpTimeSync;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public void setRandomizeDeviceIdOnFirstLaunch(boolean randomizeDeviceIdOnFirstLaunch) {
        this.randomizeDeviceIdOnFirstLaunch = randomizeDeviceIdOnFirstLaunch;
    }

    /**
     * Logs the change and, when a context is set, saves the mode's value under
     * SETTING_SESSION_MODE with apply, which writes asynchronously. setContext reads that value
     * back. Without a context the change stays in memory only.
     */
    public void setSessionMode(C1ConnectorSessionMode sessionMode) {
        C1Logger.verbose("Session mode changes from " + this.sessionMode + " to " + sessionMode);
        this.sessionMode = sessionMode;
        if(context != null) {
            SharedPreferences.Editor editor = context.getSharedPreferences(C1_CONNECTOR_SETTINGS, Context.MODE_PRIVATE).edit();
            editor.putString(SETTING_SESSION_MODE, this.sessionMode.getValue()).apply();
        }
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public void setTrackingFlushLimit(int trackingFlushLimit) {
        this.trackingFlushLimit = trackingFlushLimit;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
