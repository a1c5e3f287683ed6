package com.obnomex.util;

import android.content.Context;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;

/**
 * Manages a folder in which files are cached. The folder is held under a certain max. size by deleting the least recently
 * modified files. Callers using a cached file object should call {@link #markRecentlyUsed(File)}.
 * <p/>
 * <p>Functionality is available via the static {@link #getInstance(Context, File, long)}. This takes the max. disk bytes as a parameter and
 * reuses and reorganizes the instance that already was created for the same folder.</p>
 */
public class DiskCacheDir {

    /**
     * Instances are keyed by absolute path, so every caller that uses the same folder shares one
     * size limit and one file list.
     */
    private static Hashtable<String, DiskCacheDir> sInstances = new Hashtable<String, DiskCacheDir>();

    protected Context mCtx;
    protected File mCacheDir;
    protected long mCurrSizeBytes, mMaxSizeBytes;
    protected File[] mAllFiles;

    // newest last
    private Comparator<File> mLastModifiedComparator = new Comparator<File>() {
        @Override
        public int compare(File f1, File f2) {
            long val = f1.lastModified() - f2.lastModified();
            if (val < 0) return -1;
            if (val > 0) return 1;
            return 0;
        }
    };

    protected DiskCacheDir(Context ctx, File cacheDir, long maxSizeBytes) {
        mCtx = ctx;
        mCacheDir = cacheDir;
        mMaxSizeBytes = maxSizeBytes;
    }

    public static DiskCacheDir getInstance(Context ctx, File cacheDir, long maxSizeBytes) {
        DiskCacheDir obj = sInstances.get(cacheDir.getAbsolutePath());
        if (obj != null) {
            // A later call replaces the size limit and reorganizes, which may delete files
            // straight away.
            obj.mMaxSizeBytes = maxSizeBytes;
            obj.organize();
            return obj;
        }

        obj = new DiskCacheDir(ctx, cacheDir, maxSizeBytes);
        obj.organize();
        sInstances.put(cacheDir.getAbsolutePath(), obj);
        return obj;
    }

    protected void deleteFile(File f) {
        // The file is renamed before it is deleted, so its original name no longer refers to a
        // partly deleted file.
        File delF = new File(mCacheDir, "__del__" + f.getName());
        f.renameTo(delF);
        f.setLastModified(0);
        delF.delete();
    }

    public void markRecentlyUsed(File f) {
        if (f == null) {
            return;
        }

        f.setLastModified(System.currentTimeMillis());

        // Files outside the cache folder still get a new timestamp but are not tracked in the
        // list.
        if (f.getParentFile().getAbsolutePath().equals(mCacheDir.getAbsolutePath()) == false) {
            return;
        }

        for (int i = 0; i < mAllFiles.length; i++) {
            if (mAllFiles[i].getName().equals(f.getName())) {
                mAllFiles[i] = f;
                return;
            }
        }
    }

    public synchronized void organize() {
        // newest first
        mAllFiles = mCacheDir.listFiles();
        if (mAllFiles == null) {
            mAllFiles = new File[0];
        }
        Arrays.sort(mAllFiles, Collections.reverseOrder(mLastModifiedComparator));

        mCurrSizeBytes = 0;
        boolean shallDel = false;
        // j ends up as the number of files kept; if every file fits it stays at the full length.
        int j = mAllFiles.length;

        for (int k = 0; k < mAllFiles.length; k++) {
            File f = mAllFiles[k];
            if (shallDel) {
                // once the size limit is reached, all following files are deleted
                deleteFile(f);
            } else {
                // Files are accumulated in sorted order until the first one that would exceed the
                // limit; that file and every one after it are deleted, even smaller ones that
                // would still fit.
                if (mCurrSizeBytes + f.length() > mMaxSizeBytes) {
                    deleteFile(f);
                    j = k;
                    shallDel = true;
                } else {
                    mCurrSizeBytes += f.length();
                }
            }
        }

        // Trims the list to the files that survived.
        mAllFiles = Arrays.copyOf(mAllFiles, j);
    }
}
