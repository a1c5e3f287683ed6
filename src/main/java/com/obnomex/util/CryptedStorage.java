package com.obnomex.util;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.Key;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * An encrypted key-value store kept in one file. Values live in numbered slots; one slot holds
 * one value, written and read as a string (UTF-8), as raw bytes or as a boolean. Strings and
 * bytes share the slot numbers, so a slot written as one type and read as another gives the
 * stored bytes in the other form.
 * <p>
 * Changes stay in memory until {@link #save()}; {@link #load()} replaces the memory contents with
 * the file's. The file is encrypted with AES/GCM under the given key, so a wrong key or a damaged
 * file makes load() fail instead of returning wrong values.
 * <p>
 * With {@link #setHardwareEnc(boolean)} the file is additionally encrypted with a key that the
 * Android keystore keeps for this store (hardware-backed where the device offers it), which binds
 * the file to this installation on this device. Where the platform has no Android keystore, the
 * store is written with the given key alone.
 */
public class CryptedStorage {

    public static final String TAG = "CryptedStorage";

    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * The file layout is these 4 bytes, one version byte, one flags byte, then the encrypted
     * payload. load() rejects a file whose first bytes differ.
     */
    private static final byte[] MAGIC = {'P', '4', 'C', 'S'};
    private static final int VERSION = 1;
    /**
     * Set in the flags byte when the payload carries the keystore layer on top of the given key's.
     */
    private static final int FLAG_HARDWARE = 1;
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * 12 bytes is the usual GCM nonce length. The tag is 128 bits, so each layer adds 16 bytes of
     * tag.
     */
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";

    private final File mFile;
    private final byte[] mKey;
    private boolean mHardwareEnc = false;

    /**
     * Sorted by slot, so save() writes slots in ascending order.
     */
    private final TreeMap<Integer, byte[]> mSlots = new TreeMap<Integer, byte[]>();

    /**
     * @param filePath absolute path of the store file
     * @param key      key of the store (any length, padded or cut to an AES key size)
     */
    public CryptedStorage(String filePath, byte[] key) {
        this(new File(filePath), key);
    }

    /**
     * A store in the app's private files directory.
     */
    public CryptedStorage(Context context, String fileName, byte[] key) {
        this(new File(context.getFilesDir(), fileName), key);
    }

    private CryptedStorage(File file, byte[] key) {
        mFile = file;
        // A null key is handled like an empty one.
        mKey = CryptoUtil.genPaddedPass(key == null ? new byte[0] : key);
    }

    public void setHardwareEnc(boolean hardwareEnc) {
        mHardwareEnc = hardwareEnc;
    }

    // ------------------------------------------------------------------ slots

    public synchronized String getString(int slot) {
        return getString(slot, null);
    }

    public synchronized String getString(int slot, String defValue) {
        byte[] v = mSlots.get(slot);
        // Any bytes decode as UTF-8. Invalid sequences from binary slots become replacement
        // characters.
        return v == null ? defValue : new String(v, UTF8);
    }

    /**
     * A null value empties the slot.
     */
    public synchronized void setString(int slot, String value) {
        if (value == null)
            mSlots.remove(slot);
        else
            mSlots.put(slot, value.getBytes(UTF8));
    }

    public synchronized void unsetString(int slot) {
        mSlots.remove(slot);
    }

    public synchronized byte[] getBin(int slot) {
        byte[] v = mSlots.get(slot);
        return v == null ? null : v.clone();
    }

    /**
     * @return the slot's bytes as a stream, or null when the slot is empty
     */
    public synchronized DataInputStream getBinAsStream(int slot) {
        byte[] v = mSlots.get(slot);
        // The stream reads the stored array without a copy. Setters always store new arrays, so
        // that array is not written in place.
        return v == null ? null : new DataInputStream(new ByteArrayInputStream(v));
    }

    /**
     * A null value empties the slot.
     */
    public synchronized void setBin(int slot, byte[] value) {
        if (value == null)
            mSlots.remove(slot);
        else
            mSlots.put(slot, value.clone());
    }

    public synchronized boolean isSetBin(int slot) {
        return mSlots.containsKey(slot);
    }

    public synchronized void unsetBin(int slot) {
        mSlots.remove(slot);
    }

    public synchronized boolean getBool(int slot, boolean defValue) {
        byte[] v = mSlots.get(slot);
        if (v == null || v.length == 0)
            return defValue;
        // Any non-zero first byte reads as true. An empty value gives the default.
        return v[0] != 0;
    }

    public synchronized void setBool(int slot, boolean value) {
        mSlots.put(slot, new byte[]{(byte) (value ? 1 : 0)});
    }

    // ------------------------------------------------------------------ whole store

    /**
     * Empties the store and deletes its file.
     */
    public synchronized void clear() {
        mSlots.clear();
        // A failed delete is only logged. The memory contents are empty either way.
        if (mFile.exists() && !mFile.delete())
            Log.w(TAG, "cannot delete " + mFile.getName());
    }

    /**
     * Replaces the contents of this store with those of another (loaded) store, e.g. one of an
     * older format or under another key. Nothing is saved.
     *
     * @return false when there is no other store
     */
    public boolean loadFrom(CryptedStorage other) {
        if (other == null)
            return false;
        // The copy is made under the other's lock, then swapped in under this one. Both locks are
        // never held together, so two stores loading from each other cannot deadlock.
        TreeMap<Integer, byte[]> copy = new TreeMap<Integer, byte[]>();
        synchronized (other) {
            for (Map.Entry<Integer, byte[]> e : other.mSlots.entrySet())
                copy.put(e.getKey(), e.getValue().clone());
        }
        synchronized (this) {
            mSlots.clear();
            mSlots.putAll(copy);
        }
        return true;
    }

    /**
     * Reads the store from its file; the memory contents are replaced by the file's.
     *
     * @return false when the file does not exist or cannot be read with this store's key (the
     * store is then empty)
     */
    public synchronized boolean load() {
        // Cleared first, so every failure path leaves the store empty.
        mSlots.clear();
        if (!mFile.exists())
            return false;
        try {
            byte[] raw = readFile(mFile);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(raw));
            byte[] magic = new byte[MAGIC.length];
            in.readFully(magic);
            for (int i = 0; i < MAGIC.length; i++)
                if (magic[i] != MAGIC[i])
                    throw new IOException("not a store file");
            if (in.readUnsignedByte() != VERSION)
                throw new IOException("unknown store version");
            int flags = in.readUnsignedByte();
            byte[] data = readRest(in);

            // The keystore layer is outermost and is removed first, the reverse of save().
            if ((flags & FLAG_HARDWARE) != 0) {
                // Called without create: a newly generated key could not decrypt this file anyway.
                Key hwKey = getHardwareKey(false);
                if (hwKey == null)
                    throw new IOException("hardware key not available");
                data = decrypt(hwKey, data);
            }
            data = decrypt(new SecretKeySpec(mKey, CryptoUtil.AES), data);

            DataInputStream p = new DataInputStream(new ByteArrayInputStream(data));
            int count = p.readInt();
            TreeMap<Integer, byte[]> slots = new TreeMap<Integer, byte[]>();
            for (int i = 0; i < count; i++) {
                int slot = p.readInt();
                // The length comes from the decrypted data. A negative or oversized length throws
                // and is caught below.
                byte[] v = new byte[p.readInt()];
                p.readFully(v);
                slots.put(slot, v);
            }
            // Slots are parsed into a separate map, so a parse that fails halfway adds nothing to
            // memory.
            mSlots.putAll(slots);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "load " + mFile.getName() + ": " + t);
            mSlots.clear();
            return false;
        }
    }

    /**
     * Writes the store to its file (through a temporary file, so a failed write leaves the old
     * file in place).
     */
    public synchronized boolean save() {
        try {
            ByteArrayOutputStream plain = new ByteArrayOutputStream();
            DataOutputStream p = new DataOutputStream(plain);
            p.writeInt(mSlots.size());
            for (Map.Entry<Integer, byte[]> e : mSlots.entrySet()) {
                p.writeInt(e.getKey());
                p.writeInt(e.getValue().length);
                p.write(e.getValue());
            }
            p.flush();

            byte[] data = encrypt(new SecretKeySpec(mKey, CryptoUtil.AES), plain.toByteArray());
            int flags = 0;
            // Without a keystore key, the file is written under the given key alone and the flag
            // stays clear, so load() will not ask for one.
            if (mHardwareEnc) {
                Key hwKey = getHardwareKey(true);
                if (hwKey != null) {
                    data = encrypt(hwKey, data);
                    flags |= FLAG_HARDWARE;
                }
            }

            File dir = mFile.getAbsoluteFile().getParentFile();
            if (dir != null && !dir.exists())
                dir.mkdirs();
            File tmp = new File(dir, mFile.getName() + ".tmp");
            FileOutputStream fos = new FileOutputStream(tmp);
            try {
                fos.write(MAGIC);
                // write(int) writes the low byte only, and VERSION and flags both fit in it.
                fos.write(VERSION);
                fos.write(flags);
                fos.write(data);
                // Synced before the rename, so the renamed file already has its bytes on disk.
                fos.getFD().sync();
            } finally {
                fos.close();
            }
            // A rename onto an existing file can fail on some file systems, so the target is
            // deleted and the rename retried. Between the two steps only the .tmp file holds the
            // data.
            if (!tmp.renameTo(mFile)) {
                mFile.delete();
                if (!tmp.renameTo(mFile))
                    throw new IOException("cannot replace " + mFile.getName());
            }
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "save " + mFile.getName(), t);
            return false;
        }
    }

    // ------------------------------------------------------------------ crypto

    private static byte[] encrypt(Key key, byte[] plain) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        if (key instanceof SecretKeySpec) {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh random IV for each encryption, because GCM must never reuse an IV with the
            // same key.
            new SecureRandom().nextBytes(iv);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
        } else {
            // keystore keys choose their own IV
            cipher.init(Cipher.ENCRYPT_MODE, key);
        }
        byte[] iv = cipher.getIV();
        byte[] enc = cipher.doFinal(plain);
        // Layout is [IV length][IV][ciphertext and tag]. For example, a 12-byte IV and 100 plain
        // bytes give 1 + 12 + 116 = 129 bytes.
        byte[] out = new byte[1 + iv.length + enc.length];
        out[0] = (byte) iv.length;
        System.arraycopy(iv, 0, out, 1, iv.length);
        System.arraycopy(enc, 0, out, 1 + iv.length, enc.length);
        return out;
    }

    private static byte[] decrypt(Key key, byte[] data) throws Exception {
        // The IV length is read from the data, so IVs chosen by the keystore decode as well, up to
        // 255 bytes.
        int ivLength = data[0] & 0xFF;
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, data, 1, ivLength));
        return cipher.doFinal(data, 1 + ivLength, data.length - 1 - ivLength);
    }

    /**
     * The keystore key of this store, created on first use when create is set; null where the
     * platform has no Android keystore.
     */
    private Key getHardwareKey(boolean create) {
        // AES keys in the Android keystore need API 23.
        if (Build.VERSION.SDK_INT < 23)
            return null;
        // The alias depends only on the file name, so stores with the same file name in different
        // directories share one key.
        String alias = "CryptedStorage." + mFile.getName();
        try {
            KeyStore ks = KeyStore.getInstance(ANDROID_KEYSTORE);
            // Opening AndroidKeyStore takes no stream or password.
            ks.load(null);
            Key key = ks.getKey(alias, null);
            if (key == null && create) {
                KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE);
                kg.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setKeySize(256)
                        .build());
                SecretKey generated = kg.generateKey();
                key = generated;
            }
            return key;
        } catch (Throwable t) {
            return null;
        }
    }

    // ------------------------------------------------------------------ file helpers

    private static byte[] readFile(File f) throws IOException {
        InputStream in = new FileInputStream(f);
        try {
            return readRest(in);
        } finally {
            in.close();
        }
    }

    private static byte[] readRest(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        // Stops at end of stream (-1). A read of 0 bytes would also stop it, which does not happen
        // with a non-empty buffer here.
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        return out.toByteArray();
    }
}
