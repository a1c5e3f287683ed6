package com.prirovan.connector.sdk.web;

import android.util.Pair;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Request;
import okhttp3.RequestBody;
import okio.Buffer;

/**
 * Signed security headers of the C1 requests. A request is signed with HMAC-SHA256 under the
 * client secret over
 * <pre>METHOD \n path?query \n timestamp \n md5(body)</pre>
 * and sent with the client key and the timestamp (seconds), so the server can check it and reject
 * requests whose time deviates too far from its own.
 */
public class NetworkSecurity {

    public static final String HEADER_CLIENT_KEY = "X-C1-Client-Key";
    public static final String HEADER_TIMESTAMP = "X-C1-Timestamp";
    public static final String HEADER_SIGNATURE = "X-C1-Signature";

    private static final String HMAC_ALGORITHM = "HmacSHA256";

    private NetworkSecurity() {
    }

    /**
     * @param time time of the request in milliseconds since the epoch, from the time provider
     * @return the header names and values to set on the request
     * @throws IOException when no client key or secret is set, or the body cannot be read
     */
    public static List<Pair<String, String>> generateHeader(Request request, String clientKey, String clientSecret, long time) throws IOException {
        // An empty secret could not serve as an HMAC key anyway, since SecretKeySpec rejects empty
        // keys with IllegalArgumentException. Here it fails as IOException, like the other signing
        // errors.
        if (clientKey == null || clientKey.isEmpty() || clientSecret == null || clientSecret.isEmpty()) {
            throw new IOException("Security header needs a client key and a client secret");
        }

        // Whole seconds, truncated. For example, 1234999 ms gives "1234".
        String timestamp = String.valueOf(time / 1000);
        // The encoded forms are used, so the signature covers the path and query as they go over
        // the wire. A null query adds no "?".
        String query = request.url().encodedQuery();
        String target = request.url().encodedPath() + (query != null ? "?" + query : "");
        // A missing body is hashed as "", so a GET signs md5("") in the last line. The body is
        // read completely into memory.
        String content = request.method() + "\n" + target + "\n" + timestamp + "\n" + generateMD5(readBody(request.body()));

        String signature;
        try {
            Mac mac = Mac.getInstance(HMAC_ALGORITHM);
            mac.init(new SecretKeySpec(clientSecret.getBytes(StandardCharsets.UTF_8), HMAC_ALGORITHM));
            // SHA-256 gives 32 bytes, so the header holds 64 lower-case hex digits.
            signature = toHex(mac.doFinal(content.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            throw new IOException("Request could not be signed", e);
        }

        // Order: client key, timestamp, signature.
        List<Pair<String, String>> header = new ArrayList<>();
        header.add(Pair.create(HEADER_CLIENT_KEY, clientKey));
        header.add(Pair.create(HEADER_TIMESTAMP, timestamp));
        header.add(Pair.create(HEADER_SIGNATURE, signature));
        return header;
    }

    /**
     * @return the MD5 hash of the UTF-8 text as 32 lower-case hex digits; null counts as ""
     */
    public static String generateMD5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // 16 digest bytes give 32 hex digits; null and "" both give
            // d41d8cd98f00b204e9800998ecf8427e.
            return toHex(digest.digest((text == null ? "" : text).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java and Android runtime provides MD5.
            throw new IllegalStateException(e);
        }
    }

    private static String readBody(RequestBody body) throws IOException {
        if (body == null) {
            return "";
        }
        Buffer buffer = new Buffer();
        // The body is written into a copy buffer; readUtf8 then drains that buffer, not the
        // request.
        body.writeTo(buffer);
        return buffer.readUtf8();
    }

    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Two digits per byte, high nibble first. Masking with 0xf drops the sign extension,
            // so byte -1 gives "ff", not a negative digit.
            builder.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return builder.toString();
    }
}
