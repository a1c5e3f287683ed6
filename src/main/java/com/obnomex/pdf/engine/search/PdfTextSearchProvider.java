package com.obnomex.pdf.engine.search;

import java.util.List;

/**
 * Source of text search results for the pages of one issue.
 */
public interface PdfTextSearchProvider {

    /**
     * When false, expect null from searchText and scanPage.
     */
    boolean isSearchAvailable();

    /**
     * Starts a search over all pages and reports to the listener; returns null when the provider
     * cannot search.
     */
    PdfTextSearchTask searchText(String phrase, PdfTextSearchListener listener);

    /**
     * Searches one page synchronously and returns its matches; may return null when the provider
     * cannot search.
     */
    List<PdfTextSearchResult> scanPage(int rawPageIdx, String phrase);

    /**
     * Cancels the search started last.
     */
    void cancel();
}
