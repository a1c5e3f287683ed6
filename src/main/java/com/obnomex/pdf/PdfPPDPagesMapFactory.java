package com.obnomex.pdf;

import com.obnomex.pdf.engine.PPDPagesMap;

import java.io.File;

/**
 * Creates the pages map of a page-by-page issue directory. The default map is read from
 * PagesMap.json; subclasses may build a map from other index files when that file is absent.
 */
public class PdfPPDPagesMapFactory {

    public static final String PAGES_MAP_FILE_NAME = "PagesMap.json";

    public PdfPPDPagesMapFactory() {
    }

    /**
     * Returns null when the directory holds no PagesMap.json or the file cannot be parsed.
     */
    public PPDPagesMap loadPagesMap(File pdfDir) {
        // A missing file gives null without a parse attempt, so a subclass can test for null and
        // fall back to other index files.
        if (pdfDir == null || !new File(pdfDir, PAGES_MAP_FILE_NAME).isFile()) {
            return null;
        }
        try {
            return new PPDPagesMap(pdfDir);
        } catch (Throwable t) {
            return null;
        }
    }
}
