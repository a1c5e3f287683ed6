/*
 * Holds one rendered piece of a PDF page: the raw page index and page object, a bitmap, two
 * rectangles that start empty, a thumbnail flag and a set of listeners. Listeners are kept as keys
 * of a WeakHashMap, so a tile never keeps them alive. The synchronized add and get methods let
 * several threads register and read listeners.
 */
package com.obnomex.pdf;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.obnomex.pdf.engine.PdfRawPage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.WeakHashMap;

public class PdfTile {

    protected int mRawPageIdx;
    /**
     * Never assigned in this class, so these read 0 until set from outside it.
     */
    protected int mPageWidth;
    protected int mPageHeight;

    protected PdfRawPage mPdfRawPage;

    protected Bitmap mBitmap;

    protected Rect mInBitmapRect;
    protected Rect mRenderedRect;

    protected boolean mIsThumb;

    protected WeakHashMap<PdfTileListener, Void> mListeners;


    public PdfTile(int rawPageIdx, PdfTileListener listener, boolean isThumb) {

        // Pdf Page
        mRawPageIdx = rawPageIdx;
        // The page object is looked up at once, so rawPageIdx must be a valid index into
        // getAllPdfRawPages().
        mPdfRawPage = PdfReaderActivity.get().getAllPdfRawPages()[rawPageIdx];

        // Listener
        mListeners = new WeakHashMap<>();
        // A null listener is accepted and simply not stored.
        if (listener != null) {
            mListeners.put(listener, null);
        }

        mIsThumb = isThumb;

        mInBitmapRect = new Rect();
        mRenderedRect = new Rect();

    }

    public final int getRawPageIdx() {
        return mRawPageIdx;
    }

    public final int getPageWidth() {
        return mPageWidth;
    }

    public final int getPageHeight() {
        return mPageHeight;
    }

    public Bitmap getBitmap() {
        // A recycled bitmap is dropped and null is returned, so this getter never hands out a
        // recycled bitmap.
        if (mBitmap != null && mBitmap.isRecycled()) {
            mBitmap = null;
        }
        return mBitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public final Rect getInBitmapRect() {
        return mInBitmapRect;
    }

    public final Rect getRenderedRect() {
        return mRenderedRect;
    }

    public final boolean ismIsThumb() {
        return mIsThumb;
    }

    public synchronized void addListener(PdfTileListener listener) {
        // The map already ignores duplicate keys; the contains check only skips the repeat put.
        if (listener != null && !mListeners.keySet().contains(listener)) {
            mListeners.put(listener, null);
        }
    }

    public synchronized void addListeners(Collection<PdfTileListener> listeners) {
        if (listeners != null) {
            for (PdfTileListener listener : listeners) {
                addListener(listener);
            }
        }
    }

    /**
     * Returns a copy taken under the lock, so callers can iterate while listeners are added or
     * collected. Keys that were already cleared are not returned.
     */
    public final synchronized Collection<PdfTileListener> getListeners() {
        ArrayList<PdfTileListener> retList = new ArrayList<>();
        for (PdfTileListener listener : mListeners.keySet()) {
            if (listener != null) {
                retList.add(listener);
            }
        }
        return retList;
    }


}
