package com.obnomex.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings.Secure;

import java.security.MessageDigest;

/**
 * A hash that recognises this device, e.g. in data restored from a backup. It has two parts,
 * "&lt;system id hash&gt;.&lt;hardware hash&gt;": the hash of the system's Android id and the
 * hash of manufacturer, model and device name. The raw values never leave the device.
 */
public class DeviceIdentificationHash {

    private final String hash;

    public DeviceIdentificationHash(Context context) {
        String androidId = null;
        // Any failure reading the Android id only leaves the system id part empty; the constructor
        // never throws for it.
        try {
            androidId = readAndroidId(context);
        } catch (Throwable ignore) {
        }
        // With no id the hash starts with ".", and comparison then falls back to the hardware
        // part.
        String idPart = androidId == null || androidId.length() == 0 ? "" : md5(androidId);
        String hwPart = md5(Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.DEVICE);
        hash = idPart + "." + hwPart;
    }

    @SuppressLint("HardwareIds")
    private static String readAndroidId(Context context) {
        return Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
    }

    public String getHash() {
        return hash;
    }

    /**
     * Whether two hashes stand for the same device: equal hashes, or equal system id parts, or -
     * where either side has no system id - equal hardware parts.
     */
    public static boolean cmpEqualOrAssumedEqual(String hash1, String hash2) {
        if (hash1 == null || hash2 == null)
            return false;
        if (hash1.equals(hash2))
            return true;
        // Without a separator only exact equality counts as a match.
        int d1 = hash1.indexOf('.');
        int d2 = hash2.indexOf('.');
        if (d1 < 0 || d2 < 0)
            return false;
        String id1 = hash1.substring(0, d1);
        String id2 = hash2.substring(0, d2);
        if (id1.length() > 0 && id2.length() > 0)
            return id1.equals(id2);
        // Reached only when at least one side lacks the system id, e.g. "abc.x" against ".x"
        // compares "x" with "x".
        return hash1.substring(d1 + 1).equals(hash2.substring(d2 + 1));
    }

    private static String md5(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // The mask removes sign extension: byte 0xF0 is -16, -16 >> 4 is -1, and & 0xF
                // gives 15. Each byte gives two lowercase hex digits, 32 in all.
                sb.append(Character.forDigit((b >> 4) & 0xF, 16));
                sb.append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
