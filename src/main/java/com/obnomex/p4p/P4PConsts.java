package com.obnomex.p4p;

import java.net.URI;

/**
 * Engine-wide constants of the P4P platform: product prefixes, the P4P-Life tracking addresses,
 * the credentials of the in-app message service, the certificate pins of the content host and the
 * words of the payment verification answer.
 * <p>
 * Server addresses are not fixed here: they all derive from the Java system property
 * {@link #SERVER_PROPERTY} (default {@link #DEFAULT_SERVER}), the one setting that points the app
 * at its servers. Credentials and pins carry no working value, so the checks using them stay in
 * force.
 */
public class P4PConsts {

    /** Java system property holding the base address of the servers, e.g. "http://127.0.0.1:8080". */
    public static final String SERVER_PROPERTY = "brimenex.server";

    public static final String DEFAULT_SERVER = "http://localhost:8080";

    /**
     * A pin in valid OkHttp form whose hash (all zero bytes) matches no certificate, so a TLS
     * connection to the pinned host never passes the pinning check.
     */
    public static final String NO_MATCH_PIN = "sha256/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=";

    /**
     * Stays null until create() is called; users call create() first when it is null.
     */
    public static P4PConsts get = null;

    public final String FREE_ISSUE_PRODUCT_PREFFIX;

    public final String INAPP_MSG_HTTP_USER;
    public final String INAPP_MSG_HTTP_PASS;

    public final String PROD_CERT1_HOST;
    public final String PROD_CERT1_PIN1;
    public final String PROD_CERT1_PIN2;
    public final String PROD_CERT1_PIN3;

    public final String PROD_P4PLIFE_TRACKING_MAIN_URL;
    public final String STA_P4PLIFE_TRACKING_MAIN_URL;

    public final String VERIFY_WORD;
    public final String VERIFY_OK;
    public final String VERIFY_DISABLED;

    public static synchronized void create() {
        if (get == null)
            get = new P4PConsts();
    }

    /**
     * The base address of the servers without a trailing slash, read from {@link #SERVER_PROPERTY}.
     */
    public static String serverBaseUrl() {
        String url = System.getProperty(SERVER_PROPERTY);
        // An unset or blank property falls back to DEFAULT_SERVER.
        if (url == null || url.trim().length() == 0)
            url = DEFAULT_SERVER;
        url = url.trim();
        while (url.endsWith("/"))
            url = url.substring(0, url.length() - 1);
        return url;
    }

    protected P4PConsts() {
        final String server = serverBaseUrl();

        FREE_ISSUE_PRODUCT_PREFFIX = "FreeIssue.";

        // no working credentials: the in-app message service keeps its authentication
        INAPP_MSG_HTTP_USER = "";
        INAPP_MSG_HTTP_PASS = "";

        String host = null;
        try {
            host = new URI(server).getHost();
        } catch (Throwable ignore) {
        }
        // An address that cannot be parsed, or has no host, leaves the pinned host at localhost.
        PROD_CERT1_HOST = host != null ? host : "localhost";
        PROD_CERT1_PIN1 = NO_MATCH_PIN;
        PROD_CERT1_PIN2 = NO_MATCH_PIN;
        PROD_CERT1_PIN3 = NO_MATCH_PIN;

        // the tracking config is read from <url><applicationId>.config.json
        PROD_P4PLIFE_TRACKING_MAIN_URL = server + "/p4plife/tracking/";
        // Production and staging tracking use the same address on the configured server.
        STA_P4PLIFE_TRACKING_MAIN_URL = server + "/p4plife/tracking/";

        VERIFY_WORD = "verify";
        VERIFY_OK = "ok";
        VERIFY_DISABLED = "disabled";
    }
}
