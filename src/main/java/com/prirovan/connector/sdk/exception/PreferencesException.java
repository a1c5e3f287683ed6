/*
 * An exception whose message is one of a fixed set of texts chosen through Occasion, optionally
 * carrying the key and value that caused it. It also offers static checks that callers can run
 * before throwing it, which reject a missing or blank key or value. Key and value are kept only
 * for reporting, through the getters and toString.
 */
package com.prirovan.connector.sdk.exception;

public class PreferencesException extends Exception {

    private String mKey;
    private String mValue;

    public enum Occasion {

        MANDATORY("Please define mandatory values."),
        URI_PATH("URI path is wrong formatted. Please pass mandatory values."),
        URI_INSPECT("Base URL is mandatory and must be valid e.g. http://sub.domain.com/path/path"),
        SECURITY_API("Enabling security needs a valid API Key and Secret. " +
                "These values cannot be null or empty."),
        TRACK_EVENT_EMPTY("Track events are empty. Please define at least one track entity."),
        REGISTER_DEVICE_TRACKED("Register device already called. Tracking ID is persisted for the current device.");

        private String mValue;

        Occasion(String occasion) {
            mValue = occasion;
        }

        public String getValue() {
            return mValue;
        }
    }

    /**
     * Key and value are stored as empty strings, so toString then prints "Value: null" for the
     * value but an empty key.
     */
    public PreferencesException(Occasion occasion) {
        this(occasion, "", "");
    }

    public PreferencesException(Occasion occasion, String key, String value) {
        super(occasion.getValue());
        mKey = key;
        mValue = value;
    }

    public static boolean isValid(String key, String value) {

        if (!isValidKey(key)) {
            return false;
        }
        // Whitespace-only text counts as missing, so a value of "  " fails just like null or "".
        if (value == null || value.trim().length() == 0) {
            return false;
        }

        return true;
    }

    /**
     * Specialized method for validation a boolean value. Just check
     * for null values.
     */
    public static boolean isValidBool(String key, Boolean value) {
        // Besides the null check described above, the key must also be non-blank.
        if (!isValidKey(key)) {
            return false;
        }
        if (value == null) {
            return false;
        }

        return true;
    }

    /**
     * Shared by both checks: a key that is null, empty or whitespace-only is rejected.
     */
    private static boolean isValidKey(String key) {

        if (key == null || key.trim().length() == 0) {
            return false;
        }

        return true;
    }

    public String getKey() {
        return mKey;
    }

    public String getValue() {
        return mValue;
    }

    @Override
    public String toString() {
        // An empty value is shown as null. The field itself is overwritten, so getValue also
        // returns null after this call.
        mValue = (mValue == null || mValue.length() == 0) ? null : mValue;
        return getMessage() + "\n" +
                "Key: " + mKey + ", Value: " + mValue;
    }
}
