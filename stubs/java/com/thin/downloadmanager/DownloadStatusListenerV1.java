/*
 * Stand-in for ThinDownloadManager (com.thin.downloadmanager), which no registry here serves: a
 * small download manager that fetches a URL into a file on worker threads, with progress, retries,
 * resumable downloads and completion or failure callbacks on the main thread. Only the members
 * the app calls. The library's own com.thin.downloadmanager.util.Log stays in src/main/java.
 */
package com.thin.downloadmanager;

/**
 * Receives the outcome and progress of a download, on the main thread.
 */
public interface DownloadStatusListenerV1 {

    void onDownloadComplete(DownloadRequest downloadRequest);

    /**
     * @param errorCode one of the DownloadManager.ERROR_ codes
     */
    void onDownloadFailed(DownloadRequest downloadRequest, int errorCode, String errorMessage);

    /**
     * @param totalBytes      size of the file, or -1 when the server did not tell
     * @param downloadedBytes bytes in the destination file so far
     * @param progress        percent done, or -1 when the size is unknown
     */
    void onProgress(DownloadRequest downloadRequest, long totalBytes, long downloadedBytes, int progress);
}
