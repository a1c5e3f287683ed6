package com.obnomex.p4p;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings.Secure;
import android.util.Log;

import com.obnomex.p4p.model.P4PCache;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.util.CryptedStorage;
import com.obnomex.util.HttpHelper;
import com.obnomex.util.NetworkMonitor;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * The settings store of the current user: an encrypted storage of numbered slots, one file per
 * user and device. The file name and key derive from the user id and the device identifier, so a
 * store cannot be read by another user or on another device.
 * <p>
 * Slots used by other classes: 2, 6, 7, 10 (snapshot companions), 3 (main JSON URL seen last),
 * 8 and 14 (hello message versions), 9 (rich media icons date), 100 to 104 (content snapshots).
 * The slots of this class are listed below.
 * <p>
 * The UDID is not stored: it is computed from the user id and the device identifier, so it stays
 * the same after {@link #clear()} and across reinstalls on the same device.
 */
public class Settings extends CryptedStorage {

    public static final String TAG = "Settings";

    public static final String DEFAULT_COUNTRY_CODE = "de";

    protected static final int SLOT_APP_ID = 4;
    protected static final int SLOT_COUNTRY_CODE = 5;
    protected static final int SLOT_P4P_SSO_ID = 11;
    protected static final int SLOT_USER_SSO_TOKEN = 12;
    protected static final int SLOT_PRINT_ABO_SERVICE_URL = 13;
    protected static final int SLOT_OLD_UDID = 15;

    /** Legacy stores keep the UDID in this slot. */
    protected static final int LEGACY_SLOT_UDID = 1;

    protected static final String PREF_INSTALL_ID = "p4pInstallId";

    private static volatile Settings instance = null;

    private static String deviceIdentifier = null;

    private static final Object networkTestLock = new Object();

    private final String userId;
    private final String udid;

    protected Settings(Context context, String fileName, byte[] key, String userId) {
        super(context, fileName, key);
        this.userId = userId;
        // MD5 of the user id, a dot and the device identifier, giving 32 lower case hex digits. It
        // changes only when the user or the device identifier changes.
        this.udid = calculateMD5(userId + "." + getDeviceIdentifier());
    }

    /**
     * @return the settings of the current user, or null before {@link #initForUser} has run
     */
    public static Settings get() {
        return instance;
    }

    /**
     * Opens the settings store of the given user and makes it the current one, together with the
     * user's P4P cache. A store of the old format is migrated when the current one does not exist.
     *
     * @return true when the current user changed (a new store was opened), false when the store of
     * this user is already the current one
     */
    public static synchronized boolean initForUser(Context context, String userId) {
        // A null user id falls back to a fixed account id, so the key and file names below never
        // contain "null".
        if (userId == null)
            userId = C.NULL_ACCOUNT_UID;

        Settings current = instance;
        // Initialising again for the current user keeps the open store and cache untouched.
        if (current != null && userId.equals(current.userId))
            return false;

        final byte[] key = C.get.SS_SETTINGS_SK(userId + getDeviceIdentifier());
        Settings settings = new Settings(context.getApplicationContext(),
                genDeviceSpecificFileName(userId, "settings"), key, userId);

        // Migration runs only when no current store could be loaded, so old data never overwrites
        // an existing store.
        if (!settings.load()) {
            settings.migrateFromOldStore();
        }

        // The store is published only after loading or migration, so get() never returns a
        // half-filled store.
        instance = settings;
        C.get.clearUDID_Dependent();

        // The cache uses the same key as the settings store and starts with the store's country
        // code.
        P4PCache.init(genDeviceSpecificFileName(userId, "p4pcache"), settings.getCountryCode(), key);

        return true;
    }

    /**
     * Takes over the values of a store of the old format, if there is one. The UDID kept there
     * becomes the old UDID that the server uses to move the account to the current one.
     */
    protected void migrateFromOldStore() {
        // Any failure is logged and the store stays as loaded, so opening a user never fails on
        // migration.
        try {
            CryptedStorage old = DataMigration20160914.get().loadOldSettingsCryptedStorage();
            if (old == null)
                return;
            if (loadFrom(old)) {
                // The legacy UDID is read before its slot is unset, so it is not carried into the
                // new store under the old slot.
                String oldUdid = getString(LEGACY_SLOT_UDID, null);
                unsetString(LEGACY_SLOT_UDID);
                // It is kept only when it is non-empty and differs from the computed UDID. An
                // equal UDID leaves no account to move.
                if (oldUdid != null && oldUdid.length() > 0 && !oldUdid.equals(udid))
                    setString(SLOT_OLD_UDID, oldUdid);
                // Saved only when taking over the old store succeeded.
                save();
            }
        } catch (Throwable t) {
            Log.e(TAG, "migrateFromOldStore", t);
        }
    }

    // ------------------------------------------------------------------ identity

    public String getUserId() {
        return userId;
    }

    public String getUDID() {
        return udid;
    }

    /**
     * The UDID as shown to the user in feedback mails and in support contacts.
     */
    public String getUDIDForFeedback() {
        return udid == null ? "" : udid.toUpperCase(Locale.US);
    }

    /**
     * @return the UDID of the old storage format, or null when this installation never had one
     */
    public String getOldUDID() {
        return getString(SLOT_OLD_UDID, null);
    }

    public String getAppId() {
        return getString(SLOT_APP_ID, null);
    }

    /** Stores the app id; a new one is announced through App.fireOnAppIdChanged. */
    public void setAppId(String appId) {
        String oldAppId;
        // Reading and writing under the lock makes oldAppId exactly the value replaced. The
        // listener is called after the lock is released.
        synchronized (this) {
            oldAppId = getAppId();
            if (appId == null)
                unsetString(SLOT_APP_ID);
            else
                setString(SLOT_APP_ID, appId);
            save();
        }
        // Fires only for a new non-null id. Clearing the id or setting the same id fires nothing.
        if (appId != null && !appId.equals(oldAppId) && App.get() != null)
            App.get().fireOnAppIdChanged(appId, oldAppId);
    }

    public String getP4PSsoId() {
        return getString(SLOT_P4P_SSO_ID, null);
    }

    public synchronized void setP4PSsoId(String ssoId) {
        if (ssoId == null)
            unsetString(SLOT_P4P_SSO_ID);
        else
            setString(SLOT_P4P_SSO_ID, ssoId);
        save();
    }

    public String getUserSsoToken() {
        return getString(SLOT_USER_SSO_TOKEN, null);
    }

    public synchronized void setUserSsoToken(String token) {
        if (token == null)
            unsetString(SLOT_USER_SSO_TOKEN);
        else
            setString(SLOT_USER_SSO_TOKEN, token);
        save();
    }

    // ------------------------------------------------------------------ country, language, time

    public String getCountryCode() {
        String cc = getString(SLOT_COUNTRY_CODE, null);
        // An unset or empty country falls back to "de".
        if (cc == null || cc.length() == 0)
            return DEFAULT_COUNTRY_CODE;
        return cc;
    }

    /**
     * The locale of the user's country in the form language_COUNTRY, e.g. "de_DE".
     */
    public String getLocaleForCountryCode() {
        // Upper case with Locale.US gives "DE" from "de" whatever the device locale is.
        String cc = getCountryCode().toUpperCase(Locale.US);
        return new Locale(getCurrentLanguage(), cc).toString();
    }

    /**
     * The language of the app's texts, e.g. "de".
     */
    public String getCurrentLanguage() {
        try {
            // A failure or empty language from the app falls back to the device's language.
            String lang = App.get().getTextsLanguage();
            if (lang != null && lang.length() > 0)
                return lang;
        } catch (Throwable ignore) {
        }
        return Locale.getDefault().getLanguage();
    }

    /**
     * The current time for validity checks: the device time, but never earlier than the last time
     * the server reported, so a clock set back does not make expired items valid again.
     */
    public Date getTime() {
        Date now = App.get().getTime();
        Date server = App.get().latestServerDate();
        // Example: device time 10:00 and last server date 12:00 give 12:00. A device time ahead of
        // the server is kept.
        if (server != null && server.after(now))
            return server;
        return now;
    }

    // ------------------------------------------------------------------ slots

    public boolean isSetString(int slot) {
        // An empty string counts as set; only a missing slot does not.
        return getString(slot, null) != null;
    }

    // ------------------------------------------------------------------ print subscriptions

    public synchronized void setPrintAboServiceURL(String url) {
        // An empty URL clears the slot just as null does.
        if (url == null || url.length() == 0)
            unsetString(SLOT_PRINT_ABO_SERVICE_URL);
        else
            setString(SLOT_PRINT_ABO_SERVICE_URL, url);
        save();
    }

    /**
     * The print subscription services to ask for the given group: the one chosen for this user
     * first, then the one of the group's country.
     */
    public String[] getPrintAboServiceURLs(PdfGroup group) {
        List<String> urls = new ArrayList<String>();
        String chosen = getString(SLOT_PRINT_ABO_SERVICE_URL, null);
        if (chosen != null && chosen.length() > 0)
            urls.add(chosen);

        String country = null;
        // A null group or missing properties leave country null, which selects the DE service.
        try {
            country = group.getProperties().getPrintAboCountry();
        } catch (Throwable ignore) {
        }
        // Any country other than "ch" (ignoring case), including none, uses the DE service.
        String byCountry = "ch".equalsIgnoreCase(country) ? C.get.PRINT_ABO_CH_URL : C.get.PRINT_ABO_DE_URL;
        // Not added twice when the chosen service is the country's service.
        if (byCountry != null && byCountry.length() > 0 && !urls.contains(byCountry))
            urls.add(byCountry);

        return urls.toArray(new String[urls.size()]);
    }

    // ------------------------------------------------------------------ static helpers

    /**
     * @return the lower case hex MD5 of the UTF-8 bytes of s, or null for null
     */
    public static String calculateMD5(String s) {
        if (s == null)
            return null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // The UTF-8 bytes are hashed, so the result does not depend on the platform charset.
            byte[] digest = md.digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Each byte gives two digits, high nibble first, with its leading zero kept. For
                // example 0x0a gives "0a", so 16 bytes always give 32 characters.
                sb.append(Character.forDigit((b >> 4) & 0xF, 16));
                sb.append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (Exception e) {
            // A failure means MD5 or UTF-8 is missing from the runtime. It is rethrown rather than
            // returning a value that would name another file or key.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Identifies this device (and installation, where the system gives no device id). It is the
     * same for all users of the device.
     */
    public static synchronized String getDeviceIdentifier() {
        // Computed once per process. The method is synchronized so that two threads never create
        // two install ids.
        if (deviceIdentifier != null)
            return deviceIdentifier;

        Context ctx = App.get().getApplicationContext();
        String id = getANDROID_ID(ctx);
        // Without an ANDROID_ID, a random UUID kept in private preferences is used. A new UUID
        // gives new file names and keys, so earlier stores are then no longer found.
        if (id == null || id.length() == 0) {
            SharedPreferences p = ctx.getSharedPreferences("p4pDevice", Context.MODE_PRIVATE);
            id = p.getString(PREF_INSTALL_ID, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                // commit() writes synchronously, so the id is stored before any file name or key
                // is derived from it.
                p.edit().putString(PREF_INSTALL_ID, id).commit();
            }
        }
        deviceIdentifier = id;
        return deviceIdentifier;
    }

    /**
     * A file name that belongs to the given prefix (usually the user id) on this device only.
     */
    public static String genDeviceSpecificFileName(String prefix, String suffix) {
        // Example: prefix "u1" and suffix "settings" hash "u1.<device id>.settings" to 32 hex
        // digits. The name reveals neither the user nor the device.
        return calculateMD5(prefix + "." + getDeviceIdentifier() + "." + suffix);
    }

    @SuppressLint("HardwareIds")
    public static String getANDROID_ID(Context context) {
        // Any failure gives null, which falls back to the install id.
        try {
            return Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * The MAC address of the Wi-Fi interface as the system reports it (used by the old storage
     * format), or null when it cannot be read.
     */
    @SuppressLint("HardwareIds")
    public static String getWifiMacAddress(Context context) {
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm.getConnectionInfo();
            return info == null ? null : info.getMacAddress();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * The full version name of the installed app (from the manifest).
     */
    public static String getAppVersion(App app) {
        String v = C.get.getAppVersionInManifest(app);
        // An empty manifest version or "0.0.0" counts as none, so the version comes from the other
        // source.
        if (v == null || v.length() == 0 || "0.0.0".equals(v))
            v = C.get.getAppVersion(app);
        return v;
    }

    public static boolean hasNetwork() {
        NetworkMonitor monitor = NetworkMonitor.get();
        // Without a monitor the network counts as absent.
        if (monitor == null)
            return false;
        try {
            return monitor.isNetworkActive();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * After a request to url failed: tests the address in the background until it answers again
     * (at most 10 times, 30 seconds apart) and then reports the network status anew, so screens
     * waiting for the network can retry.
     */
    public static void runNetworkTest(String url) {
        if (url == null || url.length() == 0)
            return;
        // The counter is held in an array so that the anonymous callback can decrement it.
        final int[] trials = new int[]{10};
        HttpHelper.runConnectionTest(url, true, new HttpHelper.HttpConnectionTestCallback() {
            @Override
            public int onHttpConnectionTestResult(boolean ok, int httpCode) {
                // The lock serialises callbacks of tests running at the same time.
                synchronized (networkTestLock) {
                    // Any answer below 500, including 4xx, shows the server is reachable.
                    // Returning -1 ends the test.
                    if (ok && httpCode > 0 && httpCode < 500) {
                        NetworkMonitor monitor = NetworkMonitor.get();
                        if (monitor != null)
                            monitor.fireNetworkStatusUpdate();
                        return -1;
                    }
                    // The counter starts at 10, so the tenth failure returns -1. Before that,
                    // 30000 ms pass until the next attempt.
                    return --trials[0] > 0 ? 30 * 1000 : -1;
                }
            }
        });
    }
}
