package com.obnomex.util.download.zip;

/**
 * Told on the main thread when a zip download has ended, with success or not: the zip directory's
 * status is 3 only after success.
 */
public interface ZipDownloadCompletedListener {

    /**
     * Also called after a failed download, so check the directory status before using its files.
     */
    void onZipDownloadCompleted(ZipDownload download);
}
