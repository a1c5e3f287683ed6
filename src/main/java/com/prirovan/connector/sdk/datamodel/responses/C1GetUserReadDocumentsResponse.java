package com.prirovan.connector.sdk.datamodel.responses;

import java.util.Date;
import com.prirovan.connector.sdk.util.ModelPrinter;

/**
 * One document a user has read, with the time it was read.
 */
public class C1GetUserReadDocumentsResponse {

    private String document_id;
    private Date read_at;

    public String getDocument_id() {
        return document_id;
    }

    /**
     * This returns the held Date, which is mutable, so changing it changes this entry.
     */
    public Date getRead_at() {
        return read_at;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
