package de.brimenex.android;

import com.obnomex.p4p.P4PConsts;

/**
 * Configuration values of this app, read by {@link RHPApp#setupConfig()} into the engine's
 * {@link com.obnomex.p4p.C} and by the C1 login and subscription classes.
 * <p>
 * Every server address derives from the Java system property {@link P4PConsts#SERVER_PROPERTY}
 * ("brimenex.server", default "http://localhost:8080"); see {@link P4PConsts#serverBaseUrl()}.
 * The C1 client key and secret, the sign-in service's credentials, are settings as well: the
 * system properties "brimenex.c1.clientKey" and "brimenex.c1.clientSecret", empty when unset.
 * Other keys and passwords carry no working value, so the checks that use them stay in force.
 * The names of the local encrypted stores are plain, non-secret store names.
 */
public class Consts {

    /**
     * Null until create() runs. create() is synchronized and builds the instance only once, so
     * later calls keep the first values.
     */
    public static Consts get = null;

    public final String BUNDLE_ID;
    /** Must prefix the versionName of the manifest (App.onCreate checks it). */
    public final String APP_VERSION;
    /** First part of the HTTP User-Agent. */
    public final String APP_NAME;

    // names mixed with the UDID/user into the keys of the local encrypted stores (C.deriveKey)
    public final String SETTINGS_SK;
    public final String ABO_STORE_SK;
    public final String ARCHIVE_STORE_SK;

    // digest authentication of the "secureDownload" page zips
    public final String HTTP_USERNAME;
    public final String HTTP_PASSWORD;

    public final String STA_BASE_URL;
    public final String PROD_BASE_URL;
    /** Path of the main JSON below PROD_BASE_URL. */
    public final String MAIN_JSON_PATH;

    public final int RE_INIT_INTERVAL_SEC;

    public final String PRIMARY_JSON_DATE_FORMAT;
    public final String COUPON_PRODUCT_PREFFIX;
    public final String PRINTABO_PRODUCT_PREFFIX;
    public final String RESTORED_ABO_TRANSACTION_PREFFIX;

    /** Company app id: selects the entry of the main JSON. */
    public final String APPLICATION_ID;
    public final String GOOGLE_PUSH_SENDER_ID;
    /** Google Play public key of the app. */
    public final String PLAYK;

    public final String C1_URL;
    public final String C1_CLIENT_KEY_PROD;
    public final String C1_CLIENT_SECRET_PROD;
    public final String C1_SSO_LOGIN_URL;
    public final String C1_SSO_REFRER;
    public final String C1_ENTITLEMENT_ACCESS;
    public final String C1_ENTITLEMENT_NO_ACCESS;

    /** Format with the url-encoded customer id and customer key. */
    public final String EXTABO_PROD_BASE_URL;
    public final String EXTABO_PASSWORD_RECOVERY_URL;

    public static synchronized void create() {
        if (get == null)
            get = new Consts();
    }

    protected Consts() {
        // The server address is read once here. Changing the system property later does not change
        // any URL below.
        final String server = P4PConsts.serverBaseUrl();

        BUNDLE_ID = "de.brimenex.android";
        APP_VERSION = "3.0.4";
        APP_NAME = "Brimenex";

        SETTINGS_SK = "brimenex.settings.store";
        ABO_STORE_SK = "brimenex.abo.store";
        ARCHIVE_STORE_SK = "brimenex.archive.store";

        HTTP_USERNAME = "";
        HTTP_PASSWORD = "";

        STA_BASE_URL = server;
        PROD_BASE_URL = server;
        MAIN_JSON_PATH = "/pdf/companies_v2.json";

        // 30 * 60 = 1800 seconds.
        RE_INIT_INTERVAL_SEC = 30 * 60;

        PRIMARY_JSON_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
        COUPON_PRODUCT_PREFFIX = "COUPON-";
        PRINTABO_PRODUCT_PREFFIX = "PrintAbo.";
        RESTORED_ABO_TRANSACTION_PREFFIX = "Restored-Abo-";

        APPLICATION_ID = "de.brimenex.android";
        GOOGLE_PUSH_SENDER_ID = "";
        PLAYK = "";

        C1_URL = server + "/c1/api/";
        // Both fall back to "" when the property is not set.
        C1_CLIENT_KEY_PROD = System.getProperty("brimenex.c1.clientKey", "");
        C1_CLIENT_SECRET_PROD = System.getProperty("brimenex.c1.clientSecret", "");
        C1_SSO_LOGIN_URL = server + "/c1/sso/login";
        C1_SSO_REFRER = server + "/c1/sso/done";
        C1_ENTITLEMENT_ACCESS = "brimenex-epaper";
        C1_ENTITLEMENT_NO_ACCESS = "brimenex-epaper-no-access";

        // Two %s in order: customer id, then customer key. Formatting with "12" and "ab" gives
        // <server>/extabo/check?customerId=12&customerKey=ab.
        EXTABO_PROD_BASE_URL = server + "/extabo/check?customerId=%s&customerKey=%s";
        EXTABO_PASSWORD_RECOVERY_URL = server + "/extabo/password";
    }
}
