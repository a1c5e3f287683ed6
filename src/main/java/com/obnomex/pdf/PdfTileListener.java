package com.obnomex.pdf;

import com.obnomex.pdf.engine.PdfTileManager;

/**
 * Receives tiles requested from the {@link PdfTileManager} once they are rendered or loaded. The
 * call comes from the tile manager's worker thread, so UI work must be posted by the listener.
 */
public interface PdfTileListener {

    /**
     * @param tile       the tile that now holds a bitmap
     * @param isFullPage true when the bitmap shows the whole page, false for a part of it
     */
    void onTileAvailable(PdfTileManager.Tile tile, boolean isFullPage);
}
