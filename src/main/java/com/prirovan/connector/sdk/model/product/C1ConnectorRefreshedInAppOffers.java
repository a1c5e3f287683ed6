package com.prirovan.connector.sdk.model.product;

import com.prirovan.connector.sdk.datamodel.responses.C1ConnectorGetInAppOffersResponse;

/**
 * Result handed to the in-app offer refresh listener: the offers, why they were refreshed and
 * whether they come from the offline cache because the backend could not be reached.
 */
public class C1ConnectorRefreshedInAppOffers {

    /**
     * Set once in the constructor and never checked for null.
     */
    private final C1ConnectorGetInAppOffersResponse response;
    /**
     * Tells which of START, RESUME or MANUAL caused this refresh.
     */
    private final C1ConnectorProductSyncTrigger trigger;
    private final boolean fromCache;

    public C1ConnectorRefreshedInAppOffers(C1ConnectorGetInAppOffersResponse response,
                                           C1ConnectorProductSyncTrigger trigger,
                                           boolean fromCache) {
        this.response = response;
        this.trigger = trigger;
        this.fromCache = fromCache;
    }

    public C1ConnectorGetInAppOffersResponse getResponse() {
        return response;
    }

    public C1ConnectorProductSyncTrigger getTrigger() {
        return trigger;
    }

    public boolean isFromCache() {
        return fromCache;
    }
}
