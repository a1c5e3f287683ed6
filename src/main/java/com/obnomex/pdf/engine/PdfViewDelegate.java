package com.obnomex.pdf.engine;

import com.obnomex.p4p.pdfmedia.PdfMedia;

import java.util.List;

/**
 * What a {@link PdfView} asks of the page that hosts it: the view page to draw, the tile manager,
 * the rich media of its raw pages and the reader's overlay and orientation state.
 */
public interface PdfViewDelegate {

    /**
     * The view page this view draws; null while it is not known yet.
     */
    PdfViewPage getPage();

    /**
     * The view page the reader shows now; null when there is none.
     */
    PdfViewPage getCurrentPage();

    /**
     * Compare with getCurrentPage(): either page may be null while it is not known.
     */
    boolean isCurrentPage();

    PdfTileManager getTileManager();

    /**
     * Indexed by raw page, not by view page.
     */
    List<PdfMedia.PdfMediaItem> getMediaForPage(int rawPageIdx);

    /**
     * @return true when the click was handled
     */
    boolean handlePdfMediaClick(List<PdfMedia.PdfMediaItem> items);

    /**
     * Reports a gesture (e.g. "zoom", "double_tap") on the given media items.
     *
     * @return true when the event was tracked
     */
    boolean trackPdfMediaEvent(List<PdfMedia.PdfMediaItem> items, String event);

    /**
     * The host owns the overlay state. The view only reads it and asks for changes through these
     * calls.
     */
    boolean isOverlayShown();

    void showOverlay();

    void hideOverlay();

    boolean isPortrait();

    /**
     * True when pages are fitted to the view width in the current orientation ("50% zoom" mode).
     */
    boolean getWidth50zoomFlag();
}
