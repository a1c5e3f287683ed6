/*
 * Collects the fields that C1ConnectorHttpHeader flattens into the User-Agent header. Six named
 * fields start at the USE_SDK_PROVIDED_VALUE placeholder. getAllActiveFields maps each non-null
 * one to a short key, then adds custom fields, skipping any whose key is already taken and
 * prefixing the rest with X-C1-.
 */
package com.prirovan.connector.sdk.model;

import com.prirovan.connector.sdk.logging.C1Logger;

import java.util.HashMap;
import java.util.Map;

public class C1ConnectorUserAgent {
    /**
     * Public, static and not final, so any code can reassign it. Instances created afterwards take
     * the new value, while existing ones keep the reference they copied.
     */
    public static String USE_SDK_PROVIDED_VALUE = "useSdkProvidedValue";
    private Map<String, String> customFields;
    private String appName;
    private String appVersion;
    private String appBuild;
    private String platform;
    private String sdkVersion;
    private String locale;

    /**
     * With all six fields at the placeholder, the default active map has six entries: app,
     * version, build, platform, sdk and locale.
     */
    public C1ConnectorUserAgent() {
        appName = USE_SDK_PROVIDED_VALUE;
        appVersion = USE_SDK_PROVIDED_VALUE;
        appBuild = USE_SDK_PROVIDED_VALUE;
        platform = USE_SDK_PROVIDED_VALUE;
        sdkVersion = USE_SDK_PROVIDED_VALUE;
        locale = USE_SDK_PROVIDED_VALUE;
    }

    /**
     * A null field is omitted, so setting one to null removes it from the header. For custom
     * fields {"app": "X", "channel": "beta"}, "app" is skipped with a warning because that key is
     * taken, and "channel" is added as "X-C1-channel". The check uses the key before the prefix is
     * added.
     */
    public Map<String, String> getAllActiveFields() {
        HashMap<String, String> active = new HashMap<>();
        if(appName != null) {
            active.put("app", appName);
        }

        if(appVersion != null) {
            active.put("version", appVersion);
        }

        if(appBuild != null) {
            active.put("build", appBuild);
        }

        if(platform != null) {
            active.put("platform", platform);
        }

        if(sdkVersion != null) {
            active.put("sdk", sdkVersion);
        }

        if(locale != null) {
            active.put("locale", locale);
        }

        if(customFields != null) {
            for(Map.Entry<String, String> entry: customFields.entrySet()) {
                if(active.containsKey(entry.getKey())) {
                    String warning = "Ignoring redundant HTTP header field '"
                            + entry.getKey()
                            + "' with value '"
                            + entry.getValue()
                            + "'. Reason: reserved header name.";

                    C1Logger.warn(warning);
                }
                else {
                    active.put(C1ConnectorHttpHeader.sanitizeKey(entry.getKey()), entry.getValue());
                }
            }
        }

        return active;
    }

    public String getAppBuild() {
        return appBuild;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public Map<String, String> getCustomFields() {
        return customFields;
    }

    public String getLocale() {
        return locale;
    }

    public String getPlatform() {
        return platform;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public void setAppBuild(String appBuild) {
        this.appBuild = appBuild;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    /**
     * Keeps the caller's map itself, so later changes to it appear in the next getAllActiveFields.
     */
    public void setCustomFields(Map<String, String> customFields) {
        this.customFields = customFields;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }
}
