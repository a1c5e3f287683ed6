package com.obnomex.pdf;

/**
 * Runnable that shows the preview mode dialog.
 */
class PreviewDialogShower implements Runnable {
    final PdfReaderActivity activity;

    PreviewDialogShower(PdfReaderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.getPreviewModeDialog().show();
    }
}
