package com.prirovan.connector.sdk.datamodel.responses;

import java.util.Date;
import com.prirovan.connector.sdk.util.ModelPrinter;

/**
 * One bookmark of a user in a content: the document and the location in it.
 */
public class C1GetBookmarksResponse {

    private String document_id;
    private String location;
    private Date created;

    public String getDocument_id() {
        return document_id;
    }

    public String getLocation() {
        return location;
    }

    /**
     * This returns the held Date, which is mutable, so a caller changing it changes this bookmark.
     */
    public Date getCreated() {
        return created;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
