package com.obnomex.util.download.zip;

/**
 * Progress and errors of a zip download, told on the main thread. When the directory is ready the
 * progress is reported once more with current equal to max.
 */
public interface ZipDownloadListener {

    /**
     * Called again and again while the download runs on the main thread, so keep the work here
     * short.
     */
    void onZipDownloadProgressUpdate(ZipDownload download, int current, int max);

    /**
     * @param errorType one of the ZipDownload.ERROR_ values
     */
    void onZipDownloadError(ZipDownload download, int errorType);
}
