/*
 * Encrypts and decrypts strings with AES through Cipher.getInstance("AES"), which uses the
 * provider's default mode and padding, with Base64 text outside; both directions return null on
 * any failure. genPaddedPass shapes raw key material into a 16-, 24- or 32-byte AES key.
 * trustManagerForCertificates parses PEM certificates into a fresh in-memory KeyStore and builds
 * an X509TrustManager from it.
 */
package com.obnomex.util;

import android.util.Base64;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Collection;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okio.Buffer;

public class CryptoUtil {

    /**
     * Charset name used for both directions of the byte and string conversion.
     */
    public static final String UTF8 = new String(new char[] { 'u', 't', 'f', '-', '8' });

    public static final String AES = new String(new char[] { 'A', 'E', 'S' });

    /**
     * Reverses encryptString: Base64-decode, AES-decrypt with the key bytes, then read as UTF-8. A
     * wrong key, bad Base64, bad padding or a key length AES rejects all give null.
     */
    public static String decryptString(final String enc, final byte[] pass) {

        try {

            // we convert the raw content (text) ...
            // ... from base64 to byte array (byte[])
            byte[] content = Base64.decode(enc, Base64.DEFAULT);

            SecretKeySpec skeySpec = new SecretKeySpec(pass, CryptoUtil.AES);
            // Instantiate the cipher
            Cipher cipher = Cipher.getInstance(CryptoUtil.AES);

            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            byte[] original = cipher.doFinal(content);
            return new String(original, CryptoUtil.UTF8);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * The key must be 16, 24 or 32 bytes long, as genPaddedPass produces. The output uses
     * Base64.DEFAULT, which inserts line breaks into long results.
     */
    public static String encryptString(final String plain, final byte[] pass) {

        try {

            SecretKeySpec skeySpec = new SecretKeySpec(pass, CryptoUtil.AES);
            // Instantiate the cipher
            Cipher cipher = Cipher.getInstance(CryptoUtil.AES);
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            byte[] encryptedDataBytes = cipher.doFinal(plain.getBytes(CryptoUtil.UTF8));
            return Base64.encodeToString(encryptedDataBytes, Base64.DEFAULT);

        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Keeps the first 32, 24 or 16 bytes when the input is longer than that size, and otherwise
     * zero-pads it to 16. Examples: 40 bytes keep 32; exactly 32 bytes fall to the 24 branch and
     * keep 24; 20 keep 16; 10 become 16 with six trailing zeros. A null input throws.
     */
    public static byte[] genPaddedPass(byte[] data) {
        byte[] pass;
        if (data.length > 32) {
            pass = new byte[32];
            System.arraycopy(data, 0, pass, 0, 32);
        } else if (data.length > 24) {
            pass = new byte[24];
            System.arraycopy(data, 0, pass, 0, 24);
        } else if (data.length > 16) {
            pass = new byte[16];
            System.arraycopy(data, 0, pass, 0, 16);
        } else {
            pass = new byte[16];
            Arrays.fill(pass, (byte) 0);
            System.arraycopy(data, 0, pass, 0, data.length);
        }
        return pass;
    }

    /**
     * Returns a trust manager that trusts {@code certificates} and none other.
     *
     * @throws GeneralSecurityException
     *             if the certificates could not be parsed.
     */
    @SuppressWarnings(value = "unchecked")
    public static X509TrustManager trustManagerForCertificates(char[] pass, String... certificates)
            throws GeneralSecurityException {
        // The PEM strings are joined into one buffer so the factory reads them as one stream; one
        // string may hold several certificates.
        Buffer certificatesData = new Buffer();
        for (int i = 0; i < certificates.length; i++) {
            certificatesData.writeUtf8(certificates[i]);
        }
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        Collection<? extends Certificate> certificates2 = certificateFactory
                .generateCertificates(certificatesData.inputStream());
        if (certificates2.isEmpty()) {
            throw new IllegalArgumentException("expected non-empty set of trusted certificates");
        }

        // Put the certificates a key store.
        char[] password = pass;
        KeyStore keyStore = null;
        try {
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // By convention, 'null' creates an empty key store.
            keyStore.load(null, password);
        } catch (IOException err) {
            throw new AssertionError(err);
        }
        // Aliases are "0", "1", and so on in parse order, so each certificate gets its own entry.
        int index = 0;
        for (Certificate certificate : certificates2) {
            String certificateAlias = Integer.toString(index++);
            keyStore.setCertificateEntry(certificateAlias, certificate);
        }

        // Use it to build an X509 trust manager.
        KeyManagerFactory keyManagerFactory = KeyManagerFactory
                .getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, password);
        TrustManagerFactory trustManagerFactory = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore);
        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
        // Exactly one X509 trust manager is expected from the factory; anything else throws.
        if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
            throw new IllegalStateException("Unexpected default trust managers:"
                    + Arrays.toString(trustManagers));
        }
        return (X509TrustManager) trustManagers[0];
    }
}
