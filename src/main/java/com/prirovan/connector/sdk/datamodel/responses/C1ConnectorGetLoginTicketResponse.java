package com.prirovan.connector.sdk.datamodel.responses;

import com.prirovan.connector.sdk.util.ModelPrinter;

/**
 * A new login ticket for the next session login.
 */
public class C1ConnectorGetLoginTicketResponse {

    /**
     * Only the JSON reader fills this field; it is null when the answer lacks login_ticket.
     */
    private String login_ticket;

    public String getLogin_ticket() {
        return login_ticket;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
