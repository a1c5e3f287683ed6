package com.obnomex.analytics;

import java.util.Map;

/**
 * What the app tells {@link P4PLifeTracker} about the installation when events are sent.
 */
public interface AppInstanceDataProvider {

    /**
     * @throws IllegalStateException while the UDID is not known yet
     */
    String getUDID() throws IllegalStateException;

    /**
     * Puts the app's own parameters (app id, push state, ...) into the map sent with the events.
     *
     * @throws IllegalStateException while the values are not known yet
     */
    void setupP4PLifeTrackingCustomParams(Map<String, Object> params) throws IllegalStateException;
}
