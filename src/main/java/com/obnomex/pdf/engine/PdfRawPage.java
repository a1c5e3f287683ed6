/*
 * Holds one PDF page's unscaled size and derives two rectangles from it: a fit rectangle, set by
 * fitToWidth or fitToHeight, and a zoomed rectangle, set by setZoom. One of the fit methods must
 * run before setZoom, because setZoom copies or scales the fit rectangles, and draw reads both.
 * draw picks among thumbnail, fit-page and large tiles from the view's tile manager and paints the
 * best one available. It then overlays the page's media items and, if this page owns it, the
 * selected search result. The backing PdfLib comes either from the constructor or, per page, from
 * PPDCore.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4p.pdfmedia.PdfMediaIcon;
import com.obnomex.p4p.pdfmedia.PdfMediaManager;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.search.PdfTextSearchController;

import java.util.List;

public class PdfRawPage {
    /*
     * defines a page independent of rotation, zoom-level, etc.
     * ... screen space coordinates are calculated on-the-fly
     */

    protected static Paint mBlackBoxPaint;

    static {
        // Shared by every page instance and used only to fill black-box media items in a flat
        // grey.
        mBlackBoxPaint = new Paint();
        mBlackBoxPaint.setColor(0xFF888888);
        mBlackBoxPaint.setStyle(Paint.Style.FILL);
    }

    protected int mIdx;
    protected PdfLib mPdfLib; // may be null --> check the parent pdf for this
    protected PPDCore mPPDCore;

    /**
     * Unscaled page size. Its aspect ratio drives the fit sizes and isSinglePage.
     */
    protected int mRawWidth;
    protected int mRawHeight;

    /**
     * The fit rectangles always start at the origin; updateFitRects rewrites them after each fit
     * call, so they stay empty until fitToWidth or fitToHeight has run.
     */
    protected Rect mFitRect = new Rect();
    protected RectF mFitRectF = new RectF();
    protected int mFitWidth;
    protected int mFitHeight;
    protected float mFitWidthF;
    protected float mFitHeightF;
    /**
     * Stored by reference as passed in, with no copy.
     */
    protected int[] mLogicalPageIdx;
    protected int[] mLogicalPageNo;

    /**
     * Stays at 1 or above, because setZoom clamps any lower value to 1.
     */
    protected float mZoom = 1f;
    protected boolean mIsZoomLocked = false; // keeps the page zoomed
    protected Rect mZoomRect = new Rect();
    protected RectF mZoomRectF = new RectF();

    /**
     * The smooth paint filters bitmaps when they are scaled and the default one does not; draw
     * uses the default paint when fastRender is set.
     */
    protected Paint mTilePaintSmooth = new Paint();
    protected Paint mTilePaintDefault = new Paint();
    protected Paint mMediaPaint = new Paint();

    /**
     * Reused on each draw. It first holds the canvas clip, then only the part of that clip that
     * overlaps the zoomed page.
     */
    protected Rect mCurrClipBounds = new Rect();

    public PdfRawPage(PdfLib pdfLib, int idx, int width, int height) {
        mPdfLib = pdfLib;
        mIdx = idx;
        mRawWidth = width;
        mRawHeight = height;
        mTilePaintDefault.setAntiAlias(false);
        mTilePaintSmooth.setAntiAlias(false);
        mTilePaintSmooth.setFilterBitmap(true);
    }

    public PdfRawPage(PPDCore ppdCore, int idx, int width, int height) {
        mPdfLib = null;
        mPPDCore = ppdCore;
        mIdx = idx;
        mRawWidth = width;
        mRawHeight = height;
        mTilePaintDefault.setAntiAlias(false);
        mTilePaintSmooth.setAntiAlias(false);
        mTilePaintSmooth.setFilterBitmap(true);
    }

    private void updateFitRects() {
        mFitRectF.left = 0f;
        mFitRectF.top = 0f;
        mFitRectF.right = mFitWidthF;
        mFitRectF.bottom = mFitHeightF;
        mFitRect.left = 0;
        mFitRect.top = 0;
        mFitRect.right = mFitWidth;
        mFitRect.bottom = mFitHeight;
    }

    public void assingLogicalPageIdx(int[] toAssign) {
        mLogicalPageIdx = toAssign;
    }

    public void assingLogicalPageNumber(int[] toAssign) {
        mLogicalPageNo = toAssign;
    }

    /**
     * Picks which tile to paint from the zoom state, falling back from large tile to fit-page tile
     * to thumbnail when a better one is missing or does not cover the visible area. It then
     * overlays media and search highlights in zoomed-page coordinates.
     */
    public void draw(Canvas canvas, PdfView pdf, boolean emulating,
                     boolean anitaliasinEnabled, boolean fastRender) {
        try {
            PdfTileManager tilaManager = pdf.getTilaManager();
            PdfTileManager.Tile thumb = tilaManager.requestThumbTile(mIdx, pdf);
            PdfTileManager.Tile fitPage = tilaManager.requestFitPageTile(mIdx,
                    anitaliasinEnabled, emulating, mFitRect.width(), mFitRect.height(), pdf);
            PdfTileManager.Tile largePage;
            canvas.getClipBounds(mCurrClipBounds);
            Paint paint = fastRender ? mTilePaintDefault : mTilePaintSmooth;

            // intersect narrows mCurrClipBounds to the visible part of the page. If the page is
            // off-screen, nothing is drawn, including media and search overlays.
            if (!mCurrClipBounds.intersect(mZoomRect))
                return;
            // A locked zoom while emulating is the only case that asks for a large tile sized to
            // the whole zoomed page and limited to the visible clip.
            if (emulating && mZoom > 1f && mIsZoomLocked) {
                // render large on emulation, if not rendered fit-page
                largePage = tilaManager.requestLargePageTile(mIdx, anitaliasinEnabled, emulating,
                        mZoomRect.width(), mZoomRect.height(),
                        mCurrClipBounds, pdf);
                // The large tile is drawn only if its rendered area contains the whole visible
                // clip; otherwise a lower-resolution tile stands in.
                if (largePage != null
                        && largePage.getRenderedRect().contains(
                        mCurrClipBounds)) {
                    // A partly covered large tile is drawn over a stretched fit-page or thumbnail
                    // tile, so its uncovered gaps still show the page.
                    if (!largePage.coversRequiredRect(mCurrClipBounds)) {
                        // render fallback tiles though
                        if (fitPage != null && fitPage.getBitmap() != null) {
                            fitPage.draw(canvas, mZoomRect, paint);
                        } else if (thumb != null && thumb.getBitmap() != null) {
                            thumb.draw(canvas, mZoomRect, paint);
                        }
                    }
                    largePage.draw(canvas, largePage.getRenderedRect(), paint);
                } else {
                    // no tiled page available
                    if (largePage != null) {
                        // A re-render is queued only while no scroll is running, so scrolling
                        // never triggers new large-tile renders.
                        if (!pdf.isViewScrollInProgress()
                                && !pdf.isAutoScrollInProgress()) {
                            largePage.setupRenderRectForRequired(mCurrClipBounds);
                            tilaManager.requestReRender(largePage);
                        }
                    }
                    if (fitPage != null && fitPage.getBitmap() != null) {
                        fitPage.draw(canvas, mZoomRect, paint);
                    } else if (thumb != null && thumb.getBitmap() != null) {
                        thumb.draw(canvas, mZoomRect, paint);
                    }
                }
            } else {
                // Zoomed but not in locked emulation: no large tile is used, and a
                // lower-resolution tile is stretched to the zoomed rectangle instead.
                if (mZoom > 1f) {
                    if (emulating && fitPage != null
                            && fitPage.getBitmap() != null) {
                        fitPage.draw(canvas, mZoomRect, paint);
                    } else {
                        // scaled thumb
                        if (thumb != null && thumb.getBitmap() != null) {
                            thumb.draw(canvas, mZoomRect, paint);
                        }
                    }
                } else if (mZoom == 1f) {
                    if (fitPage != null && fitPage.getBitmap() != null) {
                        // A fit-page tile whose size differs from the current fit rectangle (for
                        // example after a resize) is replaced by a large tile rendered at exactly
                        // the fit size. Until that tile is ready, the old tile is drawn scaled.
                        if (fitPage.getRenderedRect().width() != mFitRect
                                .width()
                                || fitPage.getRenderedRect().height() != mFitRect
                                .height()) {
                            // render fittage tile to fill and draw in fitRect:
                            largePage = tilaManager.requestLargePageTile(mIdx,
                                    anitaliasinEnabled, emulating,
                                    mFitRect.width(), mFitRect.height(),
                                    mCurrClipBounds, pdf);
                            if (largePage != null && largePage.isRendered()
                                    && largePage.getRenderedRect().contains(
                                    mCurrClipBounds)) {
                                largePage.draw(canvas,
                                        largePage.getRenderedRect(), paint);
                            } else {
                                // no tiled page available
                                if (largePage != null
                                        && largePage.getBitmap() != null
                                        && !pdf.isViewScrollInProgress()
                                        && !pdf.isAutoScrollInProgress()) {
                                    largePage.setupRenderRectForRequired(mCurrClipBounds);
                                    tilaManager.requestReRender(largePage);
                                }
                                fitPage.draw(canvas, mFitRect, paint);
                            }
                        } else {
                            fitPage.draw(canvas, mFitRect, paint);
                        }
                    } else {
                        // thumb tile to scale:
                        if (thumb != null && thumb.getBitmap() != null) {
                            thumb.draw(canvas, mFitRect, paint);
                        }
                    }
                }
            }

            List<PdfMedia.PdfMediaItem> items = pdf.getMediaForPage(mIdx);
            if (items != null) {
                // draw RichMedia rects
                mMediaPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                mMediaPaint.setAntiAlias(true);
                mMediaPaint.setStrokeWidth(0f);
                mMediaPaint.setColor(Color.GREEN);
                mMediaPaint.setAlpha(150);
                PdfMediaIcon icon;
                for (PdfMedia.PdfMediaItem item : items) {
                    // The item's rectangle is scaled to the zoomed page size, then shifted by the
                    // zoomed page's origin into canvas coordinates.
                    RectF onPageRect = item.getOnPageRect(
                            mZoomRectF.width(), mZoomRectF.height());
                    onPageRect.offset(mZoomRectF.left, mZoomRectF.top);
                    item.getOnScreenRect(onPageRect, mCurrClipBounds);
                    icon = PdfMediaManager.get().getPdfMediaIconByType(
                            item.getType(), true);
                    // Black boxes are always filled grey. Other items use their type icon, and if
                    // there is no icon or it does not draw, a default bitmap is drawn, except for
                    // HTML and JSON articles, which get nothing.
                    if (item instanceof PdfMedia.PdfBlackBox) {
                        canvas.drawRect(onPageRect, mBlackBoxPaint);
                    } else if (icon == null
                            || !icon.draw(canvas, onPageRect, mZoom)) {
                        if (item instanceof PdfMedia.PdfArticleHtml) {
                        } else if (item instanceof PdfMedia.PdfArticleJson) {
                        } else {
                            Bitmap bm = PdfMediaManager.get()
                                    .getDefaultRmIcon(
                                            R.drawable.pdf_media_img_default);
                            if (bm != null) {
                                canvas.drawBitmap(bm, onPageRect.left,
                                        onPageRect.top, null);
                            }
                        }
                    }

                    // Each embedded gallery is registered once with the view, and the check is by
                    // object identity, so an equal but different item would be added again.
                    if (item instanceof PdfMedia.PdfGalleryEmbedded) {
                        boolean isInList = false;
                        for (int actIdx = 0; actIdx < pdf.galleryRects.size(); actIdx++) {
                            if (pdf.galleryRects.get(actIdx).getMediaItem() == item) {
                                isInList = true;
                                break;
                            }
                        }
                        if (!isInList) {
                            pdf.addActiveGalleryRect(new GalleryRect(false, item));
                        }
                    }

                    pdf.drawRichMediaRectDecoration(canvas, item,
                            onPageRect, mZoom);
                }
            }

            // draw hightlighted search result
            PdfTextSearchController textSearchController = PdfReaderActivity.get().getTextSearch();
            // The search highlight is drawn only on the page object that owns the selected result,
            // scaled to the zoomed page.
            if (textSearchController != null && textSearchController.getSelectedResult() != null &&
                    textSearchController.getSelectedResult().getRawPage() == this) {
                textSearchController.getSelectedResult().draw(canvas, mZoomRectF.width(), mZoomRectF.height(),
                        mZoomRectF.left, mZoomRectF.top);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Example: a raw page of 600x800 fitted to height 400 gives a width of 600*400/800 = 300. The
     * int width is truncated, while the float width keeps any fraction; a raw height of 0 makes
     * the int division throw.
     */
    public int fitToHeight(int wantedHeight) {
        mFitHeight = wantedHeight;
        mFitWidth = (mRawWidth * wantedHeight) / mRawHeight;
        mFitHeightF = mFitHeight;
        mFitWidthF = (mRawWidth * mFitHeightF) / mRawHeight;
        updateFitRects();
        return mFitWidth;
    }

    /**
     * Example: a raw page of 600x800 fitted to width 500 gives a height of 800*500/600 = 666, with
     * 666.67 for the float height. The int product is computed before the division.
     */
    public int fitToWidth(int wantedWidth) {
        mFitWidth = wantedWidth;
        mFitHeight = (mRawHeight * wantedWidth) / mRawWidth;
        mFitHeightF = (mRawHeight * (float) wantedWidth) / mRawWidth;
        mFitWidthF = mFitWidth;
        updateFitRects();
        return mFitHeight;
    }

    public int getFitHeight() {
        return mFitHeight;
    }

    public float getFitHeightF() {
        return mFitHeightF;
    }

    public Rect getFitRect() {
        return mFitRect;
    }

    public RectF getFitRectF() {
        return mFitRectF;
    }

    public int getFitWidth() {
        return mFitWidth;
    }

    public float getFitWidthF() {
        return mFitWidthF;
    }

    public int getIdx() {
        return mIdx;
    }

    public int[] getLogicalPageIdx() {
        return mLogicalPageIdx;
    }

    public int[] getLogicalPageNumber() {
        return mLogicalPageNo;
    }

    /**
     * With no PdfLib of its own, the page asks PPDCore for the library that serves this page
     * index.
     */
    public PdfLib getPdfLib() {
        if (mPdfLib == null) {
            return mPPDCore.getPdfLibForPage(mIdx);
        } else
            return mPdfLib;
    }

    public int getRawHeight() {
        return mRawHeight;
    }

    public int getRawWidth() {
        return mRawWidth;
    }

    /**
     * get the currently zoomed real page rect
     */
    public Rect getZoomRect() {
        return mZoomRect;
    }

    /**
     * get the currently zoomed real page rect
     */
    public RectF getZoomRectF() {
        return mZoomRectF;
    }

    public boolean isDoublePage() {
        return !isSinglePage();
    }

    public boolean isSinglePage() {
        // Only pages taller than wide count as single; a square page counts as a double page.
        return mRawHeight > mRawWidth;
    }

    public void lockZoom() {
        mIsZoomLocked = true;
    }

    /**
     * Returns to the fit size but leaves the zoom flagged as locked.
     */
    public void resetZoom() {
        setZoom(1f, true);
    }

    /**
     * @param zoom
     * @param lockZoom leave the page zoomed
     */
    public void setZoom(float zoom, boolean lockZoom) {
        // At 1 or below, the zoom clamps to 1 and copies the fit rectangles. Above 1, each edge is
        // scaled; because the fit rectangles start at the origin, left and top stay 0. Example: a
        // 300x400 fit at zoom 1.5 gives 450x600, with the int rectangle floored.
        mIsZoomLocked = lockZoom;
        mZoom = zoom;
        if (mZoom <= 1f) {
            mZoom = 1f;
            mZoomRect.set(mFitRect);
            mZoomRectF.set(mFitRectF);
        } else {
            mZoomRectF.left = mFitRectF.left * zoom;
            mZoomRectF.top = mFitRectF.top * zoom;
            mZoomRectF.right = mFitRectF.right * zoom;
            mZoomRectF.bottom = mFitRectF.bottom * zoom;
            mZoomRect.left = (int) Math.floor(mZoomRectF.left);
            mZoomRect.top = (int) Math.floor(mZoomRectF.top);
            mZoomRect.right = (int) Math.floor(mZoomRectF.right);
            mZoomRect.bottom = (int) Math.floor(mZoomRectF.bottom);
        }
    }
}
