/*
 * Stand-in for ThinDownloadManager (com.thin.downloadmanager), which no registry here serves: a
 * small download manager that fetches a URL into a file on worker threads, with progress, retries,
 * resumable downloads and completion or failure callbacks on the main thread. Only the members
 * the app calls. The library's own com.thin.downloadmanager.util.Log stays in src/main/java.
 */
package com.thin.downloadmanager;

/**
 * 5 s timeout and one retry, each retry with the timeout grown by the back-off multiplier
 * (5 s, then 10 s).
 */
public class DefaultRetryPolicy implements RetryPolicy {

    public static final int DEFAULT_TIMEOUT_MS = 5000;
    public static final int DEFAULT_MAX_RETRIES = 1;
    public static final float DEFAULT_BACKOFF_MULT = 1f;

    private int currentTimeoutMs = DEFAULT_TIMEOUT_MS;
    private int currentRetryCount = 0;
    private final int maxNumRetries = DEFAULT_MAX_RETRIES;
    private final float backoffMultiplier = DEFAULT_BACKOFF_MULT;

    public DefaultRetryPolicy() {
    }

    @Override
    public int getCurrentTimeout() {
        return currentTimeoutMs;
    }

    @Override
    public int getCurrentRetryCount() {
        return currentRetryCount;
    }

    @Override
    public float getBackOffMultiplier() {
        return backoffMultiplier;
    }

    @Override
    public void retry() throws RetryError {
        currentRetryCount++;
        currentTimeoutMs += (int) (currentTimeoutMs * backoffMultiplier);
        if (currentRetryCount > maxNumRetries) {
            throw new RetryError();
        }
    }
}
