package com.prirovan.connector.sdk.model.entity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the request entities: holds the parameters of a request keyed by the constants of the
 * entity's parameter enum.
 *
 * @param <T> enum of the parameters this entity accepts
 */
public abstract class Entity<T extends Enum<T>> {

    /**
     * Insertion order is kept; putting a key again replaces its value but keeps its first
     * position.
     */
    protected final Map<T, String> mParamMap = new LinkedHashMap<>();

    /**
     * Sets a parameter; a null value keeps the parameter present without a value.
     */
    public Entity<T> putParam(T key, String value) {
        mParamMap.put(key, value);
        // Returns this entity so calls can be chained.
        return this;
    }
}
