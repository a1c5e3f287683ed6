package com.prirovan.connector.sdk.model.entity;

/**
 * Master data fields of a user. The lower-cased constant name is the field name on the wire,
 * e.g. FIRST_NAME is sent as "first_name".
 */
public class UserMasterEntity<T extends Enum<T>> extends ManagerEntity<T> {

    /**
     * Enum constants are process-wide singletons, so a value set through initValue is shared by
     * every user of that constant until it is set again.
     */
    public enum Data {

        /**
         * Renaming a constant changes the field name sent, e.g. ZIPCODE goes out as "zipcode".
         */
        SALUTATION, TITLE, FIRST_NAME, LAST_NAME, EMAIL, PHONE, BIRTHDAY, STREET, STREET_NUMBER, ZIPCODE, CITY, COUNTRY, COMPANY;

        private String mValue;

        public String getValue() {
            return mValue;
        }

        /**
         * Returns the same constant; the value stays null until set.
         */
        public Data initValue(String value) {
            mValue = value;
            return this;
        }
    }
}
