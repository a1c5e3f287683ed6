/*
 * Opens encrypted CryptedStorage files whose names and keys are tied to the current user id, the
 * wifi MAC address and a device id built from ANDROID_ID plus the SD card CID. Each loader
 * MD5-hashes the user id, MAC and a type suffix for the file name and derives the key with one of
 * C.get's key methods from the user id plus the device id. It returns the storage only if load()
 * succeeds and null otherwise, also when anything throws. C.get, PayLib and App must be set up
 * before the lazily created singleton is used.
 */
package com.obnomex.p4p;

import com.obnomex.paylib.PayLib;
import com.obnomex.util.CryptedStorage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class DataMigration20160914 {

    private static DataMigration20160914 instance = null;

    /**
     * Captured once in the constructor, so later changes are not seen; string concatenation turns
     * a null CID into the text "null" appended to the id.
     */
    private final String deviceId;
    private final String wifiMacAddress;

    protected DataMigration20160914() {
        this.deviceId = Settings.getANDROID_ID(App.get().getApplicationContext()) + getSdcardCID();
        this.wifiMacAddress = Settings.getWifiMacAddress(App.get().getApplicationContext());
    }

    /**
     * Creates the instance on the first call, which is also when the device ids are read.
     */
    public static DataMigration20160914 get() {
        if (instance == null)
            instance = new DataMigration20160914();
        return instance;
    }

    /**
     * Returns the first line of the kernel's SD card CID file, or null if the file is missing,
     * unreadable or empty; any exception is caught.
     */
    public static String getSdcardCID() {
        try {
            final File file = new File("/sys/block/mmcblk0/device/cid");
            BufferedReader br = new BufferedReader(new FileReader(file));
            return br.readLine();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * filename is MD5(UID + WIFI_MAC + ".exam")
     */
    public CryptedStorage loadBZVExternalAboModelCryptedStorage() {

        try {
            final String uid = PayLib.get().getCurrentUserId();
            final String FNAME = Settings.calculateMD5(uid + wifiMacAddress + ".exam");
            final File f = new File(App.get().getBaseStorageDir(), FNAME);
            // Same key as the abo model store below; only the file suffix differs.
            final byte[] KEY = C.get.ABO_STORE_SK(uid + deviceId);

            CryptedStorage cs = new CryptedStorage(f.getAbsolutePath(), KEY);
            if (!cs.load()) {
                return null;
            } else {
                return cs;
            }
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * filename is MD5(UID + WIFI_MAC + ".am")
     */
    public CryptedStorage loadOldAboModelCryptedStorage() {

        try {
            final String uid = PayLib.get().getCurrentUserId();
            final byte[] KEY = C.get.ABO_STORE_SK(uid + deviceId);

            final String FNAME = Settings.calculateMD5(uid + wifiMacAddress + ".am");
            final File f = new File(App.get().getBaseStorageDir(), FNAME);

            CryptedStorage cs = new CryptedStorage(f.getAbsolutePath(), KEY);
            if (!cs.load())
                return null;
            else {
                return cs;
            }
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * filename is MD5(UID + WIFI_MAC + ".arch")
     */
    public CryptedStorage loadOldArchiveModelCryptedStorage() {

        try {
            final String uid = PayLib.get().getCurrentUserId();
            final String FNAME = Settings.calculateMD5(uid + wifiMacAddress + ".arch");
            // Archive model files use the archive store key, not the abo one.
            final byte[] KEY = C.get.ARCHIVE_STORE_SK(uid + deviceId);
            final File f = new File(App.get().getBaseStorageDir(), FNAME);
            CryptedStorage cs = new CryptedStorage(f.getAbsolutePath(), KEY);
            if (!cs.load())
                return null;
            else {
                return cs;
            }
        } catch (Throwable t) {
            return null;
        }
    }

    public static final String SETTINGS_FILE_NAME = ".settings";

    /**
     * MD5(.historicalRestore) is filename
     * private store key=C.ABO_STORE_SK("historicalRestore" + device id)
     */
    public CryptedStorage loadOldHistoricalRestoreManagerCryptedStorage() {

        try {
            // Not tied to a user: the key uses a fixed prefix plus the device id and the name
            // hashes only the suffix, so the same file is opened whichever user is current.
            final byte[] KEY = C.get.ABO_STORE_SK("historicalRestore" + deviceId);
            final String FNAME = Settings.calculateMD5(".historicalRestore");
            final File f = new File(App.get().getBaseStorageDir(), FNAME);
            CryptedStorage cs = new CryptedStorage(f.getAbsolutePath(), KEY);
            if (!cs.load())
                return null;
            else {
                return cs;
            }
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * filename is MD5(UID + WIFI_MAC + ".p4pcache" + "." + appConfigIdentifier) -> internal store
     *
     * @param appConfigIdentifier appended to the file name
     */
    public CryptedStorage loadOldP4PCacheCryptedStorage(final String appConfigIdentifier) {
        try {
            final String uid = PayLib.get().getCurrentUserId();
            final String FNAME_SUF = Settings.calculateMD5(uid
                    + wifiMacAddress
                    + ".p4pcache"
                    + "." + appConfigIdentifier);

            final byte[] KEY = C.get.SS_SETTINGS_SK(uid + deviceId);

            // Uses the Context-based CryptedStorage constructor with the hash as name, unlike the
            // loaders that build a path under getBaseStorageDir.
            CryptedStorage ss = new CryptedStorage(App.get().getApplicationContext(), FNAME_SUF, KEY);

            if (!ss.load())
                return null;

            return ss;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * filename is MD5(UID+WIFI_MAC+".settings")
     * private store key is SS_SETTINGS_SK(UID + device id)
     */
    public CryptedStorage loadOldSettingsCryptedStorage() {

        try {
            final String uid = PayLib.get().getCurrentUserId();
            final byte[] KEY = C.get.SS_SETTINGS_SK(uid + deviceId);

            final String FNAME_SUF = Settings.calculateMD5(uid + wifiMacAddress + SETTINGS_FILE_NAME);

            CryptedStorage ss = new CryptedStorage(App.get().getApplicationContext(), FNAME_SUF, KEY);

            if (!ss.load()) {
                return null;
            }

            return ss;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * UID + wifi mac + ".push"
     */
    public CryptedStorage loadOldPushManagerCryptedStorage() {

        try {
            final String uid = PayLib.get().getCurrentUserId();
            // The key comes from ARCHIVE_STORE_SK, and the name on disk is the MD5 hash of these
            // parts, not their plain concatenation.
            final byte[] KEY = C.get.ARCHIVE_STORE_SK(uid + deviceId);

            final String FNAME_SUF = Settings.calculateMD5(uid + wifiMacAddress + ".push");

            final File file = new File(App.get().getBaseStorageDir(), FNAME_SUF);

            CryptedStorage ss = new CryptedStorage(file.getAbsolutePath(), KEY);

            if (!ss.load())
                return null;

            return ss;
        } catch (Throwable t) {
            return null;
        }
    }
}
