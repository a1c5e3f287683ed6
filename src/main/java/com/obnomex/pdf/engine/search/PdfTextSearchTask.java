package com.obnomex.pdf.engine.search;

import java.util.List;

/**
 * One running text search over all pages of an issue.
 */
public interface PdfTextSearchTask {

    /**
     * The results found so far; the complete list once {@link #isCompleted()} is true.
     */
    List<PdfTextSearchResult> getResults();

    String getSearchPhrase();

    /**
     * Results from getResults() are partial while this is false.
     */
    boolean isCompleted();

    /**
     * Callbacks made after this call go to the given listener.
     */
    void setListener(PdfTextSearchListener listener);

    /**
     * Stops the search; no further callbacks are made after the page being scanned.
     */
    void cancel();
}
