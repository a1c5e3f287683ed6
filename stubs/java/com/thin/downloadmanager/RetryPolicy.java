/*
 * Stand-in for ThinDownloadManager (com.thin.downloadmanager), which no registry here serves: a
 * small download manager that fetches a URL into a file on worker threads, with progress, retries,
 * resumable downloads and completion or failure callbacks on the main thread. Only the members
 * the app calls. The library's own com.thin.downloadmanager.util.Log stays in src/main/java.
 */
package com.thin.downloadmanager;

/**
 * Decides the timeout of each attempt and whether another attempt is made.
 */
public interface RetryPolicy {

    /**
     * @return the connect and read timeout of the next attempt, in milliseconds
     */
    int getCurrentTimeout();

    int getCurrentRetryCount();

    float getBackOffMultiplier();

    /**
     * Prepares the next attempt.
     *
     * @throws RetryError when no attempt is left
     */
    void retry() throws RetryError;
}
