package com.prirovan.connector.sdk.datamodel.responses;

import com.prirovan.connector.sdk.util.ModelPrinter;

/**
 * A new service ticket for a service session login.
 */
public class C1ConnectorGetServiceTicketResponse {

    /**
     * Only the JSON reader fills this field; it is null when the answer lacks service_ticket.
     */
    private String service_ticket;

    public String getService_ticket() {
        return service_ticket;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
