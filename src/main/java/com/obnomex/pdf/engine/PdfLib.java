package com.obnomex.pdf.engine;

import android.graphics.Bitmap;

import com.obnomex.pdf.engine.search.PdfTextSearchProvider;

import java.io.File;

/**
 * An opened issue: its raw pages, their sizes and the renderer for them. Served by {@link PDFCore}
 * for a single PDF file and by {@link PPDCore} for a page-by-page directory.
 */
public interface PdfLib extends PdfTextSearchProvider {

    /**
     * Opens the document and creates its raw pages; false when it cannot be opened or has no
     * pages.
     */
    boolean load();

    /**
     * @param keepOpen true keeps the opened document for a later use (the reader may come back),
     *                 false releases it and its pages
     */
    void closeFile(boolean keepOpen);

    /**
     * Indexed by raw page index, like getPage.
     */
    PdfRawPage[] getAllPages();

    /**
     * Valid for 0 to getPageCount() - 1. The tile manager checks that range before calling.
     */
    PdfRawPage getPage(int rawPageIdx);

    /**
     * Also the bound for prerendering all thumbs.
     */
    int getPageCount();

    /**
     * The issue directory (the PDF's parent directory, or the page-by-page directory itself).
     */
    File getPdfDir();

    String getPdfFilePath();

    /**
     * Renders a part of a page into the bitmap, at its top left corner.
     *
     * @param pageWidth   width in pixels of the whole page at the wanted scale
     * @param pageHeight  height in pixels of the whole page at the wanted scale
     * @param patchX      left of the rendered part within the scaled page
     * @param patchY      top of the rendered part within the scaled page
     * @param patchWidth  width of the rendered part
     * @param patchHeight height of the rendered part
     * @return false when the page could not be rendered
     */
    boolean render(int rawPageIdx, Bitmap bitmap, int pageWidth, int pageHeight, int patchX, int patchY,
                   int patchWidth, int patchHeight);

    /**
     * Tells the renderer which page is shown now, so it can keep that page prepared.
     */
    void selectPageHint(int rawPageIdx);
}
