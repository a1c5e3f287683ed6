package com.obnomex.p4p;

import com.obnomex.p4p.model.PdfDocument;

/**
 * Receives the result of {@link App#purchaseFreeIssue}.
 */
public interface FreeIssuePurchaseListener {

    /**
     * doc and tag are those passed to the purchase that succeeded.
     */
    void onFreeIssuePurchaseSuccess(PdfDocument doc, Object tag);

    /**
     * @param failed true if the purchase could not be carried out (communication or processing
     *               error), false if the server refused it
     */
    void onFreeIssuePurchaseFailed(PdfDocument doc, Object tag, boolean failed);
}
