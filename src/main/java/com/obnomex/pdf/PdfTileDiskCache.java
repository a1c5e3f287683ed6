/*
 * Stores page tile bitmaps as JPEG files named "<idx>.thumb" in a cache folder inside the PDF
 * directory, and loads them back. saveTile marks an index as pending while it writes; hasTile and
 * loadTileBitmap treat a pending index as absent, so a half-written file is not read. File objects
 * for indices 1 to 1023 are memoised in an array.
 */
package com.obnomex.pdf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class PdfTileDiskCache {
    public static final String TAG = "PdfTileDiskCache";


    protected File mDir;
    /**
     * Memo of File objects by index; only indices 1 to 1023 are stored, and any other index gets a
     * new File each time.
     */
    protected File[] mFiles = new File[1024];

    protected List<Integer> pendingFiles = new ArrayList<>();

    /**
     * Creates the cache folder if it is missing; mkdir makes only one level, so pdfDir must
     * already exist.
     */
    protected PdfTileDiskCache(File pdfDir) {
        mDir = new File(pdfDir, "cache/");
        if (!mDir.exists()) {
            mDir.mkdir();
        }

    }

    /**
     * Returns null instead of throwing when construction fails, so callers must check for null.
     */
    public static PdfTileDiskCache getInstance(File pdfDir) {
        try {
            return new PdfTileDiskCache(pdfDir);
        } catch (Throwable t) {
            return null;
        }
    }

    private File tileFile(int idx) {

        File ret = null;
        // Index 0 and out-of-range indices skip the memo array.
        if (idx > 0 && idx < mFiles.length) {
            ret = mFiles[idx];
        }
        if (ret != null) {
            return ret;
        }

        ret = new File(mDir, Integer.toString(idx) + ".thumb");

        if (idx > 0 && idx < mFiles.length) {
            mFiles[idx] = ret;
        }

        return ret;

    }

    public boolean hasTile(int idx) {
        boolean containsPending = pendingFiles.contains(idx);
        boolean containsFile = tileFile(idx).exists();
        // A file that is being written counts as absent.
        return containsFile && !containsPending;
    }

    public boolean deleteTile(int idx) {
        return tileFile(idx).delete();
    }

    public Bitmap loadTileBitmap(int idx) {

        boolean containsPending = pendingFiles.contains(idx);
        if (containsPending) {
            return null;
        }

        String filePath = tileFile(idx).getAbsolutePath();

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            if (Build.VERSION.SDK_INT >= 26) {
                options.outConfig = Bitmap.Config.HARDWARE;
            }
            // decodeFile returns null for a missing or undecodable file; any other error is
            // swallowed and also gives null.
            Bitmap bm = BitmapFactory.decodeFile(filePath, options);

            if (bm != null) {
                // prepareToDraw lets the framework prepare the bitmap before its first draw.
                bm.prepareToDraw();
            }

            return bm;

        } catch (Throwable t) {
        }

        return null;
    }

    public void saveTile(int idx, Bitmap bm) {

        pendingFiles.add(idx);

        FileOutputStream fout = null;
        try {
            File f = tileFile(idx);
            fout = new FileOutputStream(f);
            // JPEG at quality 80, so any alpha channel is lost. Write errors are swallowed.
            bm.compress(Bitmap.CompressFormat.JPEG, 80, fout);
        } catch (Throwable t) {
        } finally {
            try {
                fout.close();
            } catch (Throwable t) {
            }
        }

        // The cast to Integer makes remove delete the value idx rather than the element at
        // position idx.
        pendingFiles.remove((Integer) idx);

    }

}
