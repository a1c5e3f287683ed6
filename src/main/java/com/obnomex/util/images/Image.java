package com.obnomex.util.images;

import android.graphics.Bitmap;

import java.io.File;

/**
 * An image file loaded by the {@link ImageManager}; the bitmap is there once loading finished.
 */
public class Image {

    private final File mFile;
    /**
     * Volatile because the bitmap is set on a loader thread and read on the UI thread, so readers
     * see it without locking.
     */
    private volatile Bitmap mBitmap;

    Image(File file) {
        mFile = file;
    }

    public File getFile() {
        return mFile;
    }

    /**
     * @return the decoded image, or null while it is loading or when it could not be decoded
     */
    public Bitmap getBitmap() {
        return mBitmap;
    }

    void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }
}
