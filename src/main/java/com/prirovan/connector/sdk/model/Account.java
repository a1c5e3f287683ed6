package com.prirovan.connector.sdk.model;

import java.util.Map;

/**
 * Key-value storage of account properties.
 *
 * @param <K> property name type
 * @param <V> property value type
 */
public interface Account<K, V> {

    /**
     * These are varargs, so an implementation must cope with being called with no keys.
     */
    void delete(K... keys);

    void deleteAll();

    void deleteExcept(K... keys);

    Map<K, V> getDataAll();

    V getData(K key);

    void putData(K key, V value);
}
