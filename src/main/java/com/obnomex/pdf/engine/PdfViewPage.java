/*
 * Wraps one or two raw pages as a single view page, or holds a custom page made only of index
 * data. The constructors fill three parallel arrays (logical indices, logical page numbers and raw
 * indices) and pass the logical values down to the raw pages; the custom-page constructors instead
 * reuse one marker-prefixed array for all three. fitToHeight or fitToWidth has to run before
 * setZoom, because setZoom derives the zoom rect from the fit rect. For two pages, fitting adds up
 * their widths and takes the taller height. draw and the tap handlers place the second page to the
 * right of the first, shifted by the first page's zoomed width.
 */
package com.obnomex.pdf.engine;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import androidx.annotation.Nullable;

import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.pdf.interactive.InteractiveObject;
import com.obnomex.pdf.interactive.android.InteractiveObjectsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Can contain:
 *  - normal pages, i.e. 1 page per view coord system
 *  - double pages
 *  - pairs of single pages, forcing them into a common view coord system.
 *  Handles fit-calculations and combines such pages accordingly.
 */
public class PdfViewPage {

    /**
     * When true, mPage1 and mPage2 stay null, and draw, the fit methods, getZoomFactor and
     * handleRichMediaSingleTap dereference mPage1 directly, so these need a non-custom page.
     */
    private boolean customPage = false;

    /* if not custom */
    protected PdfRawPage      mPage1    = null;
    /**
     * Null for a single or double page; non-null only for a pair of single pages shown side by
     * side in one coordinate system.
     */
    protected PdfRawPage      mPage2    = null;

    /**
     * These fit values are filled by fitToHeight or fitToWidth and stay zero until one of them has
     * run.
     */
    protected Rect     mFitRect  = new Rect();
    protected RectF    mFitRectF = new RectF();
    protected int             mFitWidth;
    protected int             mFitHeight;
    protected float           mFitWidthF;
    protected float           mFitHeightF;

                       /**
                        * At 1 or below, setZoom makes the zoom rect equal to the fit rect.
                        */
                       protected float     mZoom     = 1.f;
    protected Rect     mZoomRect  = new Rect();
    protected RectF    mZoomRectF = new RectF();

    /**
     * For custom pages all three fields refer to the same array instance.
     */
    private int[]              logicalPageIdx;
    private int[]              logicalPageNo;
    private int[]              rawPageIdx;

    /* if custom */
    private Object customPageData;

    /**
     * Builds the custom layout {-1000, adapter index, given indices...}; for example, marker index
     * 7 with indices {4, 5} gives {-1000, 7, 4, 5}. At least one index is required.
     */
    public PdfViewPage(int customMarkerPageIdxForAdapter, int[] logicalPageIdxs, Object customPageData){

        if (logicalPageIdxs == null || logicalPageIdxs.length < 1)
            throw new IllegalArgumentException();

        this.customPage = true;
        this.customPageData = customPageData;

        /* Build logical pageIdx, logical PageNo and rawPageIdx arrays */
        this.logicalPageIdx = new int[2+logicalPageIdxs.length];
        this.logicalPageIdx[0] = -1000; // custom page marker
        this.logicalPageIdx[1] = customMarkerPageIdxForAdapter;
        System.arraycopy(logicalPageIdxs, 0, this.logicalPageIdx, 2, logicalPageIdxs.length);

        // Sharing one instance means the logical numbers and raw indices of a custom page are the
        // marker array itself, not page numbers.
        this.logicalPageNo = this.logicalPageIdx;
        this.rawPageIdx = this.logicalPageIdx;
    }

    /**
     * Takes an already laid-out array and keeps the caller's reference. The minimum length of 3
     * matches the marker layout of the other constructor (marker, adapter index, one index).
     * customPageData stays null here.
     */
    public PdfViewPage(int[] logicalPageIdxs){

        if (logicalPageIdxs == null || logicalPageIdxs.length < 3)
            throw new IllegalArgumentException();

        this.customPage = true;
        this.logicalPageIdx = logicalPageIdxs;

        this.logicalPageNo = this.logicalPageIdx;
        this.rawPageIdx = this.logicalPageIdx;

    }

    /**
     * A single page at index n gets page number n+1; a double page covers two logical pages, so
     * start 4 gives indices {4, 5} and numbers {5, 6}, but still only one raw index.
     */
    public PdfViewPage(PdfRawPage page, int startPageIdx){
        mPage1 = page;
        if (mPage1.isSinglePage()){
            logicalPageIdx = new int[]{startPageIdx};
            logicalPageNo =  new int[]{startPageIdx+1};
            rawPageIdx = new int[]{mPage1.getIdx()};
        }
        else{
            int secondIdx = startPageIdx+1;
            logicalPageIdx = new int[]{startPageIdx, secondIdx};
            logicalPageNo =  new int[]{secondIdx, startPageIdx+2};
            rawPageIdx = new int[]{mPage1.getIdx()};
        }
        mPage1.assingLogicalPageNumber(logicalPageNo);
        mPage1.assingLogicalPageIdx(logicalPageIdx);
    }

    /**
     * Forces two single pages into one view; a double page on either side is rejected. Start 4
     * gives page1 index 4 with number 5 and page2 index 5 with number 6. Each raw page receives
     * one-element arrays holding only its own values.
     */
    public PdfViewPage(PdfRawPage page1, PdfRawPage page2, int startPageIdx){
        if (page1.isDoublePage() || page2.isDoublePage()){
            throw new IllegalArgumentException();
        }

        mPage1= page1;
        mPage2= page2;

        int secondPageIdx = startPageIdx + 1;

        logicalPageIdx = new int[]{startPageIdx, secondPageIdx};
        logicalPageNo =  new int[]{secondPageIdx, startPageIdx+2};
        rawPageIdx = new int[]{mPage1.getIdx(), mPage2.getIdx()};

        mPage1.assingLogicalPageNumber(new int[]{logicalPageNo[0]});
        mPage2.assingLogicalPageNumber(new int[]{logicalPageNo[1]});
        mPage1.assingLogicalPageIdx(new int[]{logicalPageIdx[0]});
        mPage2.assingLogicalPageIdx(new int[]{logicalPageIdx[1]});
    }

    /**
     * The first page draws at the canvas origin; the second draws after a translation by the first
     * page's zoomed width. save/restore leaves the caller's canvas matrix unchanged. isCurrent is
     * passed for two parameters of the raw page draw.
     */
    public void draw(Canvas c, PdfView pv, boolean isCurrent, boolean isMoving) {
        if (mPage2 == null) {//standard case with only one page
            mPage1.draw(c, pv, isCurrent, isCurrent, isMoving);
            final InteractiveObjectsManager.InteractivePage page = InteractiveObjectsManager.get().getInteractivePage(mPage1.getIdx());
            if (page != null) {
                // Scales the interactive overlay to the raw page's current zoomed size so that it
                // lines up with the drawn page.
                page.setupScale(mPage1.getZoomRect().width(), mPage1.getZoomRect().height());
                page.draw(c, pv, isCurrent, isCurrent, isMoving);
            }
        } else {//draw twopage;
            c.save();

            mPage1.draw(c, pv, isCurrent, isCurrent, isMoving);
            final InteractiveObjectsManager.InteractivePage page1 = InteractiveObjectsManager.get().getInteractivePage(mPage1.getIdx());
            if (page1 != null) {
                page1.setupScale(mPage1.getZoomRect().width(), mPage1.getZoomRect().height());
                page1.draw(c, pv, isCurrent, isCurrent, isMoving);
            }

            c.translate(mPage1.getZoomRect().width(), 0);

            mPage2.draw(c, pv, isCurrent, isCurrent, isMoving);
            final InteractiveObjectsManager.InteractivePage page2 = InteractiveObjectsManager.get().getInteractivePage(mPage2.getIdx());
            if (page2 != null) {
                page2.setupScale(mPage2.getZoomRect().width(), mPage2.getZoomRect().height());
                page2.draw(c, pv, isCurrent, isCurrent, isMoving);
            }

            c.restore();
        }
    }

    /**
     * Returns the fitted width. For a pair with part widths 300 and 320 at height 800, the result
     * is 620 and the int fit rect is 0,0,620,800. The float rect sums the pages' float widths and
     * takes the taller float height, so it can differ from the int rect by rounding.
     */
    public int fitToHeight(final int viewHeight){
        mFitHeight = viewHeight;

        if (mPage2 == null){//simple case, only one (perhaps double) page
            mFitWidth = mPage1.fitToHeight(viewHeight);
            mFitRect.set(mPage1.getFitRect());
            mFitRectF.set(mPage1.getFitRectF());
            mFitWidthF = mFitRectF.width();
            mFitHeightF = mFitRectF.height();
        }
        else{//two page view requires combinted width
            int part1Width = mPage1.fitToHeight(viewHeight);
            int part2Width = mPage2.fitToHeight(viewHeight);
            mFitWidth = part1Width+part2Width;
            mFitRect.set(0,0,mFitWidth, mFitHeight);
            mFitRectF.set(0,0,mPage1.getFitRectF().width()+mPage2.getFitRectF().width(), Math.max(mPage1.getFitRectF().height(), mPage2.getFitRectF().height()));
            mFitWidthF = mFitRectF.width();
            mFitHeightF= mFitRectF.height();
        }

        return mFitWidth;
    }

    /**
     * Returns the fitted height. For a double page with allowDoublePage, a view width of 500
     * becomes 1000, so each half gets the view width. In pair mode mPage1 is always single, so the
     * width is not doubled and is instead halved per page by the shift: 500 gives 250 each, and
     * 501 also gives 250 each, losing one pixel.
     */
    public int fitToWidth(final int viewWidth, boolean allowDoublePage){
        int vWidth = viewWidth;
        if (mPage1.isDoublePage() && allowDoublePage)
            vWidth += vWidth;

        if (mPage2 == null){//simple case
            mFitWidth = vWidth;
            mFitHeight = mPage1.fitToWidth(vWidth);
            mFitRectF.set(mPage1.getFitRectF());
            mFitRect.set(mPage1.getFitRect());
            mFitWidthF = mFitRectF.width();
            mFitHeightF= mFitRectF.height();
        }
        else{//two pages-mode!
            mFitWidth = vWidth;
            int vWidth2 = vWidth >> 1;
            int fullHeight1 = mPage1.fitToWidth(vWidth2);
            int fullHeight2 = mPage2.fitToWidth(vWidth2);

            mFitHeight = Math.max(fullHeight1, fullHeight2);
            mFitRect.set(0, 0, mFitWidth, mFitHeight);
            mFitRectF.set(0,0,mPage1.getFitRectF().width()+mPage2.getFitRectF().width(), Math.max(mPage1.getFitRectF().height(), mPage2.getFitRectF().height()));
            mFitWidthF = mFitRectF.width();
            mFitHeightF= mFitRectF.height();
        }

        return mFitHeight;
    }

    /**
     * Ratio of the given PDF width to the first page's fit width. For a double page the given
     * width covers one half, so it is doubled first: 600 against a fit width of 800 gives 1.5.
     */
    public float getZoomFactor(float pdfPage1Width){
        final float zoom;
        if (mPage1.isDoublePage()){
            pdfPage1Width = 2*pdfPage1Width;
            zoom = pdfPage1Width / mPage1.getFitWidthF();
        }
        else{
            zoom = pdfPage1Width / mPage1.getFitWidthF();
        }
        return zoom;
    }

    public boolean isCustomPage(){
        return this.customPage;
    }

    public Object getCustomPageData(){
        return customPageData;
    }

    public int[] getLogicalPageIdx(){
        return logicalPageIdx;
    }

    public int[] getLogicalPageNo(){
        return logicalPageNo;
    }

    /**
     * One past the last logical index; for a custom page this is the last given index plus one.
     */
    public int getNextLogicalPageIdx(){
        return getLogicalPageIdx()[getLogicalPageIdx().length-1]+1;
    }

    @Nullable
    public PdfRawPage getPage1(){
        return mPage1;
    }

    @Nullable
    public PdfRawPage getPage2(){
        return mPage2;
    }

    public int[] getRawPageIdx(){
        return rawPageIdx;
    }

    public Rect getFitRect(){
        return mFitRect;
    }

    public RectF getFitRectF(){
        return mFitRectF;
    }

    public int getFitWidth(){
        return mFitWidth;
    }

    public int getFitHeight(){
        return mFitHeight;
    }

    public float getFitWidthF(){
        return mFitWidthF;
    }

    public float getFitHeightF(){
        return mFitHeightF;
    }

    public void discardTiles() {}

    /**
     * Forwards the zoom to both raw pages, then scales the fit rect. Factors at or below 1 copy
     * the fit rect unchanged, so zooming out never shrinks it. A fit rect of 0,0,620,800 at 1.5
     * becomes 0,0,930,1200, and the int rect is truncated from the float values.
     */
    public void setZoom(float zoomFactor, boolean shouldReset) {
        mZoom = zoomFactor;

        if (mPage1 != null)
            mPage1.setZoom(zoomFactor, shouldReset);
        if (mPage2 != null)
            mPage2.setZoom(zoomFactor, shouldReset);

        if (mZoom <= 1.f){
            mZoomRect.set(mFitRect);
            mZoomRectF.set(mFitRectF);
        }
        else{
            mZoomRectF.left = mFitRectF.left*mZoom;
            mZoomRectF.top  = mFitRectF.top*mZoom;
            mZoomRectF.right= mFitRectF.right*mZoom;
            mZoomRectF.bottom  = mFitRectF.bottom*mZoom;
            mZoomRect.left = (int) mZoomRectF.left;
            mZoomRect.top  = (int) mZoomRectF.top;
            mZoomRect.right= (int) mZoomRectF.right;
            mZoomRect.bottom  = (int) mZoomRectF.bottom;
        }
    }

    public void resetZoom(){
        setZoom(1.f, true);
    }

    public void lockZoom() {
        if (mPage1 != null) {
            mPage1.lockZoom();
        }
        if (mPage2 != null) {
            mPage2.lockZoom();
        }
    }

    public Rect getZoomRect(){
        return mZoomRect;
    }

    public RectF getZoomRectF(){
        return mZoomRectF;
    }

    /**
     * Offsets the float rect and rebuilds the int rect from it by truncation, so both stay in
     * step. A later setZoom recomputes from the fit rect and discards this offset.
     */
    public void translate(float dx, float dy){
        mZoomRectF.offset(dx,dy);
        mZoomRect.set((int)mZoomRectF.left,(int)mZoomRectF.top, (int)mZoomRectF.right,(int)mZoomRectF.bottom);
    }

    /**
     * x and y are in view-page space. Media on the second raw page is tested after moving x left
     * by the first page's zoomed float width. Hits from both pages are merged and then ordered by
     * rect area using PMI_RECT_AREA_COMPARATOR.
     */
    public List<PdfMedia.PdfMediaItem> handleRichMediaSingleTap(PdfViewDelegate delegate, float x, float y) {
        final int[] rawPageIdx = getRawPageIdx();
        final ArrayList<PdfMedia.PdfMediaItem> retList = new ArrayList<>();

        {//get rich media data
            final List<PdfMedia.PdfMediaItem> page1List = delegate.getMediaForPage(rawPageIdx[0]);
            if (page1List != null) {
                for (int i = 0; i < page1List.size(); i++) {
                    PdfMedia.PdfMediaItem k = page1List.get(i);
                    if (k.getLastOnPageRect().contains(x, y)) {
                        retList.add(k);
                    }
                }
            }

            List<PdfMedia.PdfMediaItem> page2List = null;
            if (rawPageIdx.length > 1) {//try page2
                page2List = delegate.getMediaForPage(rawPageIdx[1]);
            }
            if (page2List != null) {
                for (int i = 0; i < page2List.size(); i++) {
                    PdfMedia.PdfMediaItem k = page2List.get(i);
                    if (k.getLastOnPageRect().contains(x - mPage1.getZoomRectF().width(), y)) {
                        retList.add(k);
                    }
                }
            }

        }

        if (!retList.isEmpty()){//sort by rect area
            Collections.sort(retList, PdfMedia.PMI_RECT_AREA_COMPARATOR);
        }

        return retList;
    }

    /**
     * Both pages are queried with the same unshifted coordinates; the boolean third argument marks
     * the right-hand page. Objects from the first page come before those from the second.
     */
    public List<InteractiveObject> handleInteractiveObjectSingleTap(PdfViewDelegate delegate, float x, float y) {
        //check all interactive objects on this page for a clicked shape:
        final int[] rawPageIdx = getRawPageIdx();
        final ArrayList<InteractiveObject> retList = new ArrayList<>();

        final InteractiveObjectsManager.InteractivePage page1 = InteractiveObjectsManager.get().getInteractivePage(mPage1.getIdx());
        if (page1 != null) {
            retList.addAll(page1.objectsAtScaledCoords(x, y, false));
        }

        if (mPage2 == null) {
            return retList;
        }

        final InteractiveObjectsManager.InteractivePage page2 = InteractiveObjectsManager.get().getInteractivePage(mPage2.getIdx());
        if (page2 != null) {
            retList.addAll(page2.objectsAtScaledCoords(x, y, true));
        }

        return retList;
    }

    /**
     * Compares this page's last logical index with the other's first; overlapping ranges are
     * neither before nor after.
     */
    public boolean isBefore(PdfViewPage other){
        return logicalPageIdx[logicalPageIdx.length-1] < other.logicalPageIdx[0];
    }

    public boolean isAfter(PdfViewPage other){
        return logicalPageIdx[0] > other.logicalPageIdx[other.logicalPageIdx.length-1];
    }

    @Override
    public String toString() {
        return "PdfViewPage [mIsCustomPage="
                + customPage + ", mLogicalPageIdx="
                + Arrays.toString(logicalPageIdx) + ", mLogicalPageNo="
                + Arrays.toString(logicalPageNo) + ", mRawPageIdx="
                + Arrays.toString(rawPageIdx) + "]";
    }
}
