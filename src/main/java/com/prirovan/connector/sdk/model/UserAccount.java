package com.prirovan.connector.sdk.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.prirovan.connector.sdk.util.ModelPrinter;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * User account section within the database.
 * Map user properties to value
 */
class UserAccount implements Account<String, String> {
    private static final String DB_NAME = "com.prirovan.connector.sdk";

    /**
     * All instances share one preferences file under this name, in private mode.
     */
    private SharedPreferences mSharedPreferences;

    /**
     * Underlying Android editor for shared preferences object
     */
    private SharedPreferences.Editor mEditor;

    /**
     * Create key-value storage for user account properties using the
     * given context
     *
     * @param context Valid Android context
     */
    public UserAccount(Context context) {
        mSharedPreferences = context.getSharedPreferences(DB_NAME, Context.MODE_PRIVATE);
        // A single editor is reused for every change, and each operation commits it synchronously.
        mEditor = mSharedPreferences.edit();
    }

    /**
     * Delete the property entries within the user account
     *
     * @param keys Names of properties to remove
     */
    @Override
    public void delete(String... keys) {
        for (String key : keys) {
            // Each key is committed on its own, so one disk write happens per key.
            mEditor.remove(key).commit();
        }
    }

    /**
     * Remove all user account properties
     */
    @Override
    public void deleteAll() {
        mEditor.clear().commit();
    }

    /**
     * Remove all entries except properties named in the parameter
     *
     * @param keys Name of properties to exclude from deletion
     */
    @Override
    public void deleteExcept(String... keys) {
        List<String> exists = Arrays.asList(keys);
        // getAll returns a snapshot, so removing entries through the editor does not disturb this
        // iteration.
        Map<String, ?> entries = mSharedPreferences.getAll();
        for(Map.Entry<String, ?> entry: entries.entrySet()) {
            // Names listed in keys that have no stored entry are simply ignored.
            if (!exists.contains(entry.getKey())) {
                mEditor.remove(entry.getKey()).commit();
            }
        }
    }

    /**
     * Get all user account properties
     *
     * @return Hashmap for all user account properties
     */
    @Override
    public Map<String, String> getDataAll() {
        // This unchecked cast assumes every stored value is a String, as putData writes.
        return (Map<String, String>) mSharedPreferences.getAll();
    }

    /**
     * All metadata of this object in stringified format
     *
     * @return All class properties in JSON format
     */
    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }

    /**
     * Extract the value of the given property
     *
     * @param key User account property
     * @return Valid property or null otherwise
     */
    @Override
    public String getData(String key) {
        // A missing key returns null.
        return mSharedPreferences.getString(key, null);
    }

    /**
     * Update the value of a given key
     *
     * @param key   User property
     * @param value Value to set the key
     */
    @Override
    public void putData(String key, String value) {
        mEditor.putString(key, value);
        mEditor.commit();
    }
}
