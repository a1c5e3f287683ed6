package com.prirovan.connector.sdk.model.entity;

/**
 * Query parameters for reading the opt-ins of a user.
 */
public class OptInEntity<T extends Enum<T>> extends ManagerEntity<T> {

    /**
     * Enum constants are process-wide singletons, so a value set through initValue is shared by
     * every user of that constant until it is set again.
     */
    public enum Retrieve {

        /**
         * The keys are the query parameter names; a value stays null until initValue is called.
         */
        OPT_IN_ID("optin_id"), SERVICE_ID("service_id"), STORE_ID("store_id");

        private final String mKey;
        private String mValue;

        Retrieve(String key) {
            mKey = key;
        }

        public String getKey() {
            return mKey;
        }

        public String getValue() {
            return mValue;
        }

        /**
         * Returns the same constant, so it can be set and used in one expression.
         */
        public Retrieve initValue(String value) {
            mValue = value;
            return this;
        }
    }
}
