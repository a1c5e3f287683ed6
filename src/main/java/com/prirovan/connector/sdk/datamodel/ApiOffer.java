package com.prirovan.connector.sdk.datamodel;

import com.prirovan.connector.sdk.util.ModelPrinter;

/**
 * An offer of a store as the offer endpoint lists it.
 */
public class ApiOffer {

    private String offer_id;
    private String title;

    public String getOffer_id() {
        return offer_id;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
