package com.prirovan.connector.sdk.datamodel.responses;

import com.prirovan.connector.sdk.util.ModelPrinter;

/**
 * The tracking id of this device, from the service or from the stored value.
 */
public class C1ConnectorTrackingIdResponse {

    private String tracking_id;

    /**
     * For the JSON reader.
     */
    private C1ConnectorTrackingIdResponse() {
    }

    /**
     * The answer has the same shape whether the id came from the service or from storage, so
     * callers cannot tell the two apart.
     */
    public C1ConnectorTrackingIdResponse(String trackingId) {
        this.tracking_id = trackingId;
    }

    public String getTracking_id() {
        return tracking_id;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
