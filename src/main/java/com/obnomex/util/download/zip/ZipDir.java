package com.obnomex.util.download.zip;

import com.obnomex.events.EV;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The directory an issue zip (or its preview or first page zip) is unpacked into, named after the
 * issue: "<docId>" or "<docId>.preview.zip" under ZipDlManager.getBaseDir().
 *
 * Status: 0 not downloaded, 1 download queued, 2 downloading or unpacking, 3 ready. The state of
 * a ready directory is kept in the hidden file ".zipdir" inside it (file version and url), so it
 * survives restarts. Changes are posted on the event bus under getEvQueueZipDirEvent() with this
 * ZipDir as data.
 */
public class ZipDir {

    public static final int STATUS_NONE = 0;
    public static final int STATUS_QUEUED = 1;
    public static final int STATUS_DOWNLOADING = 2;
    public static final int STATUS_READY = 3;

    public static final String EV_ZIP_DIR_PREFFIX = "evZipDir.";
    public static final String EV_ZIP_DIR_READY = "evZipDirReady";
    public static final String EV_ZIP_DIR_DL_ERROR = "evZipDirDlError";
    public static final String EV_ZIP_DIR_REMOVED = "evZipDirRemoved";

    static final String INFO_FILE_NAME = ".zipdir";
    private static final String PREVIEW_SUFFIX = ".preview.zip";

    private final ZipDlManager manager;
    private final String name;
    private final File dir;

    /**
     * Never null; update keeps the old urls when given null.
     */
    private volatile String[] urls = new String[0];
    private volatile String version;
    private volatile long size;
    private volatile boolean secureDownload;
    /**
     * The latest download; volatile so status and progress can be read without the lock.
     */
    private volatile ZipDownload task;

    /**
     * Read from the info file on first use; null until then.
     */
    private Boolean ready;
    /**
     * Version from the info file of a ready directory. Guarded by this, as is ready.
     */
    private String readyVersion;

    ZipDir(ZipDlManager manager, String name, File dir) {
        this.manager = manager;
        this.name = name;
        this.dir = dir;
    }

    /**
     * The event name for the directory of the issue with this id.
     */
    public static String getEvQueueZipDirEvent(int docId) {
        // Matches the instance variant only for a directory named by the id alone: docId 17 gives
        // "evZipDir.17", while the preview directory posts under "evZipDir.17.preview.zip".
        return EV_ZIP_DIR_PREFFIX + docId;
    }

    public String getEvQueueZipDirEvent() {
        return EV_ZIP_DIR_PREFFIX + name;
    }

    synchronized void update(String[] urls, String version, long size) {
        // Version and size are always replaced, even by null or 0.
        if (urls != null)
            this.urls = urls;
        this.version = version;
        this.size = size;
    }

    ZipDlManager getManager() {
        return manager;
    }

    public String getName() {
        return name;
    }

    /**
     * Null only while no storage is available.
     */
    public File getDir() {
        return dir;
    }

    /**
     * Cache of rendered page thumbnails inside the directory.
     */
    public File getPdfCacheDir() {
        return new File(dir, "cache");
    }

    /**
     * The first url to try; the others are fallbacks.
     */
    public String getUrl() {
        String[] u = urls;
        return u.length > 0 ? u[0] : null;
    }

    String[] getUrls() {
        return urls;
    }

    String getVersion() {
        return version;
    }

    /**
     * The expected size in bytes, 0 when unknown.
     */
    long getSize() {
        return size;
    }

    public void setSecureDownload(boolean secureDownload) {
        this.secureDownload = secureDownload;
    }

    boolean isSecureDownload() {
        return secureDownload;
    }

    /**
     * The issue id the directory belongs to, -1 for a name that does not start with one.
     */
    public int getPdfId() {
        // Only the leading digits count: "123.preview.zip" gives 123. Too many digits for an int
        // make parseInt fail, which gives -1.
        int end = 0;
        while (end < name.length() && Character.isDigit(name.charAt(end)))
            end++;
        if (end == 0)
            return -1;
        try {
            return Integer.parseInt(name.substring(0, end));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public boolean isPreviewZip() {
        return name.endsWith(PREVIEW_SUFFIX);
    }

    public int getStatus() {
        ZipDownload t = task;
        // A queued or running download outranks the info file, so a ready directory being
        // downloaded again shows 1 or 2.
        if (t != null && t.isActive())
            return t.isRunning() ? STATUS_DOWNLOADING : STATUS_QUEUED;
        return isReady() ? STATUS_READY : STATUS_NONE;
    }

    /**
     * A ready directory whose file version differs from the one the catalogue now gives.
     */
    public boolean isModified() {
        if (getStatus() != STATUS_READY)
            return false;
        // A null catalogue version never counts as modified.
        String current = version;
        synchronized (this) {
            return current != null && !current.equals(readyVersion);
        }
    }

    /**
     * Progress scaled to max: max when ready, 0 when nothing is running.
     */
    public int getDownloadProgress(int max) {
        ZipDownload t = task;
        // Multiplied as a long so a large max cannot overflow: progress 475 of 1000 with max 100
        // gives 47.
        if (t != null && t.isActive())
            return (int) ((long) t.getProgress() * max / t.getProgressMax());
        return isReady() ? max : 0;
    }

    public ZipDownload getDownloadTask() {
        return task;
    }

    /**
     * The download not yet done (one not started yet too, so one directory has one download), or a
     * new one to be started with startDownload(). With postEvents the
     * download posts its progress on the event bus; without, only its listeners hear of it.
     */
    public synchronized ZipDownload download(boolean postEvents) {
        ZipDownload t = task;
        // A download that is new, queued or running is reused; only a finished or canceled one is
        // replaced.
        if (t != null && !t.isDone()) {
            // Events can only be switched on here, never off.
            if (postEvents)
                t.setPostEvents(true);
            return t;
        }
        t = new ZipDownload(this, postEvents);
        task = t;
        return t;
    }

    /**
     * The files of the directory, without its info file; empty when there is none.
     */
    public File[] listFiles() {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null)
            return new File[0];
        int n = 0;
        // Compacts the kept files to the front of the same array.
        for (File f : files) {
            if (!f.getName().equals(INFO_FILE_NAME))
                files[n++] = f;
        }
        File[] result = new File[n];
        System.arraycopy(files, 0, result, 0, n);
        return result;
    }

    /**
     * Stops a running download and removes the directory with all its files.
     */
    public void delete() {
        ZipDownload t = task;
        if (t != null)
            t.cancel();
        synchronized (this) {
            if (dir != null)
                deleteRecursive(dir);
            // Marked FALSE rather than null, so the deleted info file is not looked for again.
            ready = Boolean.FALSE;
            readyVersion = null;
        }
        // Posts the general removal event, then the event of this directory.
        EV.post(EV_ZIP_DIR_REMOVED, this);
        EV.post(getEvQueueZipDirEvent(), this);
    }

    void cancelTask() {
        ZipDownload t = task;
        if (t != null)
            t.cancel();
    }

    private synchronized boolean isReady() {
        // The info file is read only on first use. A missing or unreadable file leaves ready
        // FALSE; a file without a version gives readyVersion null.
        if (ready == null) {
            ready = Boolean.FALSE;
            File info = dir == null ? null : new File(dir, INFO_FILE_NAME);
            if (info != null && info.isFile()) {
                Properties props = new Properties();
                InputStream in = null;
                try {
                    in = new FileInputStream(info);
                    props.load(in);
                    readyVersion = props.getProperty("version");
                    ready = Boolean.TRUE;
                } catch (Throwable ignore) {
                } finally {
                    closeQuietly(in);
                }
            }
        }
        return ready;
    }

    /**
     * Called by the download once the zip is unpacked.
     */
    synchronized void markReady(String downloadedVersion, String url) throws Exception {
        Properties props = new Properties();
        if (downloadedVersion != null)
            props.setProperty("version", downloadedVersion);
        if (url != null)
            props.setProperty("url", url);
        // Written after unpacking, so the file's presence means the directory is complete. If
        // writing throws, ready is left as it was.
        OutputStream out = new FileOutputStream(new File(dir, INFO_FILE_NAME));
        try {
            props.store(out, null);
        } finally {
            closeQuietly(out);
        }
        ready = Boolean.TRUE;
        readyVersion = downloadedVersion;
    }

    synchronized void markNotReady() {
        // The info file goes first, so a directory interrupted while being replaced is not taken
        // as ready after a restart.
        new File(dir, INFO_FILE_NAME).delete();
        ready = Boolean.FALSE;
        readyVersion = null;
    }

    /**
     * Failures to delete are ignored; whatever could not be removed stays.
     */
    static void deleteRecursive(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children)
                deleteRecursive(c);
        }
        f.delete();
    }

    static void closeQuietly(java.io.Closeable c) {
        try {
            if (c != null)
                c.close();
        } catch (Throwable ignore) {
        }
    }

    @Override
    public String toString() {
        return "ZipDir [" + name + " status " + getStatus() + "]";
    }
}
