/*
 * Collects app, device and locale values and writes them as standard request parameters, either
 * onto a URI query or into a form map, and builds a lowercased, semicolon-separated user agent.
 * Most values are read fresh on each call; the app version code, device string and user agent are
 * cached in fields after they are first computed. The user agent depends on whether tracking is
 * on. It is built lazily on first use and then rebuilt by the TrackingManager switch callbacks, so
 * getUserAgent follows later tracking changes only through those callbacks.
 */
package com.obnomex.p4p;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.obnomex.analytics.TrackingManager;

import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;

public class P4PInstanceParams implements TrackingManager.TrackingEntity {

    public static final String EMPTY = "";

    /**
     * Positional slots are OS type, OS version, package name, app version, language and country,
     * each followed by a semicolon, in the order initUserAgent passes them.
     */
    public static final String UA_FULL_TEMPLATE = "%1$s;%2$s;%3$s;%4$s;%5$s;%6$s;";

    /**
     * Keeps only slots 1 and 3 (OS type and package name) and leaves the other four positions
     * empty, so the string has the same number of semicolons as the full template; String.format
     * ignores the unused arguments.
     */
    public static final String UA_TRACKING_OFF_TEMPLATE = "%1$s;;%3$s;;;;";

    P4PInstanceParams() {
    }

    public String getAPPID() {
        return Settings.get().getAppId();
    }

    public String getAppPackageName() {
        return App.get().getPackageName();
    }

    public String getAppVersion() {
        return C.get.APP_VERSION;
    }

    /**
     * -1 means not yet read; it stays -1 if the lookup fails, so the next call tries again.
     */
    protected int mAppVersionCode = -1;

    public int getAppVersionCode() {
        if (mAppVersionCode>=0) return mAppVersionCode;
        try {
            // Any failure of the package lookup is swallowed and the sentinel -1 is returned.
            mAppVersionCode = App.get().getPackageManager().getPackageInfo(App.get().getPackageName(), PackageManager.GET_META_DATA).versionCode;
        } catch (Throwable t){}
        return mAppVersionCode;
    }

    public String getDeviceCarrierInfo() {
        Configuration conf = App.get().getResources().getConfiguration();
        // Mobile country and network codes are joined as plain decimals with no padding or
        // separator, so mcc 262 and mnc 1 give "2621"; Configuration reports 0 for an undefined
        // code, giving "00".
        return Integer.toString(conf.mcc) + Integer.toString(conf.mnc);
    }

    public String getDeviceCountryCode() {
        return getDeviceLocale().getCountry();
    }

    public String getDeviceLanguageCode() {
        return getDeviceLocale().getLanguage();
    }

    public Locale getDeviceLocale() {
        // Read on every call, so language and country follow the current default locale;
        // getCountry is empty when that locale has no country.
        return Locale.getDefault();
    }

    /**
     * Cached device string, volatile so a value set on one thread is seen by others; it is never
     * reset, so display changes after the first call are not reflected.
     */
    protected volatile String mHardwareStr = null;

    public String getDeviceType() {
        if (mHardwareStr != null) return mHardwareStr;
        String manufactorer = Build.MANUFACTURER;
        String modelName = Build.MODEL;
        int[] res = getDisplaySizeDp();
        // Format is manufacturer;model;WxH;dpi with W the shorter side in dp, e.g. a 1080x2400 px
        // screen at density 2.75 and 440 dpi gives "<manufacturer>;<model>;393x873;440"; if the
        // display lookup fails it ends in "0x0;0".
        mHardwareStr = (manufactorer + ";" + modelName + ";" + res[0] + "x" + res[1] + ";" + res[2]);
        return mHardwareStr;
    }

    /**
     * Returns {shorter side in dp, longer side in dp, densityDpi}; on any exception the array
     * keeps whatever was set so far, zeros by default.
     */
    public int[] getDisplaySizeDp(){
        int[] res = new int[]{0, 0, 0};
        try {
            Display d = ((WindowManager)App.get().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            DisplayMetrics displaymetrics = new DisplayMetrics();
            d.getMetrics(displaymetrics);
            // getRealMetrics overwrites the values just filled by getMetrics with the full display
            // size, including areas taken by system bars.
            d.getRealMetrics(displaymetrics);
            int h = displaymetrics.heightPixels;
            int w = displaymetrics.widthPixels;
            // Density comes from the app resources, not from the display metrics read above, and
            // each side is divided and rounded separately: 2400 / 2.75 = 872.7 rounds to 873.
            float density = App.get().getResources().getDisplayMetrics().density;
            h = Math.round(h / density);
            w = Math.round(w / density);
            // Orders the sides so the result does not depend on orientation: portrait and
            // landscape give the same WxH.
            if (w > h) {
                res[0] = h;
                res[1] = w;
            } else {
                res[0] = w;
                res[1] = h;

            }
            res[2] = displaymetrics.densityDpi;
        } catch (Throwable t) {}
        return res;
    }

    public String getOldUDID() {
        return Settings.get().getOldUDID();
    }

    public String getOsType() {
        // Kindle is checked first, so a device reporting both flags is typed KindleAndroid; these
        // mixed-case names end up lowercase in the user agent.
        if (App.get().AMAZON_KINDLE()) return "KindleAndroid";
        else if (App.get().BLACKBERRY()) return "BlackberryAndroid";
        else return "android";
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getSSOID() { return Settings.get().getP4PSsoId(); }

    public String getUDID() {
        return Settings.get().getUDID();
    }

    /**
     * Built on the first getUserAgent call and replaced by the tracking switch callbacks; volatile
     * so a rebuilt value is visible across threads.
     */
    protected volatile String mUserAgent = null;

    public String getUserAgent() {
        if(mUserAgent==null){
            // Tracking state is read only here, on first use; later changes reach this field only
            // through onTrackingSwitchON and onTrackingSwitchOFF.
            mUserAgent = initUserAgent(TrackingManager.get().trackingIsON());
        }
        return mUserAgent;
    }

    protected String initUserAgent(boolean trackingIsON){

        /* <operating system>;<operating system version>;<app bundle identifier>;
            <app version>;<language>;<country> */

        String ua = String.format(trackingIsON ? UA_FULL_TEMPLATE : UA_TRACKING_OFF_TEMPLATE,
                getOsType(),
                getOsVersion(),
                getAppPackageName(),
                getAppVersion(),
                getDeviceLanguageCode(),
                getDeviceCountryCode());

        // The whole string is lowercased with the default locale: with tracking on, OS type
        // android, package com.example.app, language de and country DE give "android;<os
        // version>;com.example.app;<app version>;de;de;", and with tracking off
        // "android;;com.example.app;;;;".
        return ua.toLowerCase();
    }

    @Override
    public void onTrackingSwitchOFF() {
        // Rebuilds at once, so later getUserAgent calls return the reduced form without asking
        // TrackingManager again.
        mUserAgent = initUserAgent(false);
    }

    @Override
    public void onTrackingSwitchON() {
        mUserAgent = initUserAgent(true);
    }

    /**
     * Returns a new URI with the original query plus standard parameters. A key already in srcUri
     * is kept and not added again, except p4p_api, which is always appended. Each alias pair
     * (appid/appId, p4pssoId/ssoId, application_id/applicationId, sys/os_type, os/os_version,
     * app_version/app) is checked key by key, so a query holding only appid=7 keeps it and still
     * gains appId.
     */
    public Uri setupP4PHttpStdParams(Uri srcUri){

        Uri.Builder b = srcUri.buildUpon();

        try {
            // A null UDID throws here, so nothing is appended and the result is srcUri unchanged.
            // A later exception keeps whatever was appended before it. The UDID is hex, so
            // encoding leaves it as it is.
            String udid = URLEncoder.encode(getUDID(), "utf-8");
            // The other values go in plain: appendQueryParameter encodes them.
            String appId = getAPPID();
            String ssoId = getSSOID();
            String applicationId = C.get.getApplicationId();

            String sysOsType = getOsType();
            String lang = getDeviceLanguageCode();
            String country = getDeviceCountryCode();
            String osVersion = getOsVersion();
            String hardwareStr = getDeviceType();
            String appVersionStr = getAppVersion();
            String deviceCarrier = getDeviceCarrierInfo();

            // Every value is fetched before the first append below, so an exception from any of
            // these getters returns a URI with srcUri's query unchanged.
            String oldUDID = getOldUDID();

            b.appendQueryParameter("p4p_api", "1");

            if(srcUri.getQueryParameter("udid")==null)
                b.appendQueryParameter("udid", udid);
            // old_udid is added only when a value exists; appId and ssoId below are likewise
            // skipped when null, while the remaining keys are appended whatever their value.
            if(oldUDID!=null && srcUri.getQueryParameter("old_udid")==null)
                b.appendQueryParameter("old_udid", oldUDID);

            if(appId!=null) {
                if(srcUri.getQueryParameter("appid")==null)
                    b.appendQueryParameter("appid", appId);
                if(srcUri.getQueryParameter("appId")==null)
                    b.appendQueryParameter("appId", appId);
            }

            if(ssoId!=null) {
                if(srcUri.getQueryParameter("p4pssoId")==null)
                    b.appendQueryParameter("p4pssoId", ssoId);
                if(srcUri.getQueryParameter("ssoId")==null)
                    b.appendQueryParameter("ssoId", ssoId);
            }

            if(srcUri.getQueryParameter("application_id")==null)
                b.appendQueryParameter("application_id", applicationId);
            if(srcUri.getQueryParameter("applicationId")==null)
                b.appendQueryParameter("applicationId", applicationId);

            if(srcUri.getQueryParameter("sys")==null)
                b.appendQueryParameter("sys", sysOsType);
            if(srcUri.getQueryParameter("os_type")==null)
                b.appendQueryParameter("os_type", sysOsType);

            if(srcUri.getQueryParameter("language")==null)
                b.appendQueryParameter("language", lang);

            if(srcUri.getQueryParameter("os")==null)
                b.appendQueryParameter("os", osVersion);
            if(srcUri.getQueryParameter("os_version")==null)
                b.appendQueryParameter("os_version", osVersion);

            if(srcUri.getQueryParameter("device_version")==null)
                b.appendQueryParameter("device_version", hardwareStr);

            if(srcUri.getQueryParameter("country")==null)
                b.appendQueryParameter("country", country);

            if(srcUri.getQueryParameter("app_version")==null)
                b.appendQueryParameter("app_version", appVersionStr);
            if(srcUri.getQueryParameter("app")==null)
                b.appendQueryParameter("app", appVersionStr);

            if(srcUri.getQueryParameter("carrier")==null)
                b.appendQueryParameter("carrier", deviceCarrier);

        } catch (Throwable t) {}

        // Builds even after a swallowed exception, so the caller always gets a URI back.
        return b.build();
    }

    /**
     * Unlike the Uri variant, this one overwrites keys already in the map. It mutates and returns
     * the same map. Values go in plain, as the form body encodes them. On an exception, keys put
     * before the failure remain.
     */
    public Map<String, String> setupP4PHttpStdParams(Map<String, String> existingMap){

        // old_udid is never put by this variant; udid goes in URL-encoded, and a null appId or
        // ssoId leaves those keys absent or holding whatever the map already had.
        try {
            String udid = URLEncoder.encode(getUDID(), "utf-8");
            String appId = getAPPID();
            String ssoId = getSSOID();
            String applicationId = C.get.getApplicationId();

            String sysOsType = getOsType();
            String lang = getDeviceLanguageCode();
            String country = getDeviceCountryCode();
            String osVersion = getOsVersion();
            String hardwareStr = getDeviceType();
            String appVersionStr = getAppVersion();
            String deviceCarrier = getDeviceCarrierInfo();

            // An exception from a getter above skips every put and returns the map as it was
            // passed in.
            existingMap.put("p4p_api", "1");

            existingMap.put("udid", udid);

            if (appId != null) {
                existingMap.put("appid", appId);
                existingMap.put("appId", appId);
            }

            if (ssoId != null) {
                existingMap.put("p4pssoId", ssoId);
                existingMap.put("ssoId", ssoId);
            }

            existingMap.put("application_id", applicationId);
            existingMap.put("applicationId", applicationId);

            existingMap.put("sys", sysOsType);
            existingMap.put("os_type", sysOsType);

            existingMap.put("language", lang);

            existingMap.put("os", osVersion);
            existingMap.put("os_version", osVersion);

            existingMap.put("device_version", hardwareStr);

            existingMap.put("country", country);

            existingMap.put("app_version", appVersionStr);
            existingMap.put("app", appVersionStr);

            existingMap.put("carrier", deviceCarrier);

        } catch (Throwable t) {}

        return existingMap;
    }

}
