package com.obnomex.p4p.model;

/**
 * Decides whether a document may be opened. AboModel is one, and it consults the filters added to
 * it with addTmpDocAccess (external subscriptions, app specific rules).
 */
public interface DocAccessFilter {

    /**
     * True when this filter lets the document be opened.
     */
    boolean hasDocAccess(PdfDocument doc);

    /**
     * Product ids that grant the access, for tracking. An empty array when there is no access.
     */
    String[] getDocAccessProducts(PdfDocument doc);
}
