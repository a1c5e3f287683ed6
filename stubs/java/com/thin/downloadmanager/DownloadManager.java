/*
 * Stand-in for ThinDownloadManager (com.thin.downloadmanager), which no registry here serves: a
 * small download manager that fetches a URL into a file on worker threads, with progress, retries,
 * resumable downloads and completion or failure callbacks on the main thread. Only the members
 * the app calls. The library's own com.thin.downloadmanager.util.Log stays in src/main/java.
 */
package com.thin.downloadmanager;

/**
 * Queues download requests and reports their state. Status values are bit flags, errors are
 * codes passed to DownloadStatusListenerV1.onDownloadFailed.
 */
public interface DownloadManager {

    int STATUS_PENDING = 1;
    int STATUS_STARTED = 1 << 1;
    int STATUS_CONNECTING = 1 << 2;
    int STATUS_RUNNING = 1 << 3;
    int STATUS_SUCCESSFUL = 1 << 4;
    int STATUS_FAILED = 1 << 5;
    int STATUS_NOT_FOUND = 1 << 6;
    int STATUS_RETRYING = 1 << 7;

    int ERROR_FILE_ERROR = 1001;
    int ERROR_UNHANDLED_HTTP_CODE = 1002;
    int ERROR_HTTP_DATA_ERROR = 1004;
    int ERROR_TOO_MANY_REDIRECTS = 1005;
    int ERROR_DOWNLOAD_SIZE_UNKNOWN = 1006;
    int ERROR_MALFORMED_URI = 1007;
    int ERROR_DOWNLOAD_CANCELLED = 1008;
    int ERROR_CONNECTION_TIMEOUT_AFTER_RETRIES = 1009;

    /**
     * Queues the request.
     *
     * @return the download id
     */
    int add(DownloadRequest request);

    /**
     * Stops the download; its listener gets ERROR_DOWNLOAD_CANCELLED.
     *
     * @return 1 if the download was queued or running, 0 otherwise
     */
    int cancel(int downloadId);

    void cancelAll();

    /**
     * Stops every download and keeps the partly downloaded files; the listeners get
     * ERROR_DOWNLOAD_CANCELLED.
     */
    void pauseAll();

    /**
     * @return the STATUS_ flag of a queued or running download, STATUS_NOT_FOUND otherwise
     */
    int query(int downloadId);
}
