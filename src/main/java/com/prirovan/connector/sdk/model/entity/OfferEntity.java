/*
 * Lists the offer query keys; each key can be bound to a value and read back as a formatted
 * string, and toString delegates to ModelPrinter.
 */
package com.prirovan.connector.sdk.model.entity;

import shared.support.util.text.PdfPlacesProvider;

import com.prirovan.connector.sdk.util.ModelPrinter;

public class OfferEntity<T extends Enum<T>> extends ManagerEntity<T> {

    public enum Offer{

        REFERRER("referrer"), ORIGIN("origin"), MODE("mode"), STORE("store"), DEVICE_CLASS("device_class"), OS_TYPE("os_type"), APP_ID("app_id"), OWNED_OFFER_ID("owned_offer_ID");

        private String mValueFormatted;
        private String mValue;

        Offer(String value){
            mValue = value;
        }

        public String getValue(){
            return mValueFormatted;
        }

        /**
         * Builds a format pattern from the key and "=%s", then substitutes value into it. The
         * result lives on the shared enum constant, so the last call wins for every caller.
         * getValue returns null before any call.
         */
        public Offer initValue(String value){
            mValueFormatted = String.format(PdfPlacesProvider.buildFormatPattern(new StringBuilder(), mValue, "=%s"), value);
            return this;
        }
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
