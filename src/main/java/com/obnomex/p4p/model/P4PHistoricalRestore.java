/*
 * Builds a PdfPlaces from a JSON string, using the current settings' country code. A parse failure
 * makes fromJSON return null.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.Settings;

public class P4PHistoricalRestore {


    private PdfPlaces pdfPlaces;
   private P4PHistoricalRestore() {

    }

    public static P4PHistoricalRestore fromJSON(String s) {
        try {
            P4PHistoricalRestore p4PHistoricalRestore = new P4PHistoricalRestore();
            p4PHistoricalRestore.pdfPlaces = PdfPlaces.fromJSON(s, Settings.get().getCountryCode());
            return p4PHistoricalRestore;
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }

    }

    public PdfPlaces getPdfPlaces() {
        return pdfPlaces;
    }

    public boolean isEmpty() {
       // Empty when parsing gave no places or the places hold no documents.
       return (pdfPlaces == null || pdfPlaces.getAllDocs().isEmpty());
    }
}
