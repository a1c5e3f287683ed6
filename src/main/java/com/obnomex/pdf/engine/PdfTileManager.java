package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.PdfTile;
import com.obnomex.pdf.PdfTileDiskCache;
import com.obnomex.pdf.PdfTileFileListener;
import com.obnomex.pdf.PdfTileListener;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * Renders and caches the bitmaps the reader draws pages with: thumbs (kept on disk in the issue's
 * cache dir as well), fit-page tiles at the size a page is fitted to the view, one large tile per
 * page for the visible part of a zoomed page, and scaled gallery photos. All work runs on one
 * background thread in priority order; requests return at once with the cached tile (which may
 * have no bitmap yet) and the listeners are told when a tile gets its bitmap. Tiles are kept in
 * memory up to the size given to the constructor, least recently used first out.
 */
public class PdfTileManager {

    public static final String TAG = "PdfTileManager";

    // job priorities, lower runs first
    protected static final int PRIO_CURRENT_LARGE = 0;
    /**
     * Jobs of equal priority run in the order they were queued; see Job.compareTo.
     */
    protected static final int PRIO_CURRENT_FIT = 1;
    protected static final int PRIO_THUMB = 2;
    protected static final int PRIO_FIT = 3;
    protected static final int PRIO_GALLERY = 4;
    protected static final int PRIO_FILE = 5;
    protected static final int PRIO_PRERENDER = 6;

    /**
     * Used only when no reader activity is present; the double page width is then twice this.
     */
    protected static final int DEFAULT_THUMB_WIDTH = 160;
    protected static final int DEFAULT_THUMB_HEIGHT = 220;

    /**
     * Both limits count 4 bytes per ARGB_8888 pixel. For example, 8,000,000 bytes allow 2,000,000
     * pixels in one tile.
     */
    protected final int mMaxAllTilesSizeBytes;
    protected final int mMaxSingleTileSizeBytes;

    protected File mPdfDir;
    protected PdfTileDiskCache mDiskCache;
    protected PdfLib mLib;

    /**
     * Access ordered: iteration starts at the least recently used tile.
     */
    protected final LinkedHashMap<String, Tile> mTiles = new LinkedHashMap<String, Tile>(64, 0.75f, true);
    /**
     * Sum of mAccountedBytes of the tiles in mTiles; guarded by this.
     */
    protected long mTilesBytes = 0;

    protected final PriorityBlockingQueue<Job> mQueue = new PriorityBlockingQueue<Job>();
    /**
     * Keys of queued jobs not yet taken by the worker, so a tile is queued only once at a time.
     */
    protected final HashSet<String> mPendingKeys = new HashSet<String>();
    /**
     * Tie-break for equal priorities; PriorityBlockingQueue by itself does not keep insertion
     * order.
     */
    protected long mJobSeq = 0;
    protected Thread mWorker;

    public PdfTileManager(File pdfDir, int maxAllTilesSizeBytes, int maxSingleTileSizeBytes) {
        mPdfDir = pdfDir;
        mMaxAllTilesSizeBytes = maxAllTilesSizeBytes;
        mMaxSingleTileSizeBytes = maxSingleTileSizeBytes;
        // Replaced in currentLib when the document's directory changes.
        mDiskCache = PdfTileDiskCache.getInstance(pdfDir);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // TILE
    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * A cached bitmap of a page (or of a part of it, or of a gallery photo). Its page size is the
     * size in pixels the whole page is rendered at; the rendered rect is the part of that page the
     * bitmap holds.
     */
    public static class Tile extends PdfTile {
        public static final int KIND_THUMB = 0;
        public static final int KIND_FIT = 1;
        public static final int KIND_LARGE = 2;
        public static final int KIND_GALLERY = 3;

        protected final String mKey;
        protected final int mKind;
        protected final File mSourceFile;
        protected final int mMaxBytes;

        protected final Rect mRequiredRect = new Rect();
        protected final Rect mRenderRect = new Rect();
        protected boolean mRendered = false;
        /**
         * Raised when the page size changes, so renders started before are dropped.
         */
        protected int mGeneration = 0;
        protected boolean mCurrent;
        protected long mAccountedBytes = 0;

        protected Tile(String key, int kind, int rawPageIdx, int pageWidth, int pageHeight, File sourceFile,
                       int maxBytes, PdfTileListener listener) {
            super(rawPageIdx, listener, kind == KIND_THUMB);
            mKey = key;
            mKind = kind;
            mSourceFile = sourceFile;
            mMaxBytes = maxBytes;
            mPageWidth = pageWidth;
            mPageHeight = pageHeight;
        }

        public int getKind() {
            return mKind;
        }

        public synchronized boolean isRendered() {
            // Both checks are needed: a new large tile holds a blank bitmap before its first
            // render, and drop clears the bitmap.
            return mRendered && getBitmap() != null;
        }

        /**
         * True when the bitmap shows the whole page.
         */
        public synchronized boolean isFullPage() {
            return isRendered() && mRenderedRect.left == 0 && mRenderedRect.top == 0
                    && mRenderedRect.right == mPageWidth && mRenderedRect.bottom == mPageHeight;
        }

        /**
         * True when the bitmap holds the given rect and also the rect last asked for with
         * {@link #setupRenderRectForRequired(Rect)}.
         */
        public synchronized boolean coversRequiredRect(Rect rect) {
            if (!isRendered() || !mRenderedRect.contains(rect)) {
                return false;
            }
            // An empty required rect, as after resetPageSize, checks only the given rect.
            return mRequiredRect.isEmpty() || mRenderedRect.contains(mRequiredRect);
        }

        /**
         * Sets the part of the page the next render produces: the required rect with half its
         * size added on each side for scrolling, within the page and the single tile size limit.
         */
        public synchronized void setupRenderRectForRequired(Rect required) {
            Rect page = new Rect(0, 0, mPageWidth, mPageHeight);
            Rect req = new Rect(required);
            // Rect.intersect leaves req unchanged and returns false when there is no overlap; a
            // rect wholly outside the page then means the whole page.
            if (!req.intersect(page)) {
                req.set(page);
            }
            mRequiredRect.set(req);

            // 4 bytes per pixel. At least 1, so a limit under 4 bytes still gives a rect.
            long maxPixels = Math.max(1, mMaxBytes / 4);
            if ((long) req.width() * req.height() > maxPixels) {
                // even the required part is too large: keep its center at the largest allowed size
                double s = Math.sqrt((double) maxPixels / ((double) req.width() * req.height()));
                int w = Math.max(1, (int) (req.width() * s));
                int h = Math.max(1, (int) (req.height() * s));
                int l = req.centerX() - w / 2;
                int t = req.centerY() - h / 2;
                mRenderRect.set(l, t, l + w, t + h);
                return;
            }

            int marginX = req.width() / 2;
            int marginY = req.height() / 2;
            Rect r = new Rect();
            // Margins shrink in tenths. Step 0 is the required rect itself, which fits after the
            // check above, so the loop always ends with a fitting rect. Example: 1000x800 and
            // 1,500,000 pixels: step 10 gives 2000x1600, step 4 gives 1400x1120 (1,568,000), step
            // 3 gives 1300x1040, which fits.
            for (int step = 10; step >= 0; step--) {
                int mx = marginX * step / 10;
                int my = marginY * step / 10;
                r.set(req.left - mx, req.top - my, req.right + mx, req.bottom + my);
                // Clipped before measuring, so margins past the page edge do not count against the
                // limit.
                r.intersect(page);
                if ((long) r.width() * r.height() <= maxPixels) {
                    break;
                }
            }
            mRenderRect.set(r);
        }

        /**
         * Draws the bitmap into dst; nothing when there is none.
         */
        public synchronized void draw(Canvas canvas, Rect dst, Paint paint) {
            Bitmap bitmap = getBitmap();
            if (bitmap == null) {
                return;
            }
            canvas.drawBitmap(bitmap, mInBitmapRect, dst, paint);
        }

        protected synchronized void resetPageSize(int pageWidth, int pageHeight) {
            // A new generation makes applyRender reject renders started at the old size.
            mGeneration++;
            mPageWidth = pageWidth;
            mPageHeight = pageHeight;
            mRendered = false;
            mRenderedRect.setEmpty();
            mRequiredRect.setEmpty();
            mRenderRect.setEmpty();
        }

        protected synchronized boolean applyRender(int generation, Bitmap bitmap, Rect renderedRect) {
            // A stale render is dropped without touching the bitmap; the caller then neither
            // accounts nor notifies.
            if (generation != mGeneration) {
                return false;
            }
            setBitmap(bitmap);
            mRenderedRect.set(renderedRect);
            mInBitmapRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            mRendered = true;
            return true;
        }

        /**
         * Shows the whole bitmap as the whole page, at the bitmap's size.
         */
        protected synchronized boolean applyWholeBitmap(Bitmap bitmap) {
            // The page size follows the bitmap, because a disk-cached thumb or a sampled gallery
            // photo may differ from the requested size.
            mPageWidth = bitmap.getWidth();
            mPageHeight = bitmap.getHeight();
            return applyRender(mGeneration, bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));
        }

        protected synchronized void drop() {
            // Page size and generation stay, so the tile can be rendered again.
            mRendered = false;
            setBitmap(null);
            mRenderedRect.setEmpty();
        }

        @Override
        public String toString() {
            return "Tile [" + mKey + ", rendered=" + mRendered + ", renderedRect=" + mRenderedRect + "]";
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // REQUESTS
    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * The thumb of a raw page, at the reader's thumb size. Comes from the disk cache when present.
     */
    public Tile requestThumbTile(int rawPageIdx, PdfTileListener listener) {
        PdfRawPage page = getRawPage(rawPageIdx);
        if (page == null) {
            return null;
        }
        int[] size = thumbSize(page);
        // Keyed by page only: the size is used only when the tile is created, so a later thumb
        // size change keeps the old tile.
        Tile tile = obtainTile("t:" + rawPageIdx, Tile.KIND_THUMB, rawPageIdx, size[0], size[1], null, listener);
        if (tile != null && !tile.isRendered()) {
            enqueue(new Job(Job.THUMB, PRIO_THUMB, tile.mKey, tile, rawPageIdx, null, null));
        }
        return tile;
    }

    /**
     * The whole page rendered at the given size.
     *
     * @param current true for the page the reader shows now, which is rendered first
     */
    public Tile requestFitPageTile(int rawPageIdx, boolean antialias, boolean current, int width, int height,
                                   PdfTileListener listener) {
        if (width <= 0 || height <= 0 || getRawPage(rawPageIdx) == null) {
            return null;
        }
        // Each fitted size gets its own tile; tiles of sizes no longer asked for age out by LRU.
        String key = "f:" + rawPageIdx + ":" + width + "x" + height;
        Tile tile = obtainTile(key, Tile.KIND_FIT, rawPageIdx, width, height, null, listener);
        if (tile != null) {
            // Set on every request, even for an existing tile. It decides the priority of
            // re-renders and whether the page is selected in the renderer.
            tile.mCurrent = current;
        }
        if (tile != null && !tile.isRendered()) {
            enqueue(new Job(Job.RENDER, current ? PRIO_CURRENT_FIT : PRIO_FIT, key, tile, rawPageIdx, null, null));
        }
        return tile;
    }

    /**
     * The large tile of a page zoomed to zoomWidth x zoomHeight. It is rendered only through
     * {@link #requestReRender(Tile)} after {@link Tile#setupRenderRectForRequired(Rect)}; a new
     * tile comes with a blank bitmap for the required part.
     */
    public Tile requestLargePageTile(int rawPageIdx, boolean antialias, boolean current, int zoomWidth, int zoomHeight,
                                     Rect requiredRect, PdfTileListener listener) {
        if (zoomWidth <= 0 || zoomHeight <= 0 || getRawPage(rawPageIdx) == null) {
            return null;
        }
        // One large tile per page; a new zoom resets that tile instead of creating another one.
        String key = "l:" + rawPageIdx;
        Tile tile = obtainTile(key, Tile.KIND_LARGE, rawPageIdx, zoomWidth, zoomHeight, null, listener);
        if (tile == null) {
            return null;
        }
        synchronized (tile) {
            tile.mCurrent = current;
            if (tile.getPageWidth() != zoomWidth || tile.getPageHeight() != zoomHeight) {
                tile.resetPageSize(zoomWidth, zoomHeight);
            }
            // A tile that has a bitmap keeps its render rect. The caller moves it with
            // setupRenderRectForRequired and requestReRender.
            if (tile.getBitmap() == null) {
                tile.setupRenderRectForRequired(requiredRect);
                Rect r = tile.mRenderRect;
                if (r.width() > 0 && r.height() > 0) {
                    try {
                        // If this fails, for example on OutOfMemoryError, the tile stays without a
                        // bitmap, and runRender creates one.
                        tile.setBitmap(Bitmap.createBitmap(r.width(), r.height(), Bitmap.Config.ARGB_8888));
                    } catch (Throwable t) {
                        Log.e(TAG, "large tile bitmap", t);
                    }
                }
            }
        }
        // Counts the blank bitmap, and puts the tile back into the cache if it was evicted.
        account(tile);
        return tile;
    }

    /**
     * A gallery photo decoded at about the given size; returns null until it is loaded, then the
     * listener is told.
     */
    public Tile requestGalleryFileTile(File imageFile, int rawPageIdx, int maxWidth, int maxHeight,
                                       PdfTileListener listener) {
        if (imageFile == null || getRawPage(rawPageIdx) == null) {
            return null;
        }
        // Keyed by absolute path and requested size, so each size is decoded separately.
        String key = "g:" + imageFile.getAbsolutePath() + ":" + maxWidth + "x" + maxHeight;
        Tile tile = obtainTile(key, Tile.KIND_GALLERY, rawPageIdx, maxWidth, maxHeight, imageFile, listener);
        if (tile == null) {
            return null;
        }
        if (tile.isRendered()) {
            return tile;
        }
        enqueue(new Job(Job.GALLERY, PRIO_GALLERY, key, tile, rawPageIdx, null, null));
        // Null even for a known tile still loading; the listener added in obtainTile is told once
        // it is loaded.
        return null;
    }

    /**
     * Renders a raw page into an image file: fitted to the height, or to the width when that is
     * narrower. The listener gets the file, or null on failure.
     */
    public void requestRenderToFile(int rawPageIdx, int maxWidth, int maxHeight, File file,
                                    Bitmap.CompressFormat format, int quality, PdfTileFileListener listener) {
        // No key, so file jobs are never merged: each request renders once and calls its own
        // listener once.
        Job job = new Job(Job.FILE, PRIO_FILE, null, null, rawPageIdx, file, listener);
        job.width = maxWidth;
        job.height = maxHeight;
        job.format = format;
        job.quality = quality;
        enqueue(job);
    }

    /**
     * Renders the thumbs of all pages missing from the disk cache, after all other work.
     */
    public void requestPreRenderAllThumbs() {
        PdfLib lib = currentLib();
        if (lib == null) {
            return;
        }
        for (int i = 0; i < lib.getPageCount(); i++) {
            if (mDiskCache == null || !mDiskCache.hasTile(i)) {
                // The "p:" key differs from the thumb key "t:", so a queued prerender does not
                // hold back a thumb request for the same page.
                enqueue(new Job(Job.PRERENDER, PRIO_PRERENDER, "p:" + i, null, i, null, null));
            }
        }
    }

    /**
     * Renders the tile again, for a large tile the part set with
     * {@link Tile#setupRenderRectForRequired(Rect)}.
     */
    public void requestReRender(Tile tile) {
        if (tile == null) {
            return;
        }
        int type = tile.mKind == Tile.KIND_THUMB ? Job.THUMB : tile.mKind == Tile.KIND_GALLERY ? Job.GALLERY : Job.RENDER;
        // A large tile of the current page runs before all other work, and other large tiles run
        // like fit tiles. Every other kind runs at PRIO_CURRENT_FIT, whatever mCurrent is.
        int prio = tile.mKind == Tile.KIND_LARGE ? (tile.mCurrent ? PRIO_CURRENT_LARGE : PRIO_FIT) : PRIO_CURRENT_FIT;
        enqueue(new Job(type, prio, tile.mKey, tile, tile.getRawPageIdx(), null, null));
    }

    /**
     * The zoom, at most the wanted one, at which the whole zoomed page still fits into one large
     * tile, so zooming in needs no further renders while scrolling.
     */
    public float calcOptimalZoomFactor(float fitWidth, float fitHeight, float wantedZoom) {
        if (fitWidth <= 0 || fitHeight <= 0) {
            return wantedZoom;
        }
        double maxPixels = mMaxSingleTileSizeBytes / 4.0;
        // Example: 16,000,000 bytes allow 4,000,000 pixels. A 1000x1500 fit page gives
        // sqrt(4,000,000 / 1,500,000) ≈ 1.63, so a wanted zoom of 3 becomes 1.63. Never below 1,
        // even when the fit page alone exceeds the limit.
        float maxZoom = (float) Math.sqrt(maxPixels / ((double) fitWidth * fitHeight));
        return Math.max(1f, Math.min(wantedZoom, maxZoom));
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // CACHE
    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * The reader's current document; the caches are emptied when it changed.
     */
    protected synchronized PdfLib currentLib() {
        // Compared by identity. A different document drops all bitmaps, queued jobs and pending
        // keys.
        PdfLib lib = PdfReaderActivity.getLib();
        if (lib != mLib) {
            // The first document found has nothing to drop.
            if (mLib != null) {
                for (Tile t : mTiles.values()) {
                    t.drop();
                }
                mTiles.clear();
                mTilesBytes = 0;
                mQueue.clear();
                mPendingKeys.clear();
                // The disk cache is replaced only for a different, non-null directory.
                if (lib != null && lib.getPdfDir() != null && !lib.getPdfDir().equals(mPdfDir)) {
                    mPdfDir = lib.getPdfDir();
                    mDiskCache = PdfTileDiskCache.getInstance(mPdfDir);
                }
            }
            mLib = lib;
        }
        return lib;
    }

    protected PdfRawPage getRawPage(int rawPageIdx) {
        PdfLib lib = currentLib();
        // Range check, so PdfLib.getPage only gets valid indexes.
        if (lib == null || rawPageIdx < 0 || rawPageIdx >= lib.getPageCount()) {
            return null;
        }
        return lib.getPage(rawPageIdx);
    }

    protected synchronized Tile obtainTile(String key, int kind, int rawPageIdx, int pageWidth, int pageHeight,
                                           File source, PdfTileListener listener) {
        Tile tile = mTiles.get(key);
        if (tile == null) {
            try {
                tile = new Tile(key, kind, rawPageIdx, pageWidth, pageHeight, source, mMaxSingleTileSizeBytes, listener);
            } catch (Throwable t) {
                // no reader activity (any more)
                return null;
            }
            mTiles.put(key, tile);
        } else {
            tile.addListener(listener);
        }
        return tile;
    }

    /**
     * Counts the tile's bitmap and drops least recently used tiles above the memory limit.
     */
    protected synchronized void account(Tile tile) {
        Bitmap bm = tile.getBitmap();
        // Row bytes times height. For example, a 1000x1500 ARGB_8888 bitmap has 4000-byte rows and
        // 6,000,000 bytes.
        long bytes = bm == null ? 0 : (long) bm.getRowBytes() * bm.getHeight();
        // A tile evicted while its job ran is put back. Its count was zeroed at eviction, so it
        // starts from 0.
        if (mTiles.get(tile.mKey) != tile) {
            mTiles.put(tile.mKey, tile);
            tile.mAccountedBytes = 0;
        }
        // Only the difference is added, so accounting the same tile again does not count it twice.
        mTilesBytes += bytes - tile.mAccountedBytes;
        tile.mAccountedBytes = bytes;

        Iterator<Map.Entry<String, Tile>> it = mTiles.entrySet().iterator();
        // Iteration starts at the least recently used tile. The tile just accounted is skipped, so
        // it stays even when it alone exceeds the limit.
        while (mTilesBytes > mMaxAllTilesSizeBytes && it.hasNext()) {
            Tile old = it.next().getValue();
            if (old == tile) {
                continue;
            }
            mTilesBytes -= old.mAccountedBytes;
            old.mAccountedBytes = 0;
            // Holders of a dropped tile draw nothing until it is requested and rendered again.
            old.drop();
            it.remove();
        }
    }

    protected int[] thumbSize(PdfRawPage page) {
        int maxW = DEFAULT_THUMB_WIDTH, maxH = DEFAULT_THUMB_HEIGHT, maxDoubleW = 2 * DEFAULT_THUMB_WIDTH;
        PdfReaderActivity act = PdfReaderActivity.get();
        if (act != null) {
            maxW = act.getPdfPageThumbWidth();
            maxH = act.getPdfPageThumbHeight();
            maxDoubleW = act.getPdfDoublePageThumbWidth();
        }
        return fitSize(page, page.isDoublePage() ? maxDoubleW : maxW, maxH);
    }

    /**
     * The page's size fitted into maxWidth x maxHeight: to the height, or to the width when that
     * is narrower. Computed from the raw size, so the page's own fit state is not touched.
     */
    protected static int[] fitSize(PdfRawPage page, int maxWidth, int maxHeight) {
        int rawW = Math.max(1, page.getRawWidth());
        int rawH = Math.max(1, page.getRawHeight());
        int h = maxHeight;
        // Long arithmetic keeps large sizes from overflowing. Example: 595x842 raw into 160x220
        // gives 155x220. 1190x842 into 300x220 gives 310, which is too wide, so it becomes
        // 300x212.
        int w = (int) ((long) rawW * h / rawH);
        // A maxWidth of 0 or less means no width limit.
        if (maxWidth > 0 && w > maxWidth) {
            w = maxWidth;
            h = (int) ((long) rawH * w / rawW);
        }
        // At least 1 in each dimension, so createBitmap never gets a zero size.
        return new int[]{Math.max(1, w), Math.max(1, h)};
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // WORKER
    /////////////////////////////////////////////////////////////////////////////////////////////////

    protected static class Job implements Comparable<Job> {
        static final int THUMB = 0;
        static final int RENDER = 1;
        static final int GALLERY = 2;
        static final int FILE = 3;
        static final int PRERENDER = 4;

        final int type;
        final int priority;
        final String key;
        Tile tile;
        final int rawPageIdx;
        final File file;
        final PdfTileFileListener fileListener;
        long seq;
        int width, height, quality;
        Bitmap.CompressFormat format;

        Job(int type, int priority, String key, Tile tile, int rawPageIdx, File file, PdfTileFileListener fileListener) {
            this.type = type;
            this.priority = priority;
            this.key = key;
            this.tile = tile;
            this.rawPageIdx = rawPageIdx;
            this.file = file;
            this.fileListener = fileListener;
        }

        @Override
        public int compareTo(Job o) {
            if (priority != o.priority) {
                return priority < o.priority ? -1 : 1;
            }
            return seq < o.seq ? -1 : (seq == o.seq ? 0 : 1);
        }
    }

    protected synchronized void enqueue(Job job) {
        if (job.key != null) {
            // A queued job with the same key covers this request; the listener was already added
            // to the tile. The first job's priority is kept, even when a later request asks for a
            // higher one.
            if (mPendingKeys.contains(job.key)) {
                return;
            }
            mPendingKeys.add(job.key);
        }
        job.seq = mJobSeq++;
        mQueue.add(job);
        // Started on first use and again if the thread ended. As a daemon thread it does not keep
        // the process alive.
        if (mWorker == null || !mWorker.isAlive()) {
            mWorker = new Thread(new Runnable() {
                @Override
                public void run() {
                    workerLoop();
                }
            }, TAG);
            mWorker.setDaemon(true);
            mWorker.setPriority(Thread.NORM_PRIORITY - 1);
            mWorker.start();
        }
    }

    protected void workerLoop() {
        while (true) {
            Job job;
            try {
                // An interrupt ends this thread; the next enqueue starts a new one.
                job = mQueue.take();
            } catch (InterruptedException e) {
                return;
            }
            synchronized (this) {
                if (job.key != null) {
                    // The key is freed before the job runs, so a request made during the render
                    // queues a new job.
                    mPendingKeys.remove(job.key);
                }
                // the tile may have been dropped and asked for again meanwhile: work on the one
                // the cache holds now, for all listeners
                if (job.tile != null) {
                    Tile current = mTiles.get(job.key);
                    if (current != null && current != job.tile) {
                        current.addListeners(job.tile.getListeners());
                        job.tile = current;
                    }
                }
            }
            try {
                runJob(job);
            } catch (Throwable t) {
                Log.e(TAG, "tile job failed", t);
            }
        }
    }

    protected void runJob(Job job) {
        switch (job.type) {
            case Job.THUMB:
                runThumb(job.tile);
                break;
            case Job.RENDER:
                runRender(job.tile);
                break;
            case Job.GALLERY:
                runGallery(job.tile);
                break;
            case Job.FILE:
                runFile(job);
                break;
            case Job.PRERENDER:
                runPreRender(job.rawPageIdx);
                break;
            default:
                break;
        }
    }

    protected void notifyListeners(Tile tile) {
        boolean fullPage = tile.isFullPage();
        // Iterates over a copy, so listeners may be added during the callbacks.
        for (PdfTileListener l : new ArrayList<PdfTileListener>(tile.getListeners())) {
            try {
                l.onTileAvailable(tile, fullPage);
            } catch (Throwable t) {
                Log.e(TAG, "onTileAvailable", t);
            }
        }
    }

    /**
     * Renders a part of a page into a white bitmap (reusing the given one when it fits).
     *
     * @return null when the page's document is not available (yet) or rendering failed
     */
    protected Bitmap renderPage(PdfRawPage page, int pageWidth, int pageHeight, Rect part, boolean selectPage,
                                Bitmap reuse) {
        PdfLib lib = page.getPdfLib();
        if (lib == null || part.width() <= 0 || part.height() <= 0) {
            return null;
        }
        Bitmap bitmap = reuse;
        // A bitmap is reused only when it is alive, mutable and exactly the part's size.
        if (bitmap == null || bitmap.isRecycled() || !bitmap.isMutable()
                || bitmap.getWidth() != part.width() || bitmap.getHeight() != part.height()) {
            bitmap = Bitmap.createBitmap(part.width(), part.height(), Bitmap.Config.ARGB_8888);
        }
        // Transparent page areas then show white, and a reused bitmap keeps none of its old
        // content.
        bitmap.eraseColor(Color.WHITE);
        if (selectPage) {
            lib.selectPageHint(page.getIdx());
        }
        if (!lib.render(page.getIdx(), bitmap, pageWidth, pageHeight, part.left, part.top, part.width(), part.height())) {
            return null;
        }
        return bitmap;
    }

    protected void runThumb(Tile tile) {
        // Another job may have filled this tile already.
        if (tile.isRendered()) {
            return;
        }
        int idx = tile.getRawPageIdx();
        Bitmap bitmap = null;
        if (mDiskCache != null && mDiskCache.hasTile(idx)) {
            bitmap = mDiskCache.loadTileBitmap(idx);
        }
        if (bitmap == null) {
            PdfRawPage page = getRawPage(idx);
            if (page == null) {
                return;
            }
            int[] size = thumbSize(page);
            bitmap = renderPage(page, size[0], size[1], new Rect(0, 0, size[0], size[1]), false, null);
            if (bitmap == null) {
                return;
            }
            if (mDiskCache != null) {
                // Only freshly rendered thumbs are written to disk.
                mDiskCache.saveTile(idx, bitmap);
            }
        }
        // a thumb from the disk cache keeps its own size
        if (tile.applyWholeBitmap(bitmap)) {
            account(tile);
            notifyListeners(tile);
        }
    }

    protected void runRender(Tile tile) {
        PdfRawPage page = getRawPage(tile.getRawPageIdx());
        if (page == null) {
            return;
        }
        int generation, pageW, pageH;
        Rect part;
        Bitmap reuse = null;
        synchronized (tile) {
            // Read under the tile lock; the render runs outside it, so drawing is not blocked, and
            // the generation lets applyRender detect a size change in between.
            generation = tile.mGeneration;
            pageW = tile.getPageWidth();
            pageH = tile.getPageHeight();
            if (tile.mKind == Tile.KIND_LARGE) {
                // A large tile re-rendered before any setup renders as much of the whole page as
                // the size limit allows.
                if (tile.mRenderRect.isEmpty()) {
                    tile.setupRenderRectForRequired(new Rect(0, 0, pageW, pageH));
                }
                part = new Rect(tile.mRenderRect);
                // the blank bitmap of a new large tile is not shown yet and can take the render
                if (!tile.mRendered) {
                    reuse = tile.getBitmap();
                }
            } else {
                part = new Rect(0, 0, pageW, pageH);
            }
        }
        // Large tiles always select their page in the renderer.
        boolean current = tile.mKind == Tile.KIND_LARGE || tile.mCurrent;
        Bitmap bitmap = renderPage(page, pageW, pageH, part, current, reuse);
        if (bitmap == null) {
            return;
        }
        if (tile.applyRender(generation, bitmap, part)) {
            account(tile);
            notifyListeners(tile);
        }
    }

    protected void runGallery(Tile tile) {
        if (tile.isRendered() || tile.mSourceFile == null || !tile.mSourceFile.isFile()) {
            return;
        }
        String path = tile.mSourceFile.getAbsolutePath();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        int maxW = Math.max(1, tile.getPageWidth());
        int maxH = Math.max(1, tile.getPageHeight());
        int sample = 1;
        // When the bounds cannot be read, the photo is decoded at full size.
        if (opts.outWidth > 0 && opts.outHeight > 0) {
            // The sample doubles only while the result stays at least the wanted size in both
            // dimensions. Example: a 4000x3000 photo for 1000x800 stops at sample 2 (2000x1500),
            // since 4 would give a height of 750.
            while (opts.outWidth / (sample * 2) >= maxW && opts.outHeight / (sample * 2) >= maxH) {
                sample *= 2;
            }
        }
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, decode);
        if (bitmap == null) {
            return;
        }
        if (tile.applyWholeBitmap(bitmap)) {
            account(tile);
            notifyListeners(tile);
        }
    }

    protected void runFile(Job job) {
        File written = null;
        int[] size = new int[]{0, 0};
        try {
            PdfRawPage page = getRawPage(job.rawPageIdx);
            if (page != null && job.file != null) {
                // Only the height limits the size when job.width is 0 or less.
                size = fitSize(page, job.width, job.height);
                Bitmap bitmap = renderPage(page, size[0], size[1], new Rect(0, 0, size[0], size[1]), false, null);
                if (bitmap != null) {
                    // Write and close errors are caught below, and the listener then gets null.
                    FileOutputStream out = new FileOutputStream(job.file);
                    try {
                        // JPEG unless a format is given; PNG ignores the quality.
                        if (bitmap.compress(job.format != null ? job.format : Bitmap.CompressFormat.JPEG, job.quality, out)) {
                            written = job.file;
                        }
                    } finally {
                        out.close();
                    }
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "render to file " + job.file, t);
        }
        // The listener is called exactly once per job, on the worker thread.
        if (job.fileListener != null) {
            try {
                if (written != null) {
                    job.fileListener.onPdfTileFileReady(written, size[0], size[1]);
                } else {
                    job.fileListener.onPdfTileFileReady(null, 0, 0);
                }
            } catch (Throwable t) {
                Log.e(TAG, "onPdfTileFileReady", t);
            }
        }
    }

    protected void runPreRender(int rawPageIdx) {
        if (mDiskCache == null || mDiskCache.hasTile(rawPageIdx)) {
            return;
        }
        Tile existing;
        synchronized (this) {
            existing = mTiles.get("t:" + rawPageIdx);
        }
        // A tile already in memory is filled as a thumb, so its listeners are told and the bitmap
        // is saved to disk.
        if (existing != null) {
            runThumb(existing);
            return;
        }
        PdfRawPage page = getRawPage(rawPageIdx);
        if (page == null) {
            return;
        }
        int[] size = thumbSize(page);
        // No tile is created here: the bitmap only goes to the disk cache.
        Bitmap bitmap = renderPage(page, size[0], size[1], new Rect(0, 0, size[0], size[1]), false, null);
        if (bitmap != null) {
            mDiskCache.saveTile(rawPageIdx, bitmap);
        }
    }
}
