package com.prirovan.connector.sdk.datamodel.responses;

import com.prirovan.connector.sdk.util.ModelPrinter;

/**
 * Content recommended for a user, tracking id or CMS id, by content id.
 */
public class C1ConnectorGetRecommendationResponse {

    /**
     * Content ids in the order the JSON lists them; null when the key is missing.
     */
    private String[] recommendations;

    public String[] getRecommendations() {
        return recommendations;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
