package com.prirovan.connector.sdk.datamodel.parameter;

/**
 * Body of a new bookmark: the location inside the document.
 */
public class BookmarkParameterInfo {

    private String location;

    public BookmarkParameterInfo(String location) {
        this.location = location;
    }
}
