package com.prirovan.connector.sdk.remoting;

/**
 * How user calls name the user: by the user id argument (UNDEFINED, the default), or by the stored
 * JSON web token (JWT). The value is what the settings persist.
 */
public enum C1ConnectorSessionMode {
    UNDEFINED("undefined"),
    JWT("jwt");

    /**
     * Not final, so initValue can replace what getValue returns, and with it what the settings
     * persist.
     */
    private String value;

    C1ConnectorSessionMode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Sets the value of this constant. Enum constants are shared, so the value applies wherever the
     * constant is used.
     */
    public C1ConnectorSessionMode initValue(String value) {
        this.value = value;
        return this;
    }
}
