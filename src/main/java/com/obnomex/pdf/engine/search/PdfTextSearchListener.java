package com.obnomex.pdf.engine.search;

import com.obnomex.pdf.engine.PdfRawPage;

import java.util.List;

/**
 * Progress callbacks of a running {@link PdfTextSearchTask}. They are called from the task's
 * thread, in the order: for each page pdfTextSearchOnPageScan, then pdfTextSearchOnNewResults;
 * finally pdfTextSearchOnSearchCompleted unless the task was cancelled.
 */
public interface PdfTextSearchListener {

    /**
     * A page is about to be scanned.
     *
     * @param results the results found so far
     */
    void pdfTextSearchOnPageScan(PdfTextSearchTask task, PdfRawPage page, List<PdfTextSearchResult> results);

    /**
     * @param newResults the results of the page just scanned (may be empty)
     * @param allResults every result found so far, the new ones included
     */
    void pdfTextSearchOnNewResults(PdfTextSearchTask task, List<PdfTextSearchResult> newResults, List<PdfTextSearchResult> allResults);

    /**
     * Not called when the task was cancelled, so do no required cleanup only here.
     */
    void pdfTextSearchOnSearchCompleted(PdfTextSearchTask task, List<PdfTextSearchResult> allResults);
}
