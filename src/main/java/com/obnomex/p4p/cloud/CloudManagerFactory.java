package com.obnomex.p4p.cloud;

import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.model.MainJSON;

import java.io.File;

/**
 * Creates the cloud manager of the current account (CloudManager.init). The account is the SSO
 * id when the user is signed in, else the app id. The cloud service comes from the main JSON
 * parameters {@link #PARAM_SERVICE_URL} and {@link #PARAM_CONTENT_URL}; without them, or without
 * an account, the manager works on the device only (see {@link CloudManagerOfflineFactory}).
 * When a signed-in manager replaces an anonymous one, the anonymous data is merged into the
 * account.
 */
public class CloudManagerFactory {

    public static final String PARAM_SERVICE_URL = "CloudServiceUrl";
    public static final String PARAM_CONTENT_URL = "CloudContentUrl";

    public CloudManagerFactory() {
    }

    /**
     * @param oldInstance the manager being replaced, or null
     * @return the new manager, its initialisation started
     */
    public CloudManager createAndInitCloudManager(CloudManager oldInstance) {
        String appId = Settings.get() == null ? null : Settings.get().getAppId();
        String ssoId = Settings.get() == null ? null : Settings.get().getP4PSsoId();

        String serviceUrl = null;
        String contentUrl = null;
        try {
            MainJSON mainJSON = App.get().getState().getMainJSON();
            serviceUrl = mainJSON.getParameter(PARAM_SERVICE_URL);
            contentUrl = mainJSON.getParameter(PARAM_CONTENT_URL);
        } catch (Throwable ignore) {
        }

        CloudManager cm;
        // Without an app id or either URL, a device-only manager is created. Its account may still
        // be the SSO id or the settings user.
        if (appId == null || isEmpty(serviceUrl) || isEmpty(contentUrl)) {
            cm = CloudManagerOfflineFactory.createLocalCloudManager(getBaseDir(accountOf(appId, ssoId)),
                    getLocalKey(accountOf(appId, ssoId)));
        } else {
            // A trailing slash is added so that paths can be appended to both URLs directly.
            if (!serviceUrl.endsWith("/")) serviceUrl += "/";
            if (!contentUrl.endsWith("/")) contentUrl += "/";
            String account = accountOf(appId, ssoId);
            cm = new CloudManager(getBaseDir(account), "", getLocalKey(account), serviceUrl, contentUrl, appId, ssoId);
        }
        cm.initInstance();

        // data collected anonymously goes to the account the user has just signed in to
        if (oldInstance != null && ssoId != null && oldInstance.getSsoId() == null)
            cm.mergeToSso(oldInstance);

        return cm;
    }

    protected static String accountOf(String appId, String ssoId) {
        // Precedence is SSO id, then app id, then settings user, then a fixed id. The prefixes
        // keep an SSO id "42" and an app id "42" in different stores.
        if (ssoId != null)
            return "sso." + ssoId;
        if (appId != null)
            return "app." + appId;
        if (Settings.get() != null)
            return "user." + Settings.get().getUserId();
        return "user." + C.NULL_ACCOUNT_UID;
    }

    /**
     * The directory holding the store of an account on this device.
     */
    protected File getBaseDir(String account) {
        // The directory name is hashed with the device identifier, so each account gets cloud/<32
        // hex digits>.
        return new File(new File(App.get().getFilesDir(), "cloud"), Settings.genDeviceSpecificFileName(account, "cloud"));
    }

    /**
     * The key of the local files of an account's store.
     */
    protected String getLocalKey(String account) {
        // The key differs for each account and device, as the account and device identifier are
        // part of the hashed text.
        return Settings.calculateMD5(C.get.SS_SETTINGS_SK + "." + account + "." + Settings.getDeviceIdentifier());
    }

    private static boolean isEmpty(String s) {
        // A URL of only whitespace counts as missing.
        return s == null || s.trim().length() == 0;
    }
}
