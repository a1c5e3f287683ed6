/*
 * Stand-in for ThinDownloadManager (com.thin.downloadmanager), which no registry here serves: a
 * small download manager that fetches a URL into a file on worker threads, with progress, retries,
 * resumable downloads and completion or failure callbacks on the main thread. Only the members
 * the app calls. The library's own com.thin.downloadmanager.util.Log stays in src/main/java.
 */
package com.thin.downloadmanager;

import android.net.Uri;

/**
 * What to download, where to, and how: a URL, a destination file uri, priority, retry policy,
 * whether a partly downloaded file is continued and whether it is deleted on failure. Setters
 * return the request for chaining.
 */
public class DownloadRequest {

    public enum Priority {
        LOW,
        NORMAL,
        HIGH
    }

    private final Uri uri;
    private Uri destinationURI;
    private Priority priority = Priority.NORMAL;
    private RetryPolicy retryPolicy = new DefaultRetryPolicy();
    private Object downloadContext;
    private boolean deleteDestinationFileOnFailure = true;
    private boolean downloadResumable = false;
    private DownloadStatusListenerV1 statusListener;

    private volatile int downloadId = -1;
    private volatile int downloadState = DownloadManager.STATUS_PENDING;
    private volatile boolean cancelled = false;
    private volatile boolean paused = false;

    /**
     * @param uri the http or https URL to download
     */
    public DownloadRequest(Uri uri) {
        // In this stub any scheme is accepted here, and a non-http(s) URI only fails later with
        // ERROR_MALFORMED_URI to the listener; ThinDownloadManager's constructor throws
        // IllegalArgumentException for such a URI.
        if (uri == null) {
            throw new NullPointerException("uri");
        }
        this.uri = uri;
    }

    public DownloadRequest setDestinationURI(Uri destinationURI) {
        this.destinationURI = destinationURI;
        return this;
    }

    public DownloadRequest setPriority(Priority priority) {
        this.priority = priority == null ? Priority.NORMAL : priority;
        return this;
    }

    public DownloadRequest setRetryPolicy(RetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy == null ? new DefaultRetryPolicy() : retryPolicy;
        return this;
    }

    /**
     * Any object the caller wants to find again on the request.
     */
    public DownloadRequest setDownloadContext(Object downloadContext) {
        this.downloadContext = downloadContext;
        return this;
    }

    public DownloadRequest setDeleteDestinationFileOnFailure(boolean delete) {
        this.deleteDestinationFileOnFailure = delete;
        return this;
    }

    /**
     * A resumable download continues an existing destination file with a range request, and keeps
     * the partial file when it is cancelled or paused.
     */
    public DownloadRequest setDownloadResumable(boolean resumable) {
        this.downloadResumable = resumable;
        return this;
    }

    public DownloadRequest setStatusListener(DownloadStatusListenerV1 statusListener) {
        this.statusListener = statusListener;
        return this;
    }

    /**
     * @return the id given by DownloadManager.add, -1 before
     */
    public int getDownloadId() {
        return downloadId;
    }

    public Object getDownloadContext() {
        return downloadContext;
    }

    public Uri getUri() {
        return uri;
    }

    public Uri getDestinationURI() {
        return destinationURI;
    }

    /* used by ThinDownloadManager */

    Priority getPriority() {
        return priority;
    }

    RetryPolicy getRetryPolicy() {
        return retryPolicy;
    }

    boolean getDeleteDestinationFileOnFailure() {
        return deleteDestinationFileOnFailure;
    }

    boolean isDownloadResumable() {
        return downloadResumable;
    }

    DownloadStatusListenerV1 getStatusListener() {
        return statusListener;
    }

    void setDownloadId(int downloadId) {
        this.downloadId = downloadId;
    }

    int getDownloadState() {
        return downloadState;
    }

    void setDownloadState(int downloadState) {
        this.downloadState = downloadState;
    }

    void cancel() {
        cancelled = true;
    }

    void pause() {
        paused = true;
        cancelled = true;
    }

    boolean isCancelled() {
        return cancelled;
    }

    boolean isPaused() {
        return paused;
    }
}
