/*
 * Builds the HTTP header map for a request from three sources, each behind its own switch: a fresh
 * request id, a User-Agent value flattened from a C1ConnectorUserAgent, and caller-supplied custom
 * fields. getActiveHeaders fills the reserved headers first and adds custom fields afterwards. A
 * custom entry whose key is already present is skipped with a warning. Custom keys lacking the
 * X-C1- prefix get it through sanitizeKey, which C1ConnectorUserAgent also uses for its own custom
 * fields.
 */
package com.prirovan.connector.sdk.model;

import com.prirovan.connector.sdk.logging.C1Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class C1ConnectorHttpHeader {
    // NOTE: custom header fields are prefixed with the X-C1- prefix
    public static final String C1_HEADER_PREFIX = "X-C1-";
    private static final String REQUEST_UID = "X-C1-Request-Id";
    private static final String USER_AGENT = "User-Agent";
    private Map<String, String> customFields;
    /**
     * The default agent has every field set to its placeholder; setUserAgent(null) drops the
     * User-Agent header.
     */
    private C1ConnectorUserAgent userAgent = new C1ConnectorUserAgent();
    private boolean isUserAgentEnabled = true;
    private boolean areCustomFieldsEnabled = true;
    private boolean isRequestIdEnable = true;

    /**
     * Puts the separator only between items: ["a","b","c"] with ", " gives "a, b, c", and an empty
     * list gives "".
     */
    private String join(List<String> list, String separator) {
        StringBuilder builder = new StringBuilder();

        String seperatorString = "";
        for (String s : list) {
            builder.append(seperatorString).append(s);
            seperatorString = separator;
        }

        return builder.toString();
    }

    /**
     * Adds the prefix once: "Tenant" becomes "X-C1-Tenant", and "X-C1-Tenant" is unchanged.
     * startsWith is case-sensitive, so "x-c1-Tenant" becomes "X-C1-x-c1-Tenant". A null key throws
     * NullPointerException.
     */
    static String sanitizeKey(String key) {
        if(!key.startsWith(C1_HEADER_PREFIX)) {
            return C1_HEADER_PREFIX + key;
        }

        return key;
    }

    public Map<String, String> getActiveHeaders() {
        HashMap<String, String> activeFields = new HashMap<>();

        if(isRequestIdEnable) {
            // A new UUID on every call, so each call to getActiveHeaders yields a different
            // request id.
            activeFields.put(REQUEST_UID, UUID.randomUUID().toString());
        }

        if(isUserAgentEnabled && userAgent != null) {
            Map<String, String> userAgentMap = userAgent.getAllActiveFields();
            // An empty agent map leaves User-Agent out entirely rather than sending an empty
            // value.
            if(!userAgentMap.isEmpty()) {
                ArrayList<String> userAgentArray = new ArrayList<>();
                for(Map.Entry<String, String> entry: userAgentMap.entrySet()) {
                    String binding = entry.getKey() + ":" + entry.getValue();
                    userAgentArray.add(binding);
                }
                // For example, {app: Shop, version: 2} gives "app:Shop, version:2". Pair order
                // follows HashMap iteration, not insertion.
                String userAgentValue = join(userAgentArray, ", ");
                activeFields.put(USER_AGENT, userAgentValue);
            }
        }

        if(areCustomFieldsEnabled && customFields != null) {
            for(Map.Entry<String, String> entry: customFields.entrySet()) {
                // The key is compared as given, before the prefix is added, against the headers
                // already collected.
                if(activeFields.containsKey(entry.getKey())) {
                    String warning = "Ignoring redundant HTTP header field '"
                                     + entry.getKey()
                                     + "' with value '"
                                     + entry.getValue()
                                     + "'. Reason: reserved header name.";

                    C1Logger.warn(warning);
                }
                else {
                    activeFields.put(sanitizeKey(entry.getKey()), entry.getValue());
                }
            }
        }

        return activeFields;
    }

    public Map<String, String> getCustomFields() {
        return customFields;
    }

    public C1ConnectorUserAgent getUserAgent() {
        return userAgent;
    }

    public boolean isAreCustomFieldsEnabled() {
        return areCustomFieldsEnabled;
    }

    public boolean isRequestIdEnable() {
        return isRequestIdEnable;
    }

    public boolean isUserAgentEnabled() {
        return isUserAgentEnabled;
    }

    public void setAreCustomFieldsEnabled(boolean areCustomFieldsEnabled) {
        this.areCustomFieldsEnabled = areCustomFieldsEnabled;
    }

    /**
     * Keeps the caller's map itself, so later changes to it show up in the next getActiveHeaders.
     */
    public void setCustomFields(Map<String, String> customFields) {
        this.customFields = customFields;
    }

    public void setRequestIdEnable(boolean requestIdEnable) {
        isRequestIdEnable = requestIdEnable;
    }

    public void setUserAgent(C1ConnectorUserAgent userAgent) {
        this.userAgent = userAgent;
    }

    public void setUserAgentEnabled(boolean userAgentEnabled) {
        isUserAgentEnabled = userAgentEnabled;
    }
}
