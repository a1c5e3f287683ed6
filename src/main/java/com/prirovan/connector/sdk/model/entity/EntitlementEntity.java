/*
 * Provides a STORE_ID retrieval key that can be bound to a value and read back as a formatted
 * parameter string; toString delegates to ModelPrinter.
 */
package com.prirovan.connector.sdk.model.entity;

import shared.support.util.text.PdfPlacesProvider;

import com.prirovan.connector.sdk.util.ModelPrinter;

public class EntitlementEntity<T extends Enum<T>> extends ManagerEntity<T>{

    public enum Retrieve{

        STORE_ID("store_id");

        private String mValue;
        private String mKey;

        Retrieve(String value){
            mKey = value;
        }

        public String getValue(){
            return mValue;
        }

        /**
         * getValue returns null until this runs. Enum constants are single shared instances, so
         * each call overwrites the value seen by every user of STORE_ID.
         */
        public Retrieve initValue(String value){
            mValue = String.format(PdfPlacesProvider.buildFormatPattern(new StringBuilder(), mKey, "=%s"), value);
            return this;
        }
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
