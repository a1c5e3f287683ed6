package com.prirovan.connector.sdk.model.product;

/**
 * When the connector refreshes the in-app offers from the backend and the store: on start (when
 * the refresh listener is set), on every resume of the app, or only when the app asks for it.
 */
public enum C1ConnectorProductSyncTrigger {
    /**
     * These strings are matched against the settings value, so changing one changes which settings
     * select it.
     */
    START("start"),
    RESUME("resume"),
    MANUAL("manual");

    private final String value;

    C1ConnectorProductSyncTrigger(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Maps the settings value (case-insensitive) to its trigger; unknown values give MANUAL, so
     * nothing is refreshed without being asked for.
     */
    public static C1ConnectorProductSyncTrigger fromString(String value) {
        if (value != null) {
            for (C1ConnectorProductSyncTrigger trigger : values()) {
                // Only the input is trimmed, e.g. " Resume " gives RESUME.
                if (trigger.value.equalsIgnoreCase(value.trim())) {
                    return trigger;
                }
            }
        }
        // Also reached for null, empty or misspelled values.
        return MANUAL;
    }
}
