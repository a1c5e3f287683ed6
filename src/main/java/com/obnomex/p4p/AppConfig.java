package com.obnomex.p4p;

import android.content.Context;

/**
 * Access to the app configuration for code that runs after start-up. Every call acts on the
 * current {@link C#get}, the configuration App.onCreate sets up, so values set here (the company
 * id and the URL templates built from it) are the ones the rest of the app reads from C.get.
 */
public class AppConfig {

    /**
     * Shared instance; the constructor is protected, so only subclasses can make more.
     */
    public static final AppConfig get = new AppConfig();

    protected AppConfig() {
    }

    protected C config() {
        C c = C.get;
        // Fails at once when called before App.onCreate set up C.get, instead of failing later on
        // a null.
        if (c == null)
            throw new IllegalStateException("C.get is not set up yet");
        return c;
    }

    /**
     * Sets the company id and builds the cover, thumbnail and issue zip URL templates from it.
     */
    public void setCompanyID(int cid) {
        config().setCompanyID(cid);
    }

    public String getAppVersion(Context context) {
        return config().getAppVersion(context);
    }

    public void setDownloadsReportingEnabled(boolean enabled) {
        config().setDownloadsReportingEnabled(enabled);
    }
}
