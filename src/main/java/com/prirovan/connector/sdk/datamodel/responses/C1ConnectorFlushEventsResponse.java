package com.prirovan.connector.sdk.datamodel.responses;

import com.prirovan.connector.sdk.util.ModelPrinter;

/**
 * Answer to a batch of tracking events: the state of the device's event stream, e.g. "active" or "unknown_device".
 */
public class C1ConnectorFlushEventsResponse {

    /**
     * The status is a plain string, so a status not listed above passes through unchanged.
     */
    private String stream_status;

    public String getStream_status() {
        return stream_status;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
