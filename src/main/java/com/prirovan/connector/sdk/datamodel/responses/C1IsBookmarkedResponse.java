package com.prirovan.connector.sdk.datamodel.responses;

import com.prirovan.connector.sdk.util.ModelPrinter;

/**
 * Whether a document location is bookmarked. WebService derives it from the HTTP outcome.
 */
public class C1IsBookmarkedResponse {

    /**
     * This is a primitive, so an object built without a value reads as not bookmarked.
     */
    private boolean bookmarked;

    /**
     * For the JSON reader.
     */
    private C1IsBookmarkedResponse() {
    }

    public C1IsBookmarkedResponse(boolean bookmarked) {
        this.bookmarked = bookmarked;
    }

    public boolean isBookmarked() {
        return bookmarked;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
