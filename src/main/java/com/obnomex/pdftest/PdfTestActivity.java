package com.obnomex.pdftest;

import android.os.Bundle;

import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.pdf.PdfReader;

/**
 * Test screen of the PDF reader: lists the local bookmarks ({@link PdfTestBookmarksFragment}) and
 * opens a bookmarked page with explicit zoom options.
 */
public class PdfTestActivity extends P4PActivity {

    public static final String TAG = PdfTestActivity.class.getSimpleName();
    protected static final String FRAGMENT_TAG_BOOKMARKS = "pdfTestBookmarks";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation. With a saved state, the fragment manager restores the bookmarks
        // fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new PdfTestBookmarksFragment(), FRAGMENT_TAG_BOOKMARKS)
                    .commit();
        }
    }

    /**
     * Opens the document at a logical page like {@link #openPdf(PdfDocument, int, boolean)}, with
     * the given 50% zoom flags instead of the group's.
     *
     * @return false when the document has no local PDF to open
     */
    public boolean openPdf(PdfDocument doc, int logicalPageIdx, boolean previewMode,
                           boolean portrait50Zoom, boolean landscape50Zoom) {
        if (doc == null) {
            return false;
        }
        // A null opener means there is nothing to open, and the call reports false.
        PdfReader.Opener opener = preparePdfOpener(doc, logicalPageIdx, previewMode);
        if (opener == null) {
            return false;
        }
        // The flags are set after preparation and before open(), so they take the place of the
        // values preparation chose.
        opener.setPdfPortrait50Zoom(portrait50Zoom);
        opener.setPdfLandscape50Zoom(landscape50Zoom);
        return opener.open();
    }
}
