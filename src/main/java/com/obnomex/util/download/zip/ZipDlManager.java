package com.obnomex.util.download.zip;

import android.content.Context;

import com.obnomex.p4p.P4PStorageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the zip directories of the issues under "<storage root>/.zips" and runs their downloads,
 * two at a time. There is one manager at a time; until a storage is known it is an
 * InactiveZipDlManager.
 */
public class ZipDlManager {

    public static final boolean DBG = false;

    public static final String ZIPS_DIR_NAME = ".zips";

    private static final int PARALLEL_DOWNLOADS = 2;

    /**
     * Inactive until init or initWithPrimaryStorage gives it a storage.
     */
    private static ZipDlManager instance = new InactiveZipDlManager();

    protected final Context context;
    protected final File baseDir;
    private final HashMap<String, ZipDir> zipDirs = new HashMap<String, ZipDir>();
    private final ExecutorService executor;

    protected ZipDlManager(Context context, File baseDir) {
        this.context = context;
        this.baseDir = baseDir;
        // An inactive manager has no executor; ZipDownload.startDownload checks isActive before
        // execute is reached.
        this.executor = baseDir == null ? null : Executors.newFixedThreadPool(PARALLEL_DOWNLOADS);
        if (baseDir != null)
            baseDir.mkdirs();
    }

    public static synchronized ZipDlManager get() {
        return instance;
    }

    /**
     * Uses the ".zips" directory of the storage root. The manager of the same directory is kept
     * with its running downloads; any other one is stopped.
     */
    public static synchronized void init(Context context, File storageRootDir) {
        File base = new File(storageRootDir, ZIPS_DIR_NAME);
        // Same directory: the manager and its running downloads stay.
        if (instance.isActive() && base.equals(instance.baseDir))
            return;
        // Cancels the old manager's downloads and stops its executor from taking new ones; its
        // ZipDirs keep referring to it.
        instance.shutdown();
        instance = new ZipDlManager(context, base);
    }

    /**
     * Without storage (null) the manager becomes inactive: nothing can be downloaded.
     */
    public static synchronized void initWithPrimaryStorage(Context context, P4PStorageManager.Storage storage) {
        if (storage == null || storage.getRootDir() == null) {
            instance.shutdown();
            instance = new InactiveZipDlManager();
        } else {
            init(context, storage.getRootDir());
        }
    }

    /**
     * True when no download is queued or running.
     */
    public static boolean isIdle() {
        // Asks whichever manager is current at the time of the call.
        return get().activeTaskCount() == 0;
    }

    boolean isActive() {
        return true;
    }

    public File getBaseDir() {
        return baseDir;
    }

    public ZipDir getZipDir(String name, String url, String version, long size) {
        return getZipDir(name, new String[] {url}, version, size);
    }

    /**
     * The directory of that name, with the urls to try in order, the file version the catalogue
     * gives and the expected size (0 when unknown). Every call returns the same ZipDir for a name.
     */
    public synchronized ZipDir getZipDir(String name, String[] urls, String version, long size) {
        ZipDir dir = zipDirByName(name);
        // Every call overwrites urls (unless null), version and size, so the last caller's values
        // are the ones used.
        dir.update(urls, version, size);
        return dir;
    }

    protected synchronized ZipDir zipDirByName(String name) {
        ZipDir dir = zipDirs.get(name);
        if (dir == null) {
            dir = new ZipDir(this, name, baseDir == null ? null : new File(baseDir, name));
            zipDirs.put(name, dir);
        }
        return dir;
    }

    /**
     * The directories present in storage plus those with a download under way.
     */
    public synchronized List<ZipDir> getAllZipDirs() {
        List<ZipDir> result = new ArrayList<ZipDir>();
        if (baseDir == null)
            return result;
        File[] files = baseDir.listFiles();
        if (files != null) {
            for (File f : files) {
                // Every subdirectory becomes a ZipDir, with no urls unless getZipDir is called for
                // it; ".part" files are not directories and are skipped.
                if (f.isDirectory())
                    result.add(zipDirByName(f.getName()));
            }
        }
        for (ZipDir dir : zipDirs.values()) {
            // contains compares by identity, which suffices because zipDirByName returns one
            // ZipDir per name.
            if (!result.contains(dir) && dir.getStatus() != ZipDir.STATUS_NONE)
                result.add(dir);
        }
        return result;
    }

    /**
     * Stops its download and deletes the directory.
     */
    public void purgeZipDir(String name) {
        ZipDir dir;
        synchronized (this) {
            // Dropped from the map so the next getZipDir creates a new ZipDir. A directory on disk
            // without an entry gets a temporary ZipDir just to delete it.
            dir = zipDirs.remove(name);
            if (dir == null && baseDir != null && new File(baseDir, name).exists())
                dir = new ZipDir(this, name, new File(baseDir, name));
        }
        // Deleting happens outside the manager lock; it cancels the download, removes files and
        // posts events.
        if (dir != null)
            dir.delete();
    }

    public synchronized void stopAllTasks() {
        for (ZipDir dir : zipDirs.values())
            dir.cancelTask();
    }

    void execute(ZipDownload download) {
        executor.execute(download);
    }

    /**
     * Counts queued as well as running downloads.
     */
    protected synchronized int activeTaskCount() {
        int count = 0;
        for (ZipDir dir : zipDirs.values()) {
            ZipDownload task = dir.getDownloadTask();
            if (task != null && task.isActive())
                count++;
        }
        return count;
    }

    protected void shutdown() {
        stopAllTasks();
        if (executor != null)
            executor.shutdown();
    }
}
