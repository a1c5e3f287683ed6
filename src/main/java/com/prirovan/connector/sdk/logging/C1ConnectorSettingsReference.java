package com.prirovan.connector.sdk.logging;

import com.prirovan.connector.sdk.model.C1ConnectorSettings;

/**
 * Process-wide access to the settings of the running connector, e.g. for the log screens that
 * edit its log settings in place. Holds null until a connector was created.
 */
public final class C1ConnectorSettingsReference {

    private static final C1ConnectorSettingsReferenceImpl REFERENCE = new C1ConnectorSettingsReferenceImpl();

    private C1ConnectorSettingsReference() {
    }

    /**
     * Both methods lock the class, so settings set on one thread are seen by readers on any other
     * thread.
     */
    public static synchronized C1ConnectorSettings getC1ConnectorSettings() {
        return REFERENCE.getConnectorSettings();
    }

    public static synchronized void setC1ConnectorSettings(C1ConnectorSettings connectorSettings) {
        REFERENCE.setConnectorSettings(connectorSettings);
    }
}
