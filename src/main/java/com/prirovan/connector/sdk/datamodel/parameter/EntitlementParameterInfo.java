package com.prirovan.connector.sdk.datamodel.parameter;

import com.prirovan.connector.sdk.model.entity.EntitlementEntity;

import java.util.HashMap;
import java.util.Map;

/**
 * Filters of an entitlement query, sent as query parameters. Each filter is an
 * EntitlementEntity.Retrieve constant whose value initValue formatted as "key=value".
 */
public class EntitlementParameterInfo {

    private final HashMap<String, String> queryMap = new HashMap<>();

    /**
     * A filter without a value (initValue never called) or without "=" is left out.
     */
    public EntitlementParameterInfo(EntitlementEntity.Retrieve... filters) {
        for (EntitlementEntity.Retrieve filter : filters) {
            String pair = filter.getValue();
            int separator = pair == null ? -1 : pair.indexOf('=');
            // A separator above zero also drops a pair that starts with "=". For example,
            // "store_id=abc" gives store_id→abc and "a=b=c" gives a→"b=c".
            if (separator > 0) {
                // A later filter with the same key replaces an earlier one; with no filters the
                // map stays empty.
                queryMap.put(pair.substring(0, separator), pair.substring(separator + 1));
            }
        }
    }

    /**
     * A copy, so a caller cannot change the filters of this object.
     */
    public Map<String, String> getQueryMap() {
        return new HashMap<>(queryMap);
    }
}
