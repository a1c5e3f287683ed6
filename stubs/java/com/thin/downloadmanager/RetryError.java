/*
 * Stand-in for ThinDownloadManager (com.thin.downloadmanager), which no registry here serves: a
 * small download manager that fetches a URL into a file on worker threads, with progress, retries,
 * resumable downloads and completion or failure callbacks on the main thread. Only the members
 * the app calls. The library's own com.thin.downloadmanager.util.Log stays in src/main/java.
 */
package com.thin.downloadmanager;

/**
 * Thrown by RetryPolicy.retry when no attempt is left.
 */
public class RetryError extends Exception {

    public RetryError() {
        super("Maximum retry exceeded");
    }
}
