/*
 * Holds a single C1ConnectorSettings reference that code in this package reads and replaces
 * through plain accessors, with no checks and no copying.
 */
package com.prirovan.connector.sdk.logging;

import com.prirovan.connector.sdk.model.C1ConnectorSettings;

// NOTE: accessible only within the package.
final class C1ConnectorSettingsReferenceImpl {
    private C1ConnectorSettings connectorSettings;

    C1ConnectorSettings getConnectorSettings() {
        return connectorSettings;
    }

    void setConnectorSettings(C1ConnectorSettings connectorSettings) {
        this.connectorSettings = connectorSettings;
    }
}
