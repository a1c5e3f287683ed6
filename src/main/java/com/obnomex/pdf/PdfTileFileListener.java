package com.obnomex.pdf;

import java.io.File;

/**
 * Receives the image file a page was rendered into by
 * {@link com.obnomex.pdf.engine.PdfTileManager#requestRenderToFile}. Called from the tile
 * manager's worker thread.
 */
public interface PdfTileFileListener {

    /**
     * @param file   the written file, or null when the page could not be rendered or saved
     * @param width  width of the written image in pixels (0 on failure)
     * @param height height of the written image in pixels (0 on failure)
     */
    void onPdfTileFileReady(File file, int width, int height);
}
