package com.obnomex.util.download.zip;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obnomex.events.EV;
import com.obnomex.p4p.C;
import com.obnomex.p4p.Settings;
import com.obnomex.util.HttpHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads the zip of a ZipDir and unpacks it into the directory. The urls of the directory are
 * tried in order (CDN first); the file goes to "<name>.part" next to the directory and is unpacked
 * only when complete. Progress runs from 0 to getProgressMax(); it reaches the maximum only when
 * the directory is ready. Listeners are called on the main thread.
 */
public class ZipDownload implements Runnable {

    public static final String TAG = "ZipDownload";

    public static final int ERROR_NETWORK = 1;
    public static final int ERROR_UNPACK = 2;
    public static final int ERROR_CANCELED = 3;
    public static final int ERROR_NO_STORAGE = 4;

    /**
     * Progress runs 0 to 1000.
     */
    private static final int PROGRESS_MAX = 1000;
    /**
     * The download fills the progress up to here, unpacking the rest.
     */
    private static final int PROGRESS_DOWNLOADED = 950;
    /**
     * Listeners and events hear of progress in steps of this size.
     */
    private static final int PROGRESS_STEP = 10;
    private static final int BUFFER_SIZE = 64 * 1024;

    private static final int STATE_NEW = 0;
    private static final int STATE_QUEUED = 1;
    private static final int STATE_RUNNING = 2;
    private static final int STATE_DONE = 3;

    private final ZipDir zipDir;
    private final List<ZipDownloadListener> listeners = new CopyOnWriteArrayList<ZipDownloadListener>();
    private final List<ZipDownloadCompletedListener> completedListeners = new CopyOnWriteArrayList<ZipDownloadCompletedListener>();
    /**
     * Listeners are always called on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private volatile boolean postEvents;
    private volatile int state = STATE_NEW;
    private volatile int progress = 0;
    /**
     * Starts one step below 0, so the first setProgress(0) is already reported.
     */
    private volatile int reportedProgress = -PROGRESS_STEP;
    private volatile boolean canceled = false;

    ZipDownload(ZipDir zipDir, boolean postEvents) {
        this.zipDir = zipDir;
        this.postEvents = postEvents;
    }

    void setPostEvents(boolean postEvents) {
        this.postEvents = postEvents;
    }

    public ZipDir getZipDir() {
        return zipDir;
    }

    public int getProgress() {
        return progress;
    }

    public int getProgressMax() {
        return PROGRESS_MAX;
    }

    public void addListener(ZipDownloadListener listener) {
        if (listener != null && !listeners.contains(listener))
            listeners.add(listener);
    }

    public void addDownloadCompletedListener(ZipDownloadCompletedListener listener) {
        if (listener != null && !completedListeners.contains(listener))
            completedListeners.add(listener);
    }

    boolean isActive() {
        return state == STATE_QUEUED || state == STATE_RUNNING;
    }

    boolean isDone() {
        return state == STATE_DONE;
    }

    boolean isRunning() {
        return state == STATE_RUNNING;
    }

    /**
     * Queues the download. False when it was started before, or when there is no storage; in the
     * latter case the listeners get ERROR_NO_STORAGE.
     */
    public boolean startDownload() {
        synchronized (this) {
            if (state != STATE_NEW)
                return false;
            // Without storage the download ends at once: state goes to done before finish, so the
            // directory will hand out a new one.
            if (zipDir.getDir() == null || !zipDir.getManager().isActive()) {
                state = STATE_DONE;
                finish(ERROR_NO_STORAGE);
                return false;
            }
            // Queued before the event is posted, so event handlers see status 1.
            state = STATE_QUEUED;
        }
        postDirEvent();
        // Handed to the executor outside the lock.
        zipDir.getManager().execute(this);
        return true;
    }

    /**
     * Stops the download at the next chunk; a queued one does not start, and one not started yet
     * is done, so the directory hands out a new one.
     */
    public synchronized void cancel() {
        canceled = true;
        // A queued download is ended by run with ERROR_CANCELED, a running one at its next chunk.
        // One not yet started becomes done without calling finish, so its listeners hear nothing.
        if (state == STATE_NEW)
            state = STATE_DONE;
    }

    @Override
    public void run() {
        if (canceled) {
            state = STATE_DONE;
            finish(ERROR_CANCELED);
            return;
        }
        state = STATE_RUNNING;
        postDirEvent();

        File dir = zipDir.getDir();
        File baseDir = dir.getParentFile();
        baseDir.mkdirs();
        // The part file lies next to the directory, not inside it, so clearing the directory
        // before unpacking leaves it intact: "123" gives "123.part".
        File part = new File(baseDir, zipDir.getName() + ".part");

        String usedUrl = null;
        boolean firstFailed = false;
        // The first url that delivers the whole file is used. Each failure deletes the part file,
        // and every later url is flagged as a retry after a failure.
        for (String url : zipDir.getUrls()) {
            if (canceled)
                break;
            try {
                downloadTo(url, firstFailed, part);
                usedUrl = url;
                break;
            } catch (Throwable t) {
                Log.w(TAG, zipDir.getName() + ": download from " + url + " failed", t);
                part.delete();
                firstFailed = true;
            }
        }
        if (canceled) {
            part.delete();
            state = STATE_DONE;
            finish(ERROR_CANCELED);
            return;
        }
        if (usedUrl == null) {
            state = STATE_DONE;
            finish(ERROR_NETWORK);
            return;
        }

        int error = 0;
        try {
            // A new version replaces the old files entirely.
            zipDir.markNotReady();
            ZipDir.deleteRecursive(dir);
            unpack(part, dir);
            // A cancel during unpacking leaves no partial directory and no info file.
            if (canceled) {
                ZipDir.deleteRecursive(dir);
                error = ERROR_CANCELED;
            } else {
                // Records the version the directory holds at this point, which getZipDir may have
                // changed during the download.
                zipDir.markReady(zipDir.getVersion(), usedUrl);
            }
        } catch (Throwable t) {
            Log.e(TAG, zipDir.getName() + ": unpacking failed", t);
            ZipDir.deleteRecursive(dir);
            error = ERROR_UNPACK;
        } finally {
            part.delete();
        }
        // Only success sets the maximum; after an error progress stays where it stopped.
        if (error == 0)
            progress = PROGRESS_MAX;
        state = STATE_DONE;
        finish(error);
    }

    /**
     * Fetches url into part. A secure download goes over https and names the device, app id and
     * SSO id, as page zips do; after a failed first url the server is told so.
     */
    private void downloadTo(String url, boolean firstFailed, File part) throws IOException {
        String requestUrl = url;
        if (zipDir.isSecureDownload()) {
            Settings settings = Settings.get();
            String sso = settings.getP4PSsoId();
            requestUrl = url.replace("http://", "https://");
            // The parameters are appended with "&" when the url already has a query. A missing SSO
            // id is sent as empty.
            requestUrl += (requestUrl.contains("?") ? "&" : "?") + "UDID=" + settings.getUDID()
                    + "&APPID=" + settings.getAppId() + "&SSOID=" + (sso == null ? "" : sso);
            // Only secure downloads flag a retry to the server.
            if (firstFailed)
                requestUrl += "&AKAMAIFAILED=1";
        }
        Request request = new Request.Builder().url(requestUrl)
                .header(HttpHelper.HTTP_UA_HEADER, C.get.getHttpUserAgent()).build();
        Response response = HttpHelper.getAuthorizedHttpClient(C.get.HTTP_USERNAME, C.get.HTTP_PASSWORD)
                .newCall(request).execute();
        InputStream in = null;
        OutputStream out = null;
        try {
            if (!response.isSuccessful())
                throw new IOException("HTTP " + response.code() + " " + response.message());
            // contentLength is -1 when the server gives none; the catalogue size is used instead.
            // When both are unknown, progress jumps straight to 950 once the file is complete.
            long total = response.body().contentLength();
            if (total <= 0)
                total = zipDir.getSize();
            in = response.body().byteStream();
            out = new FileOutputStream(part);
            byte[] buffer = new byte[BUFFER_SIZE];
            long done = 0;
            int n;
            while ((n = in.read(buffer)) > 0) {
                if (canceled)
                    throw new IOException("canceled");
                out.write(buffer, 0, n);
                done += n;
                if (total > 0)
                    setProgress((int) (Math.min(done, total) * PROGRESS_DOWNLOADED / total));
            }
            out.flush();
            // Completeness is checked only against a length the server itself gave.
            if (total > 0 && response.body().contentLength() > 0 && done != total)
                throw new IOException("incomplete: " + done + " of " + total + " bytes");
        } finally {
            ZipDir.closeQuietly(out);
            ZipDir.closeQuietly(in);
            // The response is closed even when its body was never read.
            response.close();
        }
        setProgress(PROGRESS_DOWNLOADED);
    }

    /**
     * Unpacks the zip into dir. Entries pointing outside dir are refused.
     */
    private void unpack(File zip, File dir) throws IOException {
        dir.mkdirs();
        // The trailing separator keeps a sibling such as ".zips/123x" from passing as inside
        // ".zips/123"; entries with "../" that resolve outside are refused.
        String root = dir.getCanonicalPath() + File.separator;
        // At least 1 so the progress division never divides by zero.
        long zipLength = Math.max(zip.length(), 1);
        long unpacked = 0;
        ZipInputStream in = new ZipInputStream(new java.io.FileInputStream(zip));
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            ZipEntry entry;
            int entries = 0;
            while ((entry = in.getNextEntry()) != null) {
                // Returns without the empty-zip check; run sees canceled and clears the directory.
                if (canceled)
                    return;
                File target = new File(dir, entry.getName());
                if (!target.getCanonicalPath().startsWith(root))
                    throw new IOException("entry outside the directory: " + entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(target);
                try {
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
                entries++;
                long compressed = entry.getCompressedSize();
                // Entries whose compressed size is unknown (-1) add nothing.
                unpacked += compressed > 0 ? compressed : 0;
                // Fills at most 950 to 999, so 1000 is reached only in run after markReady: half
                // the zip's bytes gives 950 + 24 = 974.
                setProgress(PROGRESS_DOWNLOADED + (int) (Math.min(unpacked, zipLength) * (PROGRESS_MAX - PROGRESS_DOWNLOADED - 1) / zipLength));
            }
            // A file that is not a zip also yields no entries and ends up as ERROR_UNPACK.
            if (entries == 0)
                throw new IOException("empty or no zip file");
        } finally {
            in.close();
        }
    }

    private void setProgress(int value) {
        progress = value;
        // Reported only after at least 10 more since the last report; the stored progress is
        // always current.
        if (value - reportedProgress >= PROGRESS_STEP) {
            reportedProgress = value;
            final int current = value;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (ZipDownloadListener l : listeners)
                        l.onZipDownloadProgressUpdate(ZipDownload.this, current, PROGRESS_MAX);
                }
            });
            postDirEvent();
        }
    }

    private void postDirEvent() {
        if (postEvents)
            EV.post(zipDir.getEvQueueZipDirEvent(), zipDir);
    }

    /**
     * Tells listeners and the event bus how the download ended; error 0 means success.
     */
    private void finish(final int error) {
        // Events go out on the calling thread, listeners run later on the main thread.
        if (postEvents) {
            EV.post(zipDir.getEvQueueZipDirEvent(), zipDir);
            EV.post(error == 0 ? ZipDir.EV_ZIP_DIR_READY : ZipDir.EV_ZIP_DIR_DL_ERROR, zipDir);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ZipDownloadListener l : listeners) {
                    // Success reaches these listeners as a final update at the maximum; the
                    // completed listeners below hear of every end, whether success or error.
                    if (error == 0)
                        l.onZipDownloadProgressUpdate(ZipDownload.this, PROGRESS_MAX, PROGRESS_MAX);
                    else
                        l.onZipDownloadError(ZipDownload.this, error);
                }
                for (ZipDownloadCompletedListener l : completedListeners)
                    l.onZipDownloadCompleted(ZipDownload.this);
            }
        });
    }
}
