/*
 * Stand-in for ThinDownloadManager (com.thin.downloadmanager), which no registry here serves: a
 * small download manager that fetches a URL into a file on worker threads, with progress, retries,
 * resumable downloads and completion or failure callbacks on the main thread. Only the members
 * the app calls. The library's own com.thin.downloadmanager.util.Log stays in src/main/java.
 */
package com.thin.downloadmanager;

import android.os.Handler;
import android.os.Looper;

import com.thin.downloadmanager.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs the downloads on a fixed number of worker threads, higher priority first, then in the order
 * they were added. A download writes straight into its destination file; HTTP 200 and 206 are
 * accepted, server errors and connection problems are retried as the request's retry policy
 * allows. Listener calls are posted to the main thread.
 */
public class ThinDownloadManager implements DownloadManager {

    private static final int BUFFER_SIZE = 16 * 1024;

    private final ThreadPoolExecutor executor;
    private final Map<Integer, DownloadRequest> currentRequests = new HashMap<>();
    private final AtomicInteger idSequence = new AtomicInteger();
    private final AtomicInteger orderSequence = new AtomicInteger();
    private final Handler callbackHandler = new Handler(Looper.getMainLooper());

    /**
     * @param threadPoolSize how many downloads run at the same time
     */
    public ThinDownloadManager(int threadPoolSize) {
        final int size = Math.max(1, threadPoolSize);
        final AtomicInteger threadNo = new AtomicInteger();
        executor = new ThreadPoolExecutor(size, size, 60, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>(),
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r, "ThinDownloadManager-" + threadNo.incrementAndGet());
                        t.setDaemon(true);
                        return t;
                    }
                });
        executor.allowCoreThreadTimeOut(true);
    }

    @Override
    public int add(DownloadRequest request) {
        if (request == null) {
            throw new IllegalArgumentException("DownloadRequest cannot be null");
        }
        int id = idSequence.incrementAndGet();
        request.setDownloadId(id);
        request.setDownloadState(STATUS_PENDING);
        synchronized (currentRequests) {
            currentRequests.put(id, request);
        }
        executor.execute(new DownloadTask(request, orderSequence.incrementAndGet()));
        return id;
    }

    @Override
    public int cancel(int downloadId) {
        DownloadRequest request;
        synchronized (currentRequests) {
            request = currentRequests.remove(downloadId);
        }
        if (request == null) {
            return 0;
        }
        request.cancel();
        return 1;
    }

    @Override
    public void cancelAll() {
        for (DownloadRequest request : removeAll()) {
            request.cancel();
        }
    }

    @Override
    public void pauseAll() {
        for (DownloadRequest request : removeAll()) {
            request.pause();
        }
    }

    private List<DownloadRequest> removeAll() {
        synchronized (currentRequests) {
            List<DownloadRequest> all = new ArrayList<>(currentRequests.values());
            currentRequests.clear();
            return all;
        }
    }

    @Override
    public int query(int downloadId) {
        synchronized (currentRequests) {
            DownloadRequest request = currentRequests.get(downloadId);
            return request == null ? STATUS_NOT_FOUND : request.getDownloadState();
        }
    }

    private void finished(DownloadRequest request) {
        synchronized (currentRequests) {
            if (currentRequests.get(request.getDownloadId()) == request) {
                currentRequests.remove(request.getDownloadId());
            }
        }
    }

    /**
     * A failure that ends the download with the given error code.
     */
    private static final class DownloadError extends Exception {
        final int code;

        DownloadError(int code, String message, Throwable cause) {
            super(message, cause);
            this.code = code;
        }
    }

    private final class DownloadTask implements Runnable, Comparable<DownloadTask> {

        private final DownloadRequest request;
        private final int order;
        private int lastProgress = Integer.MIN_VALUE;
        private long lastReportedBytes = -1;

        DownloadTask(DownloadRequest request, int order) {
            this.request = request;
            this.order = order;
        }

        @Override
        public int compareTo(DownloadTask other) {
            int byPriority = other.request.getPriority().ordinal() - request.getPriority().ordinal();
            return byPriority != 0 ? byPriority : Integer.compare(order, other.order);
        }

        @Override
        public void run() {
            try {
                if (request.isCancelled()) {
                    throw cancelled();
                }
                request.setDownloadState(STATUS_STARTED);
                String scheme = request.getUri().getScheme();
                if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
                    throw new DownloadError(ERROR_MALFORMED_URI, "Malformed URI: " + request.getUri(), null);
                }
                if (request.getDestinationURI() == null || request.getDestinationURI().getPath() == null) {
                    throw new DownloadError(ERROR_FILE_ERROR, "No destination file", null);
                }
                File destination = new File(request.getDestinationURI().getPath());
                while (true) {
                    try {
                        download(destination);
                        break;
                    } catch (RetryableError e) {
                        try {
                            request.getRetryPolicy().retry();
                            Log.d("Retrying download " + request.getDownloadId() + ": " + e.getMessage());
                            request.setDownloadState(STATUS_RETRYING);
                        } catch (RetryError noMoreAttempts) {
                            throw new DownloadError(e.timeout ? ERROR_CONNECTION_TIMEOUT_AFTER_RETRIES : e.code,
                                    e.getMessage(), e.getCause());
                        }
                    }
                }
                request.setDownloadState(STATUS_SUCCESSFUL);
                finished(request);
                postComplete();
            } catch (DownloadError e) {
                fail(e.code, e.getMessage());
            } catch (Throwable t) {
                fail(ERROR_FILE_ERROR, String.valueOf(t.getMessage()));
            }
        }

        private DownloadError cancelled() {
            return new DownloadError(ERROR_DOWNLOAD_CANCELLED, request.isPaused() ? "Download paused" : "Download cancelled", null);
        }

        /**
         * One attempt.
         */
        private void download(File destination) throws DownloadError, RetryableError {
            File parent = destination.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                throw new DownloadError(ERROR_FILE_ERROR, "Cannot create " + parent, null);
            }
            long existing = request.isDownloadResumable() && destination.exists() ? destination.length() : 0;

            HttpURLConnection conn = null;
            try {
                request.setDownloadState(STATUS_CONNECTING);
                int timeout = request.getRetryPolicy().getCurrentTimeout();
                conn = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
                conn.setConnectTimeout(timeout);
                conn.setReadTimeout(timeout);
                // Redirects are left to HttpURLConnection, which does not follow a switch between
                // http and https, so no download ends with ERROR_TOO_MANY_REDIRECTS in this stub;
                // ThinDownloadManager follows redirects itself up to a limit and fails with that
                // code past it.
                conn.setInstanceFollowRedirects(true);
                conn.setRequestProperty("Accept-Encoding", "identity");
                if (existing > 0) {
                    conn.setRequestProperty("Range", "bytes=" + existing + "-");
                }
                int code = conn.getResponseCode();
                if (request.isCancelled()) {
                    throw cancelled();
                }
                boolean append;
                long total;
                // Without a Content-Length the stub still downloads, with a total of -1, and never
                // reports ERROR_DOWNLOAD_SIZE_UNKNOWN; ThinDownloadManager fails with that code
                // when neither the length nor a Transfer-Encoding header is given.
                long length = contentLength(conn);
                if (code == HttpURLConnection.HTTP_PARTIAL && existing > 0) {
                    append = true;
                    total = length < 0 ? -1 : existing + length;
                } else if (code == HttpURLConnection.HTTP_OK) {
                    append = false;
                    existing = 0;
                    total = length;
                } else if (code == 416 && existing > 0) {
                    // the partial file is already complete, or does not belong to this resource
                    long size = totalFromContentRange(conn.getHeaderField("Content-Range"));
                    if (size == existing) {
                        reportProgress(existing, existing);
                        return;
                    }
                    if (!destination.delete()) {
                        throw new DownloadError(ERROR_FILE_ERROR, "Cannot delete " + destination, null);
                    }
                    throw new RetryableError(ERROR_HTTP_DATA_ERROR, "Range not satisfiable", null, false);
                } else if (code >= 500) {
                    throw new RetryableError(ERROR_UNHANDLED_HTTP_CODE, "Server error " + code, null, false);
                } else {
                    throw new DownloadError(ERROR_UNHANDLED_HTTP_CODE, "Unhandled HTTP response: " + code + " " + conn.getResponseMessage(), null);
                }

                request.setDownloadState(STATUS_RUNNING);
                long downloaded = existing;
                reportProgress(total, downloaded);
                InputStream in = null;
                OutputStream out = null;
                try {
                    in = conn.getInputStream();
                    try {
                        out = new FileOutputStream(destination, append);
                    } catch (IOException e) {
                        throw new DownloadError(ERROR_FILE_ERROR, "Cannot write " + destination, e);
                    }
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        if (request.isCancelled()) {
                            throw cancelled();
                        }
                        try {
                            out.write(buffer, 0, n);
                        } catch (IOException e) {
                            throw new DownloadError(ERROR_FILE_ERROR, "Cannot write " + destination, e);
                        }
                        downloaded += n;
                        reportProgress(total, downloaded);
                    }
                    out.flush();
                } finally {
                    closeQuietly(in);
                    closeQuietly(out);
                }
                if (total >= 0 && downloaded != total) {
                    throw new RetryableError(ERROR_HTTP_DATA_ERROR, "Download incomplete: " + downloaded + " of " + total, null, false);
                }
            } catch (SocketTimeoutException e) {
                throw new RetryableError(ERROR_CONNECTION_TIMEOUT_AFTER_RETRIES, "Timeout", e, true);
            } catch (IOException e) {
                throw new RetryableError(ERROR_HTTP_DATA_ERROR, String.valueOf(e.getMessage()), e, false);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        private long contentLength(HttpURLConnection conn) {
            String value = conn.getHeaderField("Content-Length");
            if (value == null) {
                return -1;
            }
            try {
                return Long.parseLong(value.trim());
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        /**
         * "bytes 0-99/1234" or "bytes *&#47;1234" gives 1234; anything else -1.
         */
        private long totalFromContentRange(String contentRange) {
            if (contentRange == null) {
                return -1;
            }
            int slash = contentRange.lastIndexOf('/');
            if (slash < 0) {
                return -1;
            }
            try {
                return Long.parseLong(contentRange.substring(slash + 1).trim());
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        /**
         * Posts progress when the percentage changes, or every buffer when the size is unknown.
         */
        private void reportProgress(final long total, final long downloaded) {
            final int progress = total > 0 ? (int) (downloaded * 100 / total) : -1;
            if (progress == lastProgress && (total > 0 || downloaded == lastReportedBytes)) {
                return;
            }
            lastProgress = progress;
            lastReportedBytes = downloaded;
            final DownloadStatusListenerV1 listener = request.getStatusListener();
            if (listener == null) {
                return;
            }
            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onProgress(request, total, downloaded, progress);
                }
            });
        }

        private void postComplete() {
            final DownloadStatusListenerV1 listener = request.getStatusListener();
            if (listener == null) {
                return;
            }
            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onDownloadComplete(request);
                }
            });
        }

        private void fail(final int code, final String message) {
            request.setDownloadState(STATUS_FAILED);
            finished(request);
            boolean keepPartial = code == ERROR_DOWNLOAD_CANCELLED && request.isDownloadResumable();
            if (request.getDeleteDestinationFileOnFailure() && !keepPartial && !request.isPaused()
                    && request.getDestinationURI() != null && request.getDestinationURI().getPath() != null) {
                File destination = new File(request.getDestinationURI().getPath());
                if (destination.exists() && !destination.delete()) {
                    Log.e("Cannot delete " + destination);
                }
            }
            Log.d("Download " + request.getDownloadId() + " failed: " + code + " " + message);
            final DownloadStatusListenerV1 listener = request.getStatusListener();
            if (listener == null) {
                return;
            }
            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onDownloadFailed(request, code, message);
                }
            });
        }
    }

    /**
     * A failure another attempt may overcome.
     */
    private static final class RetryableError extends Exception {
        final int code;
        final boolean timeout;

        RetryableError(int code, String message, Throwable cause, boolean timeout) {
            super(message, cause);
            this.code = code;
            this.timeout = timeout;
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
