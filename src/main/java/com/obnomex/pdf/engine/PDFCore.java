/*
 * Wraps a native PDF library, loaded on class initialisation, behind the PdfLib interface. load
 * opens the file natively and builds one PdfRawPage per page from the native sizes; render and
 * selectPageHint work against a natively selected page, and closeFile releases the document. When
 * built over a PPDCore, every native call uses page 0 and page hints are also passed to that
 * PPDCore.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;

import com.obnomex.pdf.engine.search.PdfTextSearchListener;
import com.obnomex.pdf.engine.search.PdfTextSearchResult;
import com.obnomex.pdf.engine.search.PdfTextSearchTask;

import java.io.File;
import java.util.List;

public class PDFCore implements PdfLib {

    public static final boolean DBG = false;

    private File file;
    private File pdfDir;
    private String pdfName;
    private String filePath;
    private PPDCore ppdCore;
    private long docHandle;
    private PdfRawPage[] pages;
    private int pageCount;
    /**
     * Page last passed to the native selectPage; -1 means none, so the first hint always selects.
     */
    private int currentPage;
    private int cacheSize;

    /**
     * Names the document after its parent directory, cut at the first dot, and stores that prefix
     * in the static mPdfId when it parses as an integer, leaving mPdfId unchanged otherwise.
     * Example: a file in directory "1234.x" gives mPdfId 1234 and pdfName "1234.pdf".
     */
    public PDFCore(String filePath, int cacheSize) throws Exception {
        currentPage = -1;
        this.cacheSize = 16;
        this.ppdCore = null;
        this.filePath = filePath;
        file = new File(filePath);
        pdfDir = file.getParentFile();
        pdfName = pdfDir.getName();
        if (pdfName.indexOf('.') > 0)
            pdfName = pdfName.substring(0, pdfName.indexOf('.'));

        try {
            mPdfId = Integer.parseInt(pdfName);
        } catch (Throwable e) {
        }

        pdfName = pdfName + ".pdf";
        this.cacheSize = cacheSize;
    }

    public PDFCore(PPDCore ppdDoc, File page, int cacheSize) throws Exception {
        currentPage = -1;
        this.cacheSize = 16;
        ppdCore = null;
        ppdCore = ppdDoc;
        file = page;
        filePath = file.getAbsolutePath();
        pdfDir = file.getParentFile();
        pdfName = pdfDir.getName() + ".pdf";
        this.cacheSize = cacheSize;
    }

    /**
     * With cacheFile true the native document stays open and pages are kept; otherwise it is
     * released and the page state reset.
     */
    @Override
    public synchronized void closeFile(boolean cacheFile) {
        if (cacheFile) {
            return;
        }

        releaseFile();
        pages = null;
        currentPage = -1;
        pageCount = -1;

    }

    @Override
    public PdfRawPage[] getAllPages() {
        return pages;
    }

    /**
     * Returns null before load or after closeFile; an idx outside 0 to pageCount - 1 throws.
     */
    @Override
    public PdfRawPage getPage(int idx) {
        if (pages == null) {
            return null;
        } else {
            return pages[idx];
        }
    }

    @Override
    public int getPageCount() {
        return pageCount;
    }

    @Override
    public File getPdfDir() {
        return pdfDir;
    }

    @Override
    public String getPdfFilePath() {
        return filePath;
    }

    public boolean isPPD() {
        return ppdCore != null;
    }

    /**
     * True only when the native open reports at least one page; any exception, including one from
     * native page sizing, yields false.
     */
    @Override
    public synchronized boolean load() {
        try {
            pageCount = openFile(filePath, cacheSize);
            if (pageCount > 0) {
                pages = new PdfRawPage[pageCount];
                for (int i = 0; i < pageCount; i++) {
                    pages[i] = new PdfRawPage(this, i, getPageWidth(i), getPageHeight(i));
                }
                return true;
            } else {
                return false;
            }
        } catch (Throwable e) {
        }
        return false;
    }

    private native void releaseFile();

    private native int openFile(String filePath, int cacheSize);

    private native int getPageWidth(int idx);

    private native int getPageHeight(int idx);

    @Override
    public void cancel() {
    }

    /**
     * When pageIdx is the page last chosen by selectPageHint, renders through the selected-page
     * native call; any other page is rendered by index. Synchronized like the other native-calling
     * methods, so calls on one instance don't overlap.
     */
    @Override
    public synchronized boolean render(int pageIdx, Bitmap bitmap, int pageWidth, int pageHeight, int patchX,
                                       int patchY, int patchWidth, int patchHeight) {

        if (isPPD()) {

            pageIdx = 0;
        }

        System.currentTimeMillis();
        boolean result = true;
        if (pageIdx == currentPage) {

            result = renderSelectedPage(bitmap, pageWidth, pageHeight, patchX, patchY, patchWidth, patchHeight);
            System.currentTimeMillis();
        } else {

            result = renderPage(pageIdx, bitmap, pageWidth, pageHeight, patchX, patchY, patchWidth, patchHeight);
            System.currentTimeMillis();
        }

        return result;
    }

    private native void selectPage(int idx);

    private native boolean renderPage(int idx, Bitmap bitmap, int pageWidth, int pageHeight, int patchX, int patchY, int patchWidth, int patchHeight);

    private native boolean renderSelectedPage(Bitmap bitmap, int pageWidth, int pageHeight, int patchX, int patchY, int patchWidth, int patchHeight);

    /**
     * Skips the native call when the page is already selected. In PPD mode the hint goes to the
     * PPDCore and native page 0 is selected instead.
     */
    @Override
    public synchronized void selectPageHint(int page) {

        if (isPPD()) {

            ppdCore.selectPageHint(page);
            page = 0;
        }
        if (currentPage == page)
            return;
        selectPage(page);
        currentPage = page;
    }

    @Override
    public PdfTextSearchTask searchText(String textToFind, PdfTextSearchListener textSearchListener) {
        return null;
    }

    @Override
    public List<PdfTextSearchResult> scanPage(int pageRawIdx, String textToFind) {
        return null;
    }

    @Override
    public boolean isSearchAvailable() {
        return false;
    }

    static {
        System.loadLibrary("pdf");
    }

    /**
     * Static, so every instance shares it; only the path-based constructor sets it.
     */
    public static int mPdfId = -1;

}
