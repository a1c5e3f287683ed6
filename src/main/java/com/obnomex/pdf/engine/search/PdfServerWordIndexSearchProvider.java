/*
 * Searches page text with per-page JSON word index files kept in a "wordindex" folder under the
 * issue directory and named by 1-based page number. The constructor decides once whether search is
 * available. searchText starts a background thread that walks every page through scanPage, which
 * loads and caches a page's index on first use and maps each case-insensitive match back to the
 * words it covers. Only one task is kept as current: a new search or cancel flags the previous
 * task, which stops at its next page check.
 */
package com.obnomex.pdf.engine.search;

import android.util.Log;

import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PdfLib;
import com.obnomex.pdf.engine.PdfRawPage;
import com.obnomex.pdf.engine.PdfTextRect;
import com.obnomex.util.FilesUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PdfServerWordIndexSearchProvider implements PdfTextSearchProvider{

    private boolean searchAvailable = false;
    private PdfRawPage[] pages;
    private File wordIndexDir;
    private PdfRawPageWordIndex[] wordIndexes;
    private PdfWordIndexSearchTask currentTask = null;
    /**
     * Caps the length of each result's snippet. The default of 80 is replaced by a resource
     * integer in the constructor.
     */
    private int minCharsInResult = 80;

    public PdfServerWordIndexSearchProvider(File issueDir, PdfLib lib) {
        try{
            this.pages = lib.getAllPages();
            this.wordIndexes = new PdfRawPageWordIndex[this.pages.length];

            this.wordIndexDir = new File(issueDir, "wordindex");
            this.searchAvailable = this.wordIndexDir.exists() && this.wordIndexDir.isDirectory();
            if (this.searchAvailable) {
                // Search needs at least one file that passes the JSON filter.
                this.searchAvailable = wordIndexDir.listFiles(FilesUtil.JSON_FILENAME_FILTER).length > 0;
            }

            // Read after the directory check, so if the resource lookup throws, the catch disables
            // search even when index files exist.
            this.minCharsInResult = PdfReaderActivity.get().getResources().getInteger(R.integer.pdfTextSearchMinCharsInResult);
        }
        catch (Throwable t) {
            Log.e(PdfServerWordIndexSearchProvider.class.getSimpleName(), "Error PdfServerWordIndexSearchProvider init", t);
            this.searchAvailable = false;
        }
    }

    @Override
    public boolean isSearchAvailable() {
        return this.searchAvailable;
    }

    @Override
    public PdfTextSearchTask searchText(String phrase, PdfTextSearchListener listener) {
        // The old thread is only flagged, so it may still finish the page it is scanning.
        if (this.currentTask != null) this.currentTask.cancel();
        this.currentTask = new PdfWordIndexSearchTask(phrase, listener);
        return this.currentTask;
    }

    @Override
    public List<PdfTextSearchResult> scanPage(int logicalPageIdx, String searchPhrase) {
        List<PdfTextSearchResult> res = new ArrayList<>();

        if (logicalPageIdx < 0 || logicalPageIdx >= this.wordIndexes.length) return res;
        // Each index is loaded once and kept for later searches; page index 0 reads "1.json".
        if (this.wordIndexes[logicalPageIdx] == null) {
            this.wordIndexes[logicalPageIdx] = PdfRawPageWordIndex.parseJsonFile(new File(this.wordIndexDir, (logicalPageIdx+1)+".json"));
        }
        PdfRawPageWordIndex index = this.wordIndexes[logicalPageIdx];
        // Lower-cased char by char, as the page text is, so both keep their lengths.
        StringBuilder lowerCaseSearchPhraseBuilder = new StringBuilder(searchPhrase.length());
        for (int k = 0; k < searchPhrase.length(); k++) {
            lowerCaseSearchPhraseBuilder.append(Character.toLowerCase(searchPhrase.charAt(k)));
        }
        String lowerCaseSearchPhrase = lowerCaseSearchPhraseBuilder.toString();

        // cerchiamo all'interno del testo:
        int strPos = index.mText.indexOf(lowerCaseSearchPhrase);
        List<PdfTextRect> rects = new ArrayList<>();
        while (strPos >= 0) {
            rects.clear();
            // find word
            int wordIdx = -1;
            // Finds the word that holds strPos: the first word starting after it, minus one. With
            // offsets 0, 6 and 12 and strPos 8, i is 2 and wordIdx becomes 1.
            for (int i=0; i<index.mWords.length; i++) {
                if (index.mWords[i].offsetInPageText > strPos) {
                    if (i>0) wordIdx = i-1;
                    else wordIdx = i;
                    break;
                }
            }
            // No word starts after the match, so it lies in the last word.
            if (wordIdx<0) wordIdx = index.mWords.length-1;

            PdfTextRect currentRect = index.mWords[wordIdx];
            // prendiamo i rect successivi
            while (currentRect.offsetInPageText < strPos+searchPhrase.length()) {
                rects.add(currentRect);
                wordIdx++;
                if (wordIdx >= index.mWords.length) break;
                currentRect = index.mWords[wordIdx];
            }

            PdfTextSearchResult r = new PdfTextSearchResult(
                    searchPhrase,
                    strPos,
                    index.mTextUnchanged.substring(strPos, Math.min(strPos+this.minCharsInResult, index.mTextUnchanged.length())),
                    this.pages[logicalPageIdx],
                    rects.toArray(new PdfTextRect[rects.size()])
            );
            res.add(r);

            // NEXT
            strPos = index.mText.indexOf(lowerCaseSearchPhrase, strPos+1);
        }

        return res;
    }

    @Override
    public void cancel() {
        if (this.currentTask != null) this.currentTask.cancel();
        this.currentTask = null;
    }

    /**
     * The thread starts in its constructor, so creating a task begins the scan. Its results list
     * is handed to listeners and getResults while it is still growing.
     */
    private class PdfWordIndexSearchTask extends Thread implements PdfTextSearchTask{

        private List<PdfTextSearchResult> results = new ArrayList<>();
        private String searchPhrase = null;
        private PdfTextSearchListener listener;
        private boolean cancelled = false;
        private boolean completed = false;

        PdfWordIndexSearchTask(String phrase, PdfTextSearchListener listener) {
            this.searchPhrase = phrase;
            this.listener = listener;
            this.start();
        }

        @Override
        public List<PdfTextSearchResult> getResults() {
            return this.results;
        }

        @Override
        public String getSearchPhrase() {
            return this.searchPhrase;
        }

        @Override
        public boolean isCompleted() {
            return this.completed;
        }

        @Override
        public void setListener(PdfTextSearchListener l) {
            this.listener = l;
        }

        @Override
        public void run() {
            // With no library the thread ends without any callback, and completed stays false.
            if (PdfReaderActivity.getLib() == null) {
                return;
            }

            // Pages come from the activity's library rather than the provider's pages field;
            // scanPage returns an empty list for any index beyond its own array.
            PdfRawPage[] pages = PdfReaderActivity.getLib().getAllPages();

            for (int logicalPageIdx=0; logicalPageIdx<pages.length; logicalPageIdx++) {
                if (this.cancelled) {
                    return;
                }
                // The listener hears of each page before it is scanned, and then gets that page's
                // new results together with the running total.
                if (this.listener != null) this.listener.pdfTextSearchOnPageScan(this, pages[logicalPageIdx], results);
                List<PdfTextSearchResult> newResults = scanPage(logicalPageIdx, this.searchPhrase);
                results.addAll(newResults);
                if (this.listener != null && !this.cancelled) this.listener.pdfTextSearchOnNewResults(this, newResults, results);
            }
            // Reached only if no cancel was seen at a page check. A cancel during the last page
            // still sets completed but suppresses the callback.
            this.completed = true;
            if (this.listener != null && !this.cancelled) {
                this.listener.pdfTextSearchOnSearchCompleted(this, results);
            }
        }

        @Override
        public void cancel() {
            this.cancelled = true;
        }
    }
}
