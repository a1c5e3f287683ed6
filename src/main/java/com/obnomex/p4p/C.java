/*
 * Holds the app-wide configuration: compile-time build flags and switchable feature flags as
 * statics, plus per-app keys, credentials, URLs and product prefixes passed to the constructor on
 * an instance that other code reaches through the static get. Device and screen data from
 * App.get() feed the user-agent and hardware strings. The stored key strings are turned into
 * 16-byte keys for per-user encrypted storage. setCompanyID must run before the URL template
 * fields are read, since they stay null until then.
 */
package com.obnomex.p4p;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4plib.BuildConfig;
import com.obnomex.p4plib.R;
import com.obnomex.paylib.PayLib;
import com.obnomex.paylib.googleplaylib.PayLibGooglePlayApi;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * App-wide configuration, set up at app startup.
 */
public class C {

    public static AboProduct.AboDescriptionTexts ABO_PRODUCT_DESC_TEXTS;

    public static final int APP_BUILD_LIVE = 0;
    public static final int APP_BUILD_PREPROD = 2;
    public static final int APP_BUILD_PROD = 1;
    public static final int APP_BUILD_STA = 3;
    public static final int APP_BUILD_TYPE = 0;

    public static final boolean DBG = false;

    public static final boolean FAKE_PAYMENTS = false;

    public static final boolean FLOG_ENABLED = false;

    public static final boolean SPEED_DBG = false;
    public static final String SPEED_DBG_TAG = "SPEED";

    public void forceTestUDID(String udid) {

    }

    /**
     * Key source string for the settings store; it is not used as a key directly but mixed with a
     * user/device string by SS_SETTINGS_SK(String) into a 16-byte key, and the two store key
     * strings below work the same way.
     */
    public final String SS_SETTINGS_SK;

    public final String ABO_STORE_SK;
    public final String ARCHIVE_STORE_SK;

    public final String HTTP_USERNAME;
    public final String HTTP_PASSWORD;

    public final long REINIT_INTERVAL_MS;

    public final String COUPON_PRODUCT_PREFFIX;
    public final String FREE_ISSUE_PRODUCT_PREFFIX;

    public final String RESTORED_ABO_TRANSACTION_PREFFIX;

    public final String APP_VERSION;

    public final String APP_NAME;
    public final String BUNDLE_ID;

    /**
     * Prefix of MAIN_JSON_URL and of every URL template that setCompanyID builds.
     */
    public final String BASE_URL;

    /**
     * Mutable push options, replaced together by setPushSettings; until then NEWSSTAND is false
     * and PUSH_SENDER_ID is empty.
     */
    public boolean NEWSSTAND = false;
    public String PUSH_SENDER_ID = "";

    public static final String ANDROID_PRICES_CSV_ASSET_FILENAME = "prices.csv";
    public static final String DATA_PRIVACY_ASSET_FILENAME = "privacy.html";
    public static final String IMPRESSUM_ASSET_FILENAME = "impressum.html";
    public static final String NULL_ACCOUNT_UID = "NULL_ACCOUNT_UID";
    public static final String PDF_PREVIEW_ZIP_SUFFIX = ".preview.zip";

    public enum HOCKEY_APPID {STA, PRE_PROD, PROD, LIVE}

    public static final HOCKEY_APPID HOCKEY_APPID_SETTING = BuildConfig.HOCKEY;
    /**
     * True only when the BuildConfig HOCKEY value is LIVE, fixed when the class initializes.
     */
    public static final boolean IS_LIVE_BUILD = HOCKEY_APPID_SETTING == HOCKEY_APPID.LIVE;
    public static int WAIT_FOR_CONNECTION_SECONDS = 10;

    // feature flags
    public static boolean USE_APPID = false;

    public static boolean USES_PAGE_BY_PAGE_PDF = false;

    public static boolean USES_P4P_CATEGORIES = false;
    public static boolean USES_P4P_PDF_CATEGORIES = false;
    public static boolean USES_P4P_PDF_CATEGORIES_BY_COUNTRY = false;
    public static boolean USES_P4P_AV_CATEGORIES = false;

    public static boolean USES_P4P_ADVERTS = false;

    public static boolean USES_P4P_BUNDLE_PRODUCTS = false;

    public static boolean USES_CLOUD = false;
    public static boolean USES_CLOUD_BOOKMARKS = false;
    public static boolean USES_LOCAL_LAST_READ_PAGE = false;

    public static boolean P4P_RESTORE_HISTORICAL_SINGLE_PURCHASES = false;

    /**
     * Shared instance that other classes reach as C.get, for example DataMigration20160914 for its
     * storage keys; it stays null until something assigns it, so those callers must run after app
     * setup.
     */
    public static C get = null;

    /**
     * True only for the XLARGE screen-layout bucket of the App.get() resources.
     */
    public static boolean ANDROID_10_INCH() {
        return (App.get().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Returns the version string given to the constructor, not the manifest value; the context
     * argument is unused.
     */
    public String getAppVersion(Context context) {
        String result = "0.0.0";

        try {
            result = this.APP_VERSION;
            return result;
        } catch (Throwable t) {
            Log.e("getAppVersion", "Error", t);
        }

        return result;
    }

    /**
     * Reads versionName of the installed package through PackageManager; any failure is logged and
     * yields "0.0.0".
     */
    public String getAppVersionInManifest(Context context) {
        String result = "0.0.0";

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context
                    .getPackageName(), 0);
            result = packageInfo.versionName;
            return result;
        } catch (Throwable t) {
            Log.e("getAppVersion", "Error", t);
        }

        return result;

    }

    /**
     * Like getAppVersionInManifest but for the integer versionCode, and failures are swallowed
     * without logging, returning 0.
     */
    public int getAppVersionCode(Context context) {
        int result = 0;

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context
                    .getPackageName(), 0);
            result = packageInfo.versionCode;
            return result;
        } catch (Throwable t) {
        }
        return result;
    }

    /**
     * Static, so pins added here are shared by every C instance and kept for the life of the
     * process.
     */
    private static List<String> customCertPins = new ArrayList<String>();

    /**
     * Adds certificate pins to be used in addition to the default ones.
     *
     * @param pins
     */
    public static void addCustomCertPins(final String... pins) {
        // A null or empty argument adds nothing; otherwise pins are appended in order and
        // duplicates are kept.
        if (pins != null && pins.length > 0)
            for (String pin : pins) customCertPins.add(pin);
    }

    /**
     * Returns the list itself, so later additions through addCustomCertPins show up in it and
     * callers can change it.
     */
    public static List<String> getCustomCertPins() {
        return customCertPins;
    }

    /**
     * True only when the USE_GP_VALIDATION flag is on and the active PayLib is the Google Play
     * implementation.
     */
    public static boolean usesPaymentValidation() {
        boolean result = C.USE_GP_VALIDATION && (PayLib.get() instanceof PayLibGooglePlayApi);
        return result;
    }

    public final String MAIN_JSON_URL;

    public final String PRINT_ABO_DE_URL;
    public final String PRINT_ABO_CH_URL;
    public static final String PRIMARY_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String RELEASE_DATE_FORMAT = "dd/MM/yy";
    public static String SINGLE_PURCHASE_DATE_FORMAT_PATTERN = ".*yyyy_MM_dd.*";
    public final SimpleDateFormat GENERAL_DATE_FORMAT;

    public static final String PRINTABO_PRODUCT_PREFFIX = "PrintAbo.";

    public static final String PROBE_ABO_PREFFIX = "probeAbo.";

    /**
     * Set in the constructor to 12 hours and 7 days respectively.
     */
    public final long PRINT_ABO_CHECK_INTERVAL_MS;
    public final long PRINT_ABO_MAX_VALID_CHECK_INTERVAL_MS;

    public static final boolean STAGGING = false;

    public static final String CHARSET_ASCII = "US-ASCII";
    public static final String HTTP_UA_HEADER = "User-Agent";

    public static final boolean EXTERNAL_ABO_ACCELERATE = DBG;

    public static final SimpleDateFormat SDF_dd_MM_yyyy = new SimpleDateFormat("dd-MM-yyyy");
    public static final SimpleDateFormat SDF_dd_dot_MM_dot_yyyy = new SimpleDateFormat("dd.MM.yyyy");
    public static final SimpleDateFormat SDF_yyyy_MM_dd = new SimpleDateFormat("yyyy-MM-dd");

    public static int INAPP_MESSAGE_MAX_HISTORY_SIZE = 1;
    public static int INAPP_MESSAGE_DIALOG_LAYOUT = R.layout.in_app_message_dialog;
    /**
     * Copies the in-app layout id when the class initializes; changing INAPP_MESSAGE_DIALOG_LAYOUT
     * later does not change this value.
     */
    public static int HELLO_MESSAGE_DIALOG_LAYOUT = INAPP_MESSAGE_DIALOG_LAYOUT;
    public static int INAPP_MESSAGE_CONTAINER_ID = 0;
    public static int HELLO_MESSAGE_CONTAINER_ID = 0;

    /**
     * how long to wait if cold start fails
     */
    public static int APP_COLD_START_TIMEOUT_MILLIS = 60 * 1000;

    public static String DEFAULT_PREFERENCES = "defaultAppPreferences";

    public static boolean USE_GP_VALIDATION = false;

    public int COMPANY_ID;
    public String COVER_SMALL_URL_TEMPLATE;
    public String COVER_BIG_URL_TEMPLATE;
    public String PAGE_THUMB_URL_TEMPLATE;
    public String DOC_ZIP_URL_TEMPLATE;

    /**
     * Cached user agent; clearUDID_Dependent resets it to null so the next getHttpUserAgent call
     * rebuilds it with the current UDID.
     */
    private String httpUserAgent = null;

    /**
     * Optional overrides; null or empty values fall back through getApplicationId and
     * getCompanyAppId to BUNDLE_ID.
     */
    private String companyAppId = null;
    private String applicationId = null;
    private boolean downloadReportingEnabled = false;

    public C(final String APP_BUNDLE_ID, final String APP_VERSION, final String APP_NAME, final String SS_SETTINGS_SK,
             final String HTTP_USERNAME, final String HTTP_PASSWORD, final String NS_NEWSSTAND_IDENTIFIER,
             final String BASE_URL, final int INTERVAL_REAUTH_SECONDS,
             final String PRINT_ABO_DE_URL, final String PRINT_ABO_CH_URL,
             final String ABO_STORE_SK, final String ARCHIVE_STORE_SK,
             final String PRODUCT_PREFFIX,
             final String COUPON_PRODUCT_PREFFIX,
             final String FREE_ISSUE_PRODUCT_PREFFIX,
             final String RESTORED_ABO_TRANSACTION_PREFFIX,
             final String MAIN_JSON_URL) {

        this.APP_VERSION = APP_VERSION;
        this.APP_NAME = APP_NAME;
        this.BUNDLE_ID = APP_BUNDLE_ID;
        this.SS_SETTINGS_SK = SS_SETTINGS_SK;
        this.ABO_STORE_SK = ABO_STORE_SK;
        this.ARCHIVE_STORE_SK = ARCHIVE_STORE_SK;
        this.HTTP_USERNAME = HTTP_USERNAME;
        this.HTTP_PASSWORD = HTTP_PASSWORD;
        // The multiplication is done in int before widening to long, so 300 seconds gives 300000
        // ms, but values above 2147483 seconds overflow.
        this.REINIT_INTERVAL_MS = INTERVAL_REAUTH_SECONDS * 1000;

        this.COUPON_PRODUCT_PREFFIX = "COUPON-";
        this.FREE_ISSUE_PRODUCT_PREFFIX = P4PConsts.get.FREE_ISSUE_PRODUCT_PREFFIX;
        this.RESTORED_ABO_TRANSACTION_PREFFIX = RESTORED_ABO_TRANSACTION_PREFFIX == null ? "Restored-Abo-" : RESTORED_ABO_TRANSACTION_PREFFIX;
        this.BASE_URL = BASE_URL;
        // Example: base B with a null path gives B + "/pdf/companies_v2.json"; a non-null path is
        // appended as given, so it needs its own leading slash.
        this.MAIN_JSON_URL = BASE_URL + (MAIN_JSON_URL != null ? MAIN_JSON_URL : "/pdf/companies_v2.json");

        this.PRINT_ABO_DE_URL = PRINT_ABO_DE_URL == null ? "" : PRINT_ABO_DE_URL.replace("https://", "http://");
        this.PRINT_ABO_CH_URL = PRINT_ABO_CH_URL == null ? "" : PRINT_ABO_CH_URL.replace("https://", "http://");

        this.GENERAL_DATE_FORMAT = new SimpleDateFormat(C.PRIMARY_DATE_FORMAT);

        this.PRINT_ABO_CHECK_INTERVAL_MS = 12 * DateUtils.HOUR_IN_MILLIS;
        this.PRINT_ABO_MAX_VALID_CHECK_INTERVAL_MS = 7 * DateUtils.DAY_IN_MILLIS;
    }

    /**
     * Returns a new 16-byte key built from the abo store key string and the given id; the same
     * inputs always give the same bytes, and the archive and settings variants below differ only
     * in the source string.
     */
    public byte[] ABO_STORE_SK(final String udid) {
        return deriveKey(ABO_STORE_SK, udid, 16);
    }

    public byte[] ARCHIVE_STORE_SK(final String udid) {
        return deriveKey(ARCHIVE_STORE_SK, udid, 16);
    }

    public byte[] SS_SETTINGS_SK(final String udid) {
        return deriveKey(SS_SETTINGS_SK, udid, 16);
    }

    /**
     * Runs keyLength*5 steps over a zeroed array, each changing one position, cycling from
     * keyLength/3 while walking the app key bytes forward and the uid bytes backward, both
     * wrapping. Positions divisible by 3 are XORed with an app key byte, remainder 1 with a uid
     * byte, and remainder 2 get the app byte minus the uid byte added. Bytes come from the
     * platform default charset, and an empty appKey or uid makes the first lookup go out of bounds
     * and throw.
     */
    private static byte[] deriveKey(final String appKey, final String uid, final int keyLength) {
        final byte[] appkeyBytes = appKey.getBytes();
        final byte[] uidBytes = uid.getBytes();
        int a_last = appkeyBytes.length;
        int b = uidBytes.length;
        int b_last = b - 1;
        // Example: a 10-byte app key starts at index 3, and with keyLength 16 the position q
        // starts at 5.
        int p = appkeyBytes.length % 7;
        int q = keyLength / 3;
        byte[] derivedKey = new byte[keyLength];
        // For 16 bytes this is 80 steps, so every position is changed exactly 5 times.
        int last = keyLength * 5;

        for (int i = 0; i < last; i++) {
            // the mixing step depends on the current key position
            final int m = q % 3;
            // Example: the first step has q 5, remainder 2, so byte 5 gets appkey[p] minus the
            // last uid byte added, truncated to a byte.
            switch (m) {
                case 0:
                    derivedKey[q] = (byte) (derivedKey[q] ^ appkeyBytes[p]);
                    break;
                case 1:
                    derivedKey[q] = (byte) (derivedKey[q] ^ uidBytes[b_last]);
                    break;
                case 2:
                    derivedKey[q] = (byte) (derivedKey[q] + appkeyBytes[p] - uidBytes[b_last]);
                    break;
                default:
                    break;
            }

            q++;

            // p wraps to 0 after the last app key byte and b_last wraps back to the last uid byte
            // after index 0, so inputs of any length are consumed cyclically.
            p = p + 1 >= a_last ? 0 : p + 1;
            b_last = b_last - 1 < 0 ? b - 1 : b_last - 1;

            if (q >= derivedKey.length) {
                q = 0;
            }
        }

        return derivedKey;
    }

    public void clearUDID_Dependent() {
        this.httpUserAgent = null;
    }

    /**
     * Example: maker M and model X on a large 213 dpi screen give "M / X ( large-hdpi )".
     */
    public String getAndroidHardwareName() {
        return android.os.Build.MANUFACTURER + " / " + android.os.Build.MODEL + " ( " + getScreenProps() + " )";
    }

    public String getAndroidHardwareNameForUA() {
        return android.os.Build.MANUFACTURER + " / " + android.os.Build.MODEL;
    }

    public String getAndroidOsVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * Falls back to getCompanyAppId, and from there to BUNDLE_ID, whenever the stored id is null
     * or empty.
     */
    public String getApplicationId() {
        if (this.applicationId == null || this.applicationId.length() == 0) {
            return getCompanyAppId();
        }
        return this.applicationId;
    }

    public String getCompanyAppId() {
        if (this.companyAppId == null || this.companyAppId.length() == 0) {
            return this.BUNDLE_ID;
        }
        return this.companyAppId;
    }

    /**
     * A non-null user agent from the App instance params wins and replaces the cache; if that
     * lookup throws, a value cached by an earlier call is returned; otherwise a string is built,
     * cached and returned. Example: "Name 1.0 (Android 9;normal-xhdpi;en_US;M / X) - unknown udid"
     * for a normal 320 dpi screen with no UDID yet.
     */
    public String getHttpUserAgent() {

        try {
            this.httpUserAgent = App.get().p4pInstanceParams().getUserAgent();
        } catch (Throwable t) {
        }

        if (httpUserAgent != null)
            return httpUserAgent;

        StringBuilder sb = new StringBuilder(this.APP_NAME);
        sb.append(' ').append(this.APP_VERSION).append(' ');
        if (App.get().AMAZON_KINDLE()) {
            sb.append("(Amazon/Android ");
        } else {
            sb.append('(').append("Android ");
        }

        sb.append(getAndroidOsVersion()).append(';');

        int screenSize = App.get().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        DisplayMetrics dm = App.get().getResources().getDisplayMetrics();

        switch (screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                sb.append("large");
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                sb.append("normal");
                break;
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                sb.append("small");
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                sb.append("xlarge");
                break;

            // An unrecognised size bucket appends nothing, leaving just the '-' before the
            // density.
            default:
                break;
        }

        sb.append('-');
        int densityDPI = dm.densityDpi;
        // Coarse bands: up to 120 is ldpi, 160 mdpi, 240 hdpi, and every higher density is
        // reported as xhdpi.
        if (densityDPI <= 120) {
            sb.append("ldpi");
        } else if (densityDPI <= 160) {
            sb.append("mdpi");
        } else if (densityDPI <= 240) {
            sb.append("hdpi");
        } else {
            sb.append("xhdpi");
        }

        sb.append(';');

        sb.append(App.get().getResources().getConfiguration().locale.toString());

        sb.append(';');

        sb.append(getAndroidHardwareNameForUA());

        sb.append(')');
        // append the UDID
        final String CURRENT_UDID = Settings.get() == null ? null : Settings.get().getUDID();
        sb.append(" - ");

        if (CURRENT_UDID != null && CURRENT_UDID.length() > 0)
            sb.append(CURRENT_UDID);
        else
            sb.append("unknown udid");

        this.httpUserAgent = sb.toString();
        return httpUserAgent;
    }

    /**
     * Kindle is checked first, so a device matching both checks reports KindleAndroid; anything
     * else is "android".
     */
    public String getOsName() {
        if (App.get().AMAZON_KINDLE()) {
            return "KindleAndroid";
        } else if (App.get().BLACKBERRY()) {
            return "BlackberryAndroid";
        }

        return "android";
    }

    /**
     * Combines the screen size bucket with a density band using the thresholds 140, 180, 260 and
     * 340 dpi; for example a normal screen at 160 dpi gives "normal-mdpi", and an unrecognised
     * size bucket gives "unknown screen".
     */
    public String getScreenProps() {
        int screenSize = App.get().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        DisplayMetrics dm = App.get().getResources().getDisplayMetrics();

        String screen_size = "unknown screen";
        int density = dm.densityDpi;

        switch (screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE: {
                if (density <= 140) {
                    screen_size = "large-ldpi";
                } else if (density <= 180) {
                    screen_size = "large-mdpi";
                } else if (density <= 260) {
                    screen_size = "large-hdpi";
                } else if (density <= 340) {
                    screen_size = "xlarge-xhdpi";
                } else {
                    screen_size = "xlarge-xxhdpi";
                }
            }
            break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                if (density <= 140) {
                    screen_size = "normal-ldpi";
                } else if (density <= 180) {
                    screen_size = "normal-mdpi";
                } else if (density <= 260) {
                    screen_size = "normal-hdpi";
                } else if (density <= 340) {
                    screen_size = "xlarge-xhdpi";
                } else {
                    screen_size = "xlarge-xxhdpi";
                }
                break;
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                if (density <= 140) {
                    screen_size = "small-ldpi";
                } else if (density <= 180) {
                    screen_size = "small-mdpi";
                } else if (density <= 260) {
                    screen_size = "small-hdpi";
                } else if (density <= 340) {
                    screen_size = "xlarge-xhdpi";
                } else {
                    screen_size = "xlarge-xxhdpi";
                }
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                if (density <= 140) {
                    screen_size = "xlarge-ldpi";
                } else if (density <= 180) {
                    screen_size = "xlarge-mdpi";
                } else if (density <= 260) {
                    screen_size = "xlarge-hdpi";
                } else if (density <= 340) {
                    screen_size = "xlarge-xhdpi";
                } else {
                    screen_size = "xlarge-xxhdpi";
                }
                break;

            default:
                break;
        }

        return screen_size;
    }

    /**
     * Example: "android 9 M / X" on a device that is neither Kindle nor BlackBerry.
     */
    public String getShortHardwareString() {
        return getOsName()
                + " " + android.os.Build.VERSION.RELEASE + " " + android.os.Build.MANUFACTURER + " / "
                + android.os.Build.MODEL;
    }

    public boolean isDownloadReportingEnabled() {
        return downloadReportingEnabled;
    }

    public void setApplicationId(final String appId) {
        this.applicationId = appId;
    }

    public void setCompanyAppId(final String appId) {
        this.companyAppId = appId;
    }

    /**
     * Must run before the URL templates are used, since they stay null until set; each template
     * keeps its %d and %s placeholders unfilled. Example: company 42 gives a small cover template
     * ending in "/pdf/published/company/42/pdfplace/%d/pages/%d/pdf-%d-page-0-cover.jpg", while
     * page thumbnails use "/pdf/company/42/..." without the published segment.
     */
    public void setCompanyID(int cid) {
        this.COMPANY_ID = cid;

        this.COVER_BIG_URL_TEMPLATE = BASE_URL
                + "/pdf/published/company/" + COMPANY_ID + "/pdfplace/%d/pages/%d/pdf-%d-page-0-cover-big.jpg";

        this.COVER_SMALL_URL_TEMPLATE = BASE_URL
                + "/pdf/published/company/" + COMPANY_ID + "/pdfplace/%d/pages/%d/pdf-%d-page-0-cover.jpg";

        this.PAGE_THUMB_URL_TEMPLATE = BASE_URL + "/pdf/company/" + COMPANY_ID
                + "/pdfplace/%d/pages/%d/pdf-%d-page-%s-thumb-gs.jpg";

        this.DOC_ZIP_URL_TEMPLATE = BASE_URL + "/pdf/published/company/"
                + COMPANY_ID + "/pdfplace/%d/files/%d/%s";
    }

    public void setDownloadsReportingEnabled(boolean downloadReportingEnabled) {
        this.downloadReportingEnabled = downloadReportingEnabled;
    }

    public void setPushSettings(final boolean newsstand, final String pushSenderId) {
        this.NEWSSTAND = newsstand;
        this.PUSH_SENDER_ID = pushSenderId;
    }
}
