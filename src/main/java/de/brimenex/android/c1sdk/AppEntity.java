/*
 * Holds the connector settings built during C1 initialization and reads from them whether the
 * network security header is enabled.
 */
package de.brimenex.android.c1sdk;

import com.prirovan.connector.sdk.model.C1ConnectorSettings;

public class AppEntity {

    private C1ConnectorSettings connectorSettings;

    /// C1 connector settings
    public C1ConnectorSettings getC1ConnectorSettings(){
        return this.connectorSettings;
    }

    public boolean isNetworkSecurityEnabled() {
        // Throws NullPointerException if called before setPreconditionModel has stored settings.
        return this.connectorSettings.isNetworkSecurityHeaderEnabled();
    }

    public void setPreconditionModel(C1ConnectorSettings connectorSettings) {
        this.connectorSettings = connectorSettings;
    }
}
