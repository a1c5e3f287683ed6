/*
 * Draws a single photo, or a horizontally scrolling strip of gallery photos, inside its own bounds
 * and turns touch gestures into moves between them. Each draw() first resets the bounds. In
 * fullscreen they become the canvas less the top and bottom margins; otherwise they become the
 * media item's last on-page rect. Photo idx then sits in a slot one width() wide at x = idx *
 * width(), and the canvas is shifted by -scrollX. onScroll drags scrollX, onFling moves currIndex
 * and targetScrollX, and once touch is released each draw eases scrollX toward the target.
 */
package com.obnomex.pdf.engine;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.util.TextImageRenderer;

import java.io.File;

@SuppressLint("ParcelCreator")
public class GalleryRect extends RectF {

    private static final Paint pBmp = new Paint();

    /**
     * One rendered description per photo index, created lazily by createDescriptionBitmap and kept
     * until destroyCache; this stays null until setMedia handles a photo or gallery item.
     */
    private Bitmap[] cachedDescriptionBitmaps = null;

    /**
     * Parallel arrays indexed by photo position; setMedia sizes them (and the description cache)
     * to the photo count.
     */
    private File[] photoFiles = new File[0];
    private String[] descriptions = new String[0];
    private String[] titles = new String[0];

    private boolean fullscreen;
    private PdfMedia.PdfMediaItem mediaItem;

    /**
     * Scratch rects reused by every layout call and overwritten for each photo drawn, so their
     * contents are valid only until the next adjust call.
     */
    private RectF tileRect = new RectF();
    private RectF descriptionRect = new RectF();
    private RectF bitmapsBounds = new RectF();
    private Rect sourceRect = new Rect();

    /**
     * currIndex is the photo the strip settles on, scrollX the live horizontal offset in pixels,
     * and targetScrollX the offset of currIndex's slot that scrollX eases toward.
     */
    private int currIndex = 0;
    private float scrollX = 0;
    private float targetScrollX;

    /**
     * Set by onScroll and cleared by onAllTouchReleased; while set, draw leaves scrollX alone so
     * the finger keeps control.
     */
    private boolean scrolling = false;

    /**
     * Lets the first draw jump straight to currIndex's slot instead of animating there from zero.
     */
    private boolean firstDraw = true;

    private Matrix transform = new Matrix();

    private int closeButtonMargin;
    private int landscapeMarginTop;
    private int landscapeMarginBottom;

    private Bitmap closeButtonBitmap;
    private Bitmap[] indicatorDotsBitmaps;

    /**
     * Canvas size seen by the previous draw, used in fullscreen to detect a resize.
     */
    private int lastCanvasWidth;
    private int lastCanvasHeight;

    /**
     * The bounds given here are replaced on every draw. Resources and bitmaps come from
     * PdfReaderActivity.get(), so that activity must be available when a gallery is built.
     */
    public GalleryRect(float left, float top, float right, float bottom, boolean fullscreen, PdfMedia.PdfMediaItem mediaItem) {
        super(left, top, right, bottom);

        this.fullscreen = fullscreen;
        setMedia(mediaItem);

        closeButtonMargin = PdfReaderActivity.get().getResources().getDimensionPixelSize(R.dimen.pdfGalleryCloseBtnMargin);
        landscapeMarginTop = PdfReaderActivity.get().getResources().getDimensionPixelSize(R.dimen.pdfGalleryLandscapeVerticalMarginTop);
        landscapeMarginBottom = PdfReaderActivity.get().getResources().getDimensionPixelSize(R.dimen.pdfGalleryLandscapeVerticalMarginBottom);

        closeButtonBitmap = PdfReaderActivity.get().getMediaCloseBtnBitmap(mediaItem);
        indicatorDotsBitmaps = PdfReaderActivity.get().getMediaIndicatorDotsBitmaps(mediaItem);
    }

    /**
     * Returns the cached description bitmap for idx, rendering it on first request at destRect's
     * width, or null when that photo has no description. A later call with another width still
     * gets the first bitmap until destroyCache empties the slot.
     */
    private Bitmap createDescriptionBitmap(int idx, RectF destRect) {

        if (cachedDescriptionBitmaps[idx] == null && descriptions[idx] != null) {

            TextImageRenderer textImageRenderer = PdfReaderActivity.get().getPhotoDescriptionImageRenderer(mediaItem);

            textImageRenderer.setWidth((int) destRect.width());

            cachedDescriptionBitmaps[idx] = textImageRenderer.createBitmapWithText(descriptions[idx]);
        }

        return cachedDescriptionBitmaps[idx];
    }

    /**
     * Right limit for dragging: the last photo's slot plus half a slot of overscroll. Example: 3
     * photos at width 400 give 2 * 400 + 200 = 1000.
     */
    private float getMaxScrollX() {
        float maxScrollX = (photoFiles.length - 1) * width();
        maxScrollX += width() * 0.5f;
        return maxScrollX;
    }

    /**
     * Offset that puts currIndex's slot exactly over the bounds.
     */
    private float getIndexScrollX() {
        return currIndex * width();
    }

    /**
     * Static holder for the gallery shown fullscreen, read and written only through the two
     * accessors below.
     */
    private static GalleryRect activeFullscreenGallery;

    public static GalleryRect getCurrActiveFullscreenGallery() {
        return activeFullscreenGallery;
    }

    public static void setActiveFullscreenGallery(GalleryRect activeFullscreenGallery) {
        GalleryRect.activeFullscreenGallery = activeFullscreenGallery;
    }

    // rect needs to be set as the original position where the bitmap is located!
    protected void adjustTileRectForBitmap(int idx, Bitmap bitmap) {

        // Fits the bitmap in the bounds keeping its aspect ratio: relatively wider bitmaps take
        // the full width, others the full height. Example: 1000x500 in 400x300 bounds is wider (2
        // > 1.33), so it becomes 400x200.
        if (((float) bitmap.getWidth()) / bitmap.getHeight() > width() / height()) {
            tileRect.set(left, top,
                    left + width(),
                    top + ((width() * bitmap.getHeight()) / bitmap.getWidth())
            );
        } else {
            tileRect.set(left, top,
                    left + ((height() * bitmap.getWidth()) / bitmap.getHeight()),
                    top + height()
            );
        }

        // Centres the fitted rect, then moves it to slot idx in strip coordinates, which draw
        // shifts by -scrollX; in the example above topDiff is (300 - 200) / 2 = 50.
        float topDiff = (height() - tileRect.height()) / 2f;
        float leftDiff = Math.abs(tileRect.width() - width()) / 2f;

        tileRect.offset(leftDiff + width() * idx - 0.5f, topDiff - 0.5f);  // off by half-pixel
    }

    // rect needs to be set as the original position where the bitmap is located!
    // only applicable for text in fullscreen mode!!
    protected void adjustTileRectForBitmaps(int idx, Bitmap bitmap, Bitmap descriptionBitmap) {

        // factor in description too
        int descriptionWidth = bitmap.getWidth();
        // Scales the description to the photo's width so the two stack as one column. Example:
        // photo 800x600 with a 400x100 description gives 800 * 100 / 400 = 200, so the stack is
        // 800x800.
        int descriptionHeight = (descriptionWidth * descriptionBitmap.getHeight()) / descriptionBitmap.getWidth();

        bitmapsBounds.set(0, 0,
                bitmap.getWidth(), bitmap.getHeight() + descriptionHeight
        );

        // Same fit as adjustTileRectForBitmap, applied to the whole stack; in 400x300 bounds the
        // example's ratio 1 < 1.33, so the stack becomes 300x300, centred 50 from the left.
        if (bitmapsBounds.width() / bitmapsBounds.height() > width() / height()) {
            tileRect.set(left, top,
                    left + width(),
                    top + ((width() * bitmapsBounds.height()) / bitmapsBounds.width())
            );
        } else {
            tileRect.set(left, top,
                    left + ((height() * bitmapsBounds.width()) / bitmapsBounds.height()),
                    top + height()
            );
        }

        float topDiff = (height() - tileRect.height()) / 2f;
        float leftDiff = Math.abs(tileRect.width() - width()) / 2f;

        tileRect.offset(leftDiff + width() * idx - 0.5f, topDiff - 0.5f);  // off by half-pixel

        // rect for description
        descriptionRect.set(tileRect);
        // Splits the fitted rect at the photo's share of the stack height, 300 * 600 / 800 = 225
        // in the example; tileRect keeps only the photo part above the description.
        descriptionRect.top = tileRect.top + (tileRect.height() * bitmap.getHeight()) / (bitmap.getHeight() + descriptionHeight);
        tileRect.bottom = descriptionRect.top;
    }

    /**
     * Recycles every cached description so the next draw renders them again; each slot is emptied
     * before its bitmap is recycled, and any error is swallowed.
     */
    public void destroyCache() {
        try {
            if (cachedDescriptionBitmaps != null) {
                for (int i = 0; i < cachedDescriptionBitmaps.length; i++) {
                    if (cachedDescriptionBitmaps[i] != null) {
                        Bitmap bitmap = cachedDescriptionBitmaps[i];
                        cachedDescriptionBitmaps[i] = null;
                        bitmap.recycle();
                    }
                }
            }
        } catch (Throwable e) {
        }
    }

    // returns true if redraw for rest of frame
    public boolean draw(Canvas canvas, PdfView pdfView) {

        // Paired with the final restore so the clip set below doesn't reach later drawing on this
        // canvas.
        canvas.save();

        // In fullscreen a change means the canvas was resized; the non-fullscreen branch replaces
        // this test with one on the page rect.
        boolean boundsHaveChanged = (lastCanvasWidth != canvas.getWidth()) ||
                (lastCanvasHeight != canvas.getHeight());

        // set correct rect
        if (fullscreen) {
            // The translucent black fill dims the page behind the fullscreen gallery; the bottom
            // margin left free below is where the indicator dots go.
            canvas.clipRect(0, 0,
                    canvas.getWidth(), canvas.getHeight()
            );

            set(canvas.getClipBounds());

            top += landscapeMarginTop;
            bottom -= landscapeMarginBottom;

            canvas.drawARGB(100, 0, 0, 0);
        } else {
            // Compared before set() copies the page rect in, so this detects a size change since
            // the previous draw.
            boundsHaveChanged = (mediaItem.getLastOnPageRect().width() != width()) ||
                    (mediaItem.getLastOnPageRect().height() != height());

            set(mediaItem.getLastOnPageRect());
            canvas.clipRect(this);
        }

        lastCanvasWidth = canvas.getWidth();
        lastCanvasHeight = canvas.getHeight();

        // Runs here, not in a constructor, because getIndexScrollX needs the width of the bounds
        // just set.
        if (firstDraw) {
            firstDraw = false;
            scrollX = getIndexScrollX();
            targetScrollX = getIndexScrollX();
        }

        // A null tile means that bitmap isn't ready; the photo is skipped this frame and requested
        // again on the next draw.
        if (photoFiles == null || photoFiles.length == 0) {
            // dont draw anything

        } else if (photoFiles.length == 1) {

            // single photo

            PdfTileManager.Tile tile = pdfView.getTilaManager().requestGalleryFileTile(photoFiles[0], mediaItem.getRawPageIdx(),
                    pdfView.getCanvasRect().width(), pdfView.getCanvasRect().height(), pdfView);

            if (tile != null) {

                adjustTileRectForBitmap(0, tile.getBitmap());

                // The close button is placed from tileRect, so it follows the photo part once the
                // description takes its share of the rect.
                Bitmap descriptionBitmap = createDescriptionBitmap(0, tileRect);

                if (descriptionBitmap != null && fullscreen) {
                    adjustTileRectForBitmaps(0, tile.getBitmap(), descriptionBitmap);
                    canvas.drawBitmap(tile.getBitmap(), tile.getInBitmapRect(), tileRect, null);

                    sourceRect.set(0, 0, descriptionBitmap.getWidth(), descriptionBitmap.getHeight());
                    canvas.drawBitmap(descriptionBitmap, sourceRect, descriptionRect, null);
                } else {
                    canvas.drawBitmap(tile.getBitmap(), tile.getInBitmapRect(), tileRect, null);
                }

                if (fullscreen) {
                    // Close button sits inside the photo's top-right corner, inset by
                    // closeButtonMargin from both edges.
                    canvas.drawBitmap(closeButtonBitmap, tileRect.right - closeButtonMargin - closeButtonBitmap.getWidth(), tileRect.top + closeButtonMargin, null);
                }
            }

        } else {

            // multiple photo

            canvas.save();

            // Picks the slot nearest scrollX by dividing by width - 1 and rounding up past half.
            // Example: width 500, scrollX 760: 760 / 499 = 1, remainder 261 > 249, so slot 2.
            int useScrollX = (int) scrollX;

            int currImgIdx = useScrollX / (((int) width()) - 1);

            if (useScrollX % ((int) width() - 1) > (((int) width() - 1) >> 1)) {
                currImgIdx++;
            }

            // Overscroll lets scrollX reach half a slot past either end, so the index is clamped
            // to a real photo.
            if (currImgIdx >= photoFiles.length) {
                currImgIdx = photoFiles.length - 1;
            }
            if (currImgIdx < 0) {
                currImgIdx = 0;
            }


            // draw real targetX
            targetScrollX = getIndexScrollX();

            // After a resize the old offset points into the wrong slot, so it jumps instead of
            // animating.
            if (boundsHaveChanged) {
                scrollX = targetScrollX;
            }

            canvas.translate(-scrollX, 0);

            // start with left

            if (currImgIdx > 0) {

                // The neighbours on each side are drawn so a drag reveals them; the current photo
                // is drawn last, on top.
                PdfTileManager.Tile tile = pdfView.getTilaManager().requestGalleryFileTile(photoFiles[currImgIdx - 1], mediaItem.getRawPageIdx(),
                        pdfView.getCanvasRect().width(), pdfView.getCanvasRect().height(), pdfView);

                if (tile != null) {

                    adjustTileRectForBitmap(currImgIdx - 1, tile.getBitmap());

                    Bitmap descriptionBitmap = createDescriptionBitmap(currImgIdx - 1, tileRect);

                    if (descriptionBitmap != null && fullscreen) {
                        adjustTileRectForBitmaps(currImgIdx - 1, tile.getBitmap(), descriptionBitmap);
                        canvas.drawBitmap(tile.getBitmap(), tile.getInBitmapRect(), tileRect, null);

                        sourceRect.set(0, 0, descriptionBitmap.getWidth(), descriptionBitmap.getHeight());
                        canvas.drawBitmap(descriptionBitmap, sourceRect, descriptionRect, null);
                    } else {
                        canvas.drawBitmap(tile.getBitmap(), tile.getInBitmapRect(), tileRect, null);
                    }

                    if (fullscreen) {
                        canvas.drawBitmap(closeButtonBitmap, tileRect.right - closeButtonMargin - closeButtonBitmap.getWidth(), tileRect.top + closeButtonMargin, null);
                    }
                }
            }

            // draw right next
            if (currImgIdx < photoFiles.length - 1) {

                PdfTileManager.Tile tile = pdfView.getTilaManager().requestGalleryFileTile(photoFiles[currImgIdx + 1], mediaItem.getRawPageIdx(),
                        pdfView.getCanvasRect().width(), pdfView.getCanvasRect().height(), pdfView);

                if (tile != null) {

                    adjustTileRectForBitmap(currImgIdx + 1, tile.getBitmap());

                    Bitmap descriptionBitmap = createDescriptionBitmap(currImgIdx + 1, tileRect);

                    if (descriptionBitmap != null && fullscreen) {
                        adjustTileRectForBitmaps(currImgIdx + 1, tile.getBitmap(), descriptionBitmap);
                        canvas.drawBitmap(tile.getBitmap(), tile.getInBitmapRect(), tileRect, null);

                        sourceRect.set(0, 0, descriptionBitmap.getWidth(), descriptionBitmap.getHeight());
                        canvas.drawBitmap(descriptionBitmap, sourceRect, descriptionRect, null);
                    } else {
                        canvas.drawBitmap(tile.getBitmap(), tile.getInBitmapRect(), tileRect, null);
                    }

                    if (fullscreen) {
                        canvas.drawBitmap(closeButtonBitmap, tileRect.right - closeButtonMargin - closeButtonBitmap.getWidth(), tileRect.top + closeButtonMargin, null);
                    }
                }
            }

            PdfTileManager.Tile tile = pdfView.getTilaManager().requestGalleryFileTile(photoFiles[currImgIdx], mediaItem.getRawPageIdx(),
                    pdfView.getCanvasRect().width(), pdfView.getCanvasRect().height(), pdfView);

            if (tile != null) {

                adjustTileRectForBitmap(currImgIdx, tile.getBitmap());

                Bitmap descriptionBitmap = createDescriptionBitmap(currImgIdx, tileRect);

                if (descriptionBitmap != null && fullscreen) {
                    adjustTileRectForBitmaps(currImgIdx, tile.getBitmap(), descriptionBitmap);
                    canvas.drawBitmap(tile.getBitmap(), tile.getInBitmapRect(), tileRect, null);

                    sourceRect.set(0, 0, descriptionBitmap.getWidth(), descriptionBitmap.getHeight());
                    canvas.drawBitmap(descriptionBitmap, sourceRect, descriptionRect, null);
                } else {
                    canvas.drawBitmap(tile.getBitmap(), tile.getInBitmapRect(), tileRect, null);
                }

                if (fullscreen) {
                    canvas.drawBitmap(closeButtonBitmap, tileRect.right - closeButtonMargin - closeButtonBitmap.getWidth(), tileRect.top + closeButtonMargin, null);
                }
            }

            // Undoes the -scrollX shift so the indicator dots stay fixed while the photos move.
            canvas.restore();

            if (photoFiles.length > 1 && fullscreen) {

                // indicator dots

                int dotWidth = indicatorDotsBitmaps[0].getWidth();
                int dotHeight = indicatorDotsBitmaps[0].getHeight();

                // Dots are centred on a line half the bottom margin below the bounds, spaced by
                // that half margin, with the row centred across width(). Example: 4 dots 10 px
                // wide and margin 40 give spacing 20 and a row 4 * 10 + 3 * 20 = 100 wide.
                int dotMargin = landscapeMarginBottom >> 1;

                float dotsTopY = bottom + dotMargin - dotHeight / 2;

                float dotsBitmapMarginLeft = dotMargin;
                float dotsW = photoFiles.length * dotWidth + (photoFiles.length - 1) * dotsBitmapMarginLeft;
                float dotsLeftX = (width() - dotsW) / 2f;

                for (int i = 0; i < photoFiles.length; i++) {
                    // Bitmap 1 marks the current photo, bitmap 0 the others.
                    Bitmap indicatorBitmap = indicatorDotsBitmaps[i == currImgIdx ? 1 : 0];
                    canvas.drawBitmap(indicatorBitmap, dotsLeftX, dotsTopY, null);

                    dotsLeftX += dotWidth + dotsBitmapMarginLeft;
                }
            }
        }

        canvas.restore();

        // Taken before this frame's easing step, so the frame that snaps still asks for one more
        // draw showing the final position.
        boolean redraw = !(scrollX == targetScrollX);

        // support touch scroll across canvas redraws
        if (!scrolling) {
            float diffScroll = targetScrollX - scrollX;
            scrollX += diffScroll * 0.2; // draw ratio

            if (Math.abs(diffScroll) < width() * 0.01) {
                scrollX = targetScrollX;
            }
        }

        return redraw;
    }

    /**
     * Equal when both show the same media item object in the same mode; bounds and scroll position
     * are ignored.
     */
    @Override
    public boolean equals(Object obj) {

        if (obj != null && obj instanceof GalleryRect) {
            GalleryRect tmp = (GalleryRect) obj;
            if (this.mediaItem == tmp.mediaItem && this.fullscreen == tmp.fullscreen) return true;
        }

        return false;
    }

    public int getCurrIdx() {
        return currIndex;
    }

    public PdfMedia.PdfMediaItem getMediaItem() {
        return mediaItem;
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    /**
     * Ends the drag, so the next draw resumes easing scrollX toward targetScrollX.
     */
    public void onAllTouchReleased() {
        scrolling = false;
    }

    public boolean onDoubleTap(float xOffset, float yOffset, MotionEvent event) {
        // Offsets map view touches into page coordinates; fullscreen bounds already use canvas
        // coordinates, so they are dropped there. The tap is consumed only inside the bounds.
        xOffset = fullscreen ? 0 : xOffset;
        yOffset = fullscreen ? 0 : yOffset;

        if (!contains(event.getX() + xOffset, event.getY() + yOffset)) return false;

        return true;
    }

    public boolean onFling(float xOffset, float yOffset, MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        xOffset = fullscreen ? 0 : xOffset;
        yOffset = fullscreen ? 0 : yOffset;

        // Hit-tests the gesture's start point. A leftward fling (negative velocityX) advances one
        // photo and a rightward one goes back one, clamped at the ends; draw animates there once
        // touch is released.
        if (!contains(e1.getX() + xOffset, e1.getY() + yOffset)) return false;

        if (velocityX < 0) {
            if (currIndex < photoFiles.length - 1) {
                currIndex++;
            }
        }

        if (velocityX > 0) {
            if (currIndex > 0) {
                currIndex--;
            }
        }

        targetScrollX = getIndexScrollX();

        return true;
    }

    public boolean onScroll(float xOffset, float yOffset, MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        xOffset = fullscreen ? 0 : xOffset;
        yOffset = fullscreen ? 0 : yOffset;

        if (!contains(e1.getX() + xOffset, e1.getY() + yOffset)) {
            return false;
        }

        // Moves scrollX by the finger's distance, clamped to half a slot past either end;
        // currIndex is unchanged, so without a fling the strip springs back on release.
        scrolling = true;

        scrollX += distanceX;

        if (scrollX > getMaxScrollX()) {
            scrollX = getMaxScrollX();
        }
        if (scrollX < width() * -0.5f) {
            scrollX = width() * -0.5f;
        }

        return true;
    }

    public boolean onSingleTapConfirmed(float rectXOffsetToView, float rectYOffsetToView, MotionEvent event) {
        return false;
    }

    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }

    /**
     * A single photo gets one-slot arrays with no description. A gallery's descriptions and titles
     * are copied into arrays sized by its photo count, so missing trailing entries stay null and
     * show no text. Other item types, or a gallery without files, keep the previous arrays.
     */
    public void setMedia(PdfMedia.PdfMediaItem mediaItem) {
        this.mediaItem = mediaItem;

        if (mediaItem instanceof PdfMedia.PdfPhoto) {
            File photoFile = ((PdfMedia.PdfPhoto) mediaItem).getPhotoFile();

            this.photoFiles = new File[1];
            this.cachedDescriptionBitmaps = new Bitmap[1];
            this.descriptions = new String[1];
            this.titles = new String[1];

            this.photoFiles[0] = photoFile;

        } else if (mediaItem instanceof PdfMedia.PdfGallery) {
            final PdfMedia.PdfGallery mediaGallery = (PdfMedia.PdfGallery) mediaItem;
            final File[] tmpPhotoFiles = mediaGallery.getPhotoFiles();

            if (tmpPhotoFiles != null) {

                this.photoFiles = new File[tmpPhotoFiles.length];
                this.cachedDescriptionBitmaps = new Bitmap[tmpPhotoFiles.length];

                System.arraycopy(tmpPhotoFiles, 0, this.photoFiles, 0, tmpPhotoFiles.length);

                this.descriptions = new String[tmpPhotoFiles.length];
                System.arraycopy(mediaGallery.getDescriptions(), 0, this.descriptions, 0, mediaGallery.getDescriptions().length);

                this.titles = new String[tmpPhotoFiles.length];
                System.arraycopy(mediaGallery.getTitles(), 0, this.titles, 0, mediaGallery.getTitles().length);
            }
        }
    }

    /**
     * Starts at currIndex when it names an existing photo, otherwise at the first; the bounds stay
     * empty until draw sets them.
     */
    public GalleryRect(boolean fullscreen, PdfMedia.PdfMediaItem mediaItem, int currIndex) {

        this.fullscreen = fullscreen;

        setMedia(mediaItem);

        if (currIndex >= 0 && currIndex < this.photoFiles.length) {
            this.currIndex = currIndex;
        }

        closeButtonMargin = PdfReaderActivity.get().getResources().getDimensionPixelSize(R.dimen.pdfGalleryCloseBtnMargin);
        landscapeMarginTop = PdfReaderActivity.get().getResources().getDimensionPixelSize(R.dimen.pdfGalleryLandscapeVerticalMarginTop);
        landscapeMarginBottom = PdfReaderActivity.get().getResources().getDimensionPixelSize(R.dimen.pdfGalleryLandscapeVerticalMarginBottom);

        closeButtonBitmap = PdfReaderActivity.get().getMediaCloseBtnBitmap(mediaItem);
        indicatorDotsBitmaps = PdfReaderActivity.get().getMediaIndicatorDotsBitmaps(mediaItem);
    }


    /**
     * Starts at the first photo with empty bounds, which draw fills in.
     */
    public GalleryRect(boolean fullscreen, PdfMedia.PdfMediaItem mediaItem) {

        this.fullscreen = fullscreen;

        setMedia(mediaItem);

        closeButtonMargin = PdfReaderActivity.get().getResources().getDimensionPixelSize(R.dimen.pdfGalleryCloseBtnMargin);
        landscapeMarginTop = PdfReaderActivity.get().getResources().getDimensionPixelSize(R.dimen.pdfGalleryLandscapeVerticalMarginTop);
        landscapeMarginBottom = PdfReaderActivity.get().getResources().getDimensionPixelSize(R.dimen.pdfGalleryLandscapeVerticalMarginBottom);

        closeButtonBitmap = PdfReaderActivity.get().getMediaCloseBtnBitmap(mediaItem);
        indicatorDotsBitmaps = PdfReaderActivity.get().getMediaIndicatorDotsBitmaps(mediaItem);
    }
}
