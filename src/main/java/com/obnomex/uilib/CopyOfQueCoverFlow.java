package com.obnomex.uilib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Scroller;

import java.util.LinkedList;

public class CopyOfQueCoverFlow extends View implements
        GestureDetector.OnGestureListener {
    /*************** CONSTANTS **************/
    protected static final float Z_OFFS_PER_ITEM = 100.0f;

    protected static final boolean DBG = false;
    protected static final String TAG = "QueCover";

    /**
     * Different modes in which QueCoverFlow may operate.
     */
    public static enum MODE {
        PORTRAIT, LANDSCAPE
    }

    /** The adapter that is feeding the QueCoverFlow */
    public static abstract class QueCoverController {
        /**
         * Adapts {@link android.widget.BaseAdapter#getView(int, View, ViewGroup)}
         *
         * @param position
         *            as in {@link android.widget.BaseAdapter#getView(int, View, ViewGroup)}
         * @param mode
         *            if the QueCoverFlow is currently in landscape or portrait
         *            mode
         * @param selected
         *            if the view in question is showing the item that is
         *            currently the selected one.
         */
        public abstract View qcfGetView(int position, MODE mode,
                                        boolean selected, View convertView, ViewGroup parent);

        /**
         * Adapts {@link android.widget.BaseAdapter#getCount()}
         *
         * @return as {@link android.widget.BaseAdapter#getCount()}
         */
        public abstract int qcfGetItemCount();

        /**
         * @return The number of items visible at once
         */
        public abstract int qcfGetVisibleItemCount();

        /**
         * @return The maximum number of visible navigation items; defaults to
         * the item count.
         */
        public int qcfGetMaxVisibleNavItemsCount() {
            return qcfGetItemCount();
        }
    }

    /** The QueCoverFlow widget's adapter/controller. null if not set yet */
    protected QueCoverController mCtrl;
    /** The position that is currently the selected one */
    protected int mSelected = 0;

    /** The current offset along the z-axis, Z_OFFS_PER_ITEM per item */
    protected float mZOffs = 0;

    protected float PADDING_PORT_LEFT;
    protected float PADDING_PORT_TOP;
    protected float PADDING_PORT_RIGHT;
    protected float PADDING_PORT_BOTTOM;

    protected float PADDING_LAND_LEFT;
    protected float PADDING_LAND_TOP;
    protected float PADDING_LAND_RIGHT;
    protected float PADDING_LAND_BOTTOM;

    protected float FRONT_SIZE_W_PORT;
    protected float FRONT_SIZE_H_PORT;
    protected float FRONT_SIZE_W_LAND;
    protected float FRONT_SIZE_H_LAND;

    protected float BACK_SCALE_PORT;
    protected float BACK_SCALE_LAND;
    protected float BACK_ALPHA;

    protected float SCROLL_SPEED_MULT;

    /*************** CALCULATED FROM MEASUREMENTS ***************/
    protected MODE mMode;
    protected GestureDetector mGest;
    protected Scroller mScroll;

    /** Width measured from onMeasure() */
    protected int mWidth;
    /** Height measured from onMeasure() */
    protected int mHeight;

    /** The item width of the items as calculated from the folder size */
    protected int mItemWidth;
    /** The item height of the items as calculated from the folder size */
    protected int mItemHeight;
    /** The Measure-Spec Part for MeasureSpec.EXACTLY width of items */
    protected int mItemWidthMeasureSpec;
    /** The Measure-Spec Part for MeasureSpec.EXACTLY height of items */
    protected int mItemHeightMeasureSpec;

    /** Pixels for scrolling one folder */
    protected int mScrollPxPerItem;
    /** Pixels for the whole maximum view */
    protected int mMaxScrollPx;
    /** Offset from the front item to the last drawn item when the fractional position is above 0.5 */
    protected int mFirstDrawnOffsetStatic;
    /**
     * Offset from the front item to the last drawn item when the fractional
     * position is at most 0.5
     * */
    protected int mFirstDrawnOffsetTrans;

    /** The rectangle (clockwise) for the front folder */
    protected RectF mFrontRect = new RectF();
    /** The rectangle (clockwise) for the back folder */
    protected RectF mBackRect = new RectF();
    /** The rectangle wherein the front and backRect's are located */
    protected RectF mBox = new RectF();
    protected Rect mDrawSrcRect = new Rect();
    /** Parent used when creating, measuring and laying out the item views */
    protected FrameLayout mItemParent;
    /** Cached Views */
    protected ViewStore mViewStore;
    /** Whether the view is currently moving or not */
    protected boolean mMoving = false;


    /************************ METHODS ************************/

    protected static int getPerc(int total, float perc) {
        return Math.round((perc * total) / 100);
    }

    protected static int getPerc(int total, float perc, int unused) {
        return Math.round((perc * total) / 100);
    }

    public int getSelected() {
        return mSelected;
    }

    protected void init() {
        PADDING_PORT_LEFT = .15f;
        PADDING_PORT_TOP = 0.1f;
        PADDING_PORT_RIGHT = 0.15f;
        PADDING_PORT_BOTTOM = 0.2f;
        PADDING_LAND_LEFT = .15f;
        PADDING_LAND_TOP = 0.05f;
        PADDING_LAND_RIGHT = 0.10f;
        PADDING_LAND_BOTTOM = 0.05f;
        FRONT_SIZE_W_PORT = 1;
        FRONT_SIZE_H_PORT = 0.75f;
        FRONT_SIZE_W_LAND = 0.6f;
        FRONT_SIZE_H_LAND = 0.6f;
        BACK_SCALE_PORT = 0.6f;
        BACK_SCALE_LAND = 0.6f;
        BACK_ALPHA = 0.4f;
        SCROLL_SPEED_MULT = 0.5f;

        mGest = new GestureDetector(getContext(), this);
        mScroll = new Scroller(getContext());
    }

    public CopyOfQueCoverFlow(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);

        this.init();
    }

    public CopyOfQueCoverFlow(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);

        this.init();
    }

    public CopyOfQueCoverFlow(Context ctx) {
        super(ctx);

        this.init();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mViewStore == null) return;

        // The paint used to draw the items
        Paint mPaint = new Paint();
        // The drawing position of the current item
        RectF drawPos = new RectF();

        int firstPos;
        boolean draggedNotTrans;
        // mZOffs is measured in Z_OFFS_PER_ITEM units, so with mZOffs 250 this is 2.5: item 2 is
        // half way to the back and item 3 is at the front.
        final double nearestItemDouble = mZOffs / Z_OFFS_PER_ITEM;//On which item is the middle now
        final double nearestItemFloor = Math.floor(nearestItemDouble);
        //nearest item represents the nearest item to the mid
        firstPos = (int) (nearestItemFloor + ((nearestItemDouble - nearestItemFloor) > 0.5 ? 1 : 0));

        draggedNotTrans = (nearestItemDouble - Math.floor(nearestItemDouble)) < 0.0001 ? false
                : true;
        draggedNotTrans = nearestItemDouble - Math.floor(nearestItemDouble) == 0.0001 ? false
                : true;
        // Only this last assignment takes effect. It is true while the fraction is at most 0.5,
        // and in that case one more item is drawn behind the front one.
        draggedNotTrans = (nearestItemDouble - Math.floor(nearestItemDouble)) <= 0.5 ? true
                : false;
        // This is the z distance from the front rect to the back rect. With 4 visible items it is
        // 300. A controller reporting 1 visible item gets one item's distance, so interpolation
        // never divides by zero.
        final float BACK_DISTANCE_FULL_ZOFFS = Z_OFFS_PER_ITEM
                * Math.max(mCtrl.qcfGetVisibleItemCount() - 1, 1);

        // The loop is capped at the last item index. When the item count is 0, lastItem is -1 and
        // the loop does not run.
        final int lastItem = Math.min(firstPos
                        + (draggedNotTrans ? mFirstDrawnOffsetTrans
                        : mFirstDrawnOffsetStatic),
                mCtrl.qcfGetItemCount() - 1);

        int index;
        // Items are drawn back to front, so nearer items are painted over farther ones.
        for (int i = lastItem; i >= firstPos; i--) {
            index = i;
            View view;

            //Find or create the cached view for this position
            final ViewStore viewStore = mViewStore;
            final int selected = this.mSelected;
            views:
            {
                for (final CachedView cachedView : viewStore.views) {
                    if (cachedView.position == index) {
                        view = cachedView.view;
                        break views;
                    }
                }
                // New views are created only until the store reaches its capacity. From then on an
                // existing entry is rebound instead, which keeps the number of item views bounded.
                if (viewStore.views.size() < viewStore.capacity) {
                    //Create new entry
                    view = mCtrl
                            .qcfGetView(index, mMode, selected == index, null, mItemParent);
                    view.measure(mItemWidthMeasureSpec, mItemHeightMeasureSpec);
                    view.layout(mItemParent.getLeft(), mItemParent.getTop(), mItemParent.getRight(),
                            mItemParent.getBottom());
                    view.setDrawingCacheBackgroundColor(0x0);
                    view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
                    view.buildDrawingCache();
                    final CachedView cachedView = new CachedView(view, index);
                    viewStore.views.add(cachedView);
                } else {
                    //Find entry whose position is the farthest from selected
                    CachedView farthestItem = null;
                    // When the store is full it holds at least one entry, so farthestItem is never
                    // null here unless the capacity is 0.
                    int max = Integer.MIN_VALUE;
                    for (final CachedView cachedView : viewStore.views) {
                        // Distance is taken from the selected position, not from the drawn
                        // position. An entry that is still drawn this frame can therefore be
                        // rebound if it is the farthest from mSelected.
                        final int distance = cachedView.position - selected;
                        if (Math.abs(distance) > max) {
                            farthestItem = cachedView;
                            max = Math.abs(distance);
                        }
                    }
                    view = farthestItem.view;//Save the old View
                    // The old view is passed as convertView, so the controller can reuse it. The
                    // entry then stores whatever view the controller returns.
                    farthestItem.view = mCtrl
                            .qcfGetView(index, mMode, selected == index, farthestItem.view,
                                    mItemParent);
                    view = farthestItem.view;//Modify the View into the new View
                    view.measure(mItemWidthMeasureSpec, mItemHeightMeasureSpec);
                    view.layout(mItemParent.getLeft(), mItemParent.getTop(), mItemParent.getRight(),
                            mItemParent.getBottom());
                    view.setDrawingCacheBackgroundColor(0x0);
                    view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
                    view.buildDrawingCache();
                    // The position must be updated after the view is rebound. Otherwise the lookup
                    // above would keep matching this entry to the old index.
                    farthestItem.position = index;//Modify the cache entry
                }
            }
            /*
             * View has been found and is ready
             */

            int alpha = Math.round(interpolation(
                    Z_OFFS_PER_ITEM * index - mZOffs,//Z-Offs, where 0..BACK_DISTANCE_FULL_ZOFFS is mapped to 255..backAlpha
                    BACK_DISTANCE_FULL_ZOFFS,//Distance between front and backRect maximum
                    255, BACK_ALPHA * 255
            ));

            //Items in front of the front position fade out
            if (alpha > 255) {
                // An item in front of the front rect has a negative z offset, which yields an
                // alpha above 255. Its alpha is instead taken from the fraction: 255 at 0 falling
                // to 0 at 0.5.
                alpha = Math.round(interpolation((float) (nearestItemDouble - nearestItemFloor), 0.5f,
                        255, 0));
            }

            mPaint.setAlpha(alpha);

            //Scale the item corresponding to the z-offs: 1 at the front, back scale at the back
            float scale_now = interpolation(
                    Z_OFFS_PER_ITEM * index - mZOffs,
                    BACK_DISTANCE_FULL_ZOFFS,
                    1,
                    mMode == MODE.PORTRAIT ? BACK_SCALE_PORT
                            : BACK_SCALE_LAND);

            //Position the item between the front and back rect corresponding to its z-offs
            float top_now = interpolation(Z_OFFS_PER_ITEM * index - mZOffs,
                    BACK_DISTANCE_FULL_ZOFFS,
                    mFrontRect.left, mBackRect.left);
            // Despite the names, top_now is taken from the rects' left edges and bottom_now from
            // their top edges. The pair is used as the x and y for offsetTo.
            float bottom_now = interpolation(Z_OFFS_PER_ITEM * index - mZOffs,
                    BACK_DISTANCE_FULL_ZOFFS,
                    mFrontRect.top, mBackRect.top);

            // The front rect is scaled about the origin, so only the width and height matter.
            // offsetTo then places the scaled rect at the interpolated corner.
            drawPos.set(mFrontRect);
            drawPos.left = drawPos.left * scale_now;
            drawPos.top = drawPos.top * scale_now;

            drawPos.right = drawPos.right * scale_now;
            drawPos.bottom = drawPos.bottom * scale_now;

            drawPos.offsetTo(top_now, bottom_now);

            // Draw
            if (view.getDrawingCache() == null || view.getDrawingCache().isRecycled())
                view.buildDrawingCache();
            final Bitmap drawnBitmap = view.getDrawingCache();
            // The whole cached bitmap is the source, and it is stretched into drawPos.
            mDrawSrcRect.set(0, 0, drawnBitmap.getWidth(), drawnBitmap.getHeight());
            canvas.drawBitmap(drawnBitmap, mDrawSrcRect, drawPos, mPaint);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The item parent is centred in this view at the front item size.
        int itemLeft = (mWidth - mItemWidth) / 2;
        int itemTop = (mHeight - mItemHeight) / 2;
        mItemParent.layout(itemLeft, itemTop, itemLeft + mItemWidth, itemTop
                + mItemHeight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mWidth = this.getMeasuredWidth();
        mHeight = this.getMeasuredHeight();

        // A square view counts as portrait.
        if (mWidth > mHeight) {
            mMode = MODE.LANDSCAPE;
        } else {
            mMode = MODE.PORTRAIT;
        }
        // A new item parent is created on every measure pass. Views already cached keep the layout
        // they got from the previous parent.
        mItemParent = new FrameLayout(getContext());

        switch (mMode) {
            case LANDSCAPE:
                // The padding values are fractions of the view size: 0.15 of a 1000px width puts
                // the box left edge at 150.
                mBox.left = mWidth * PADDING_LAND_LEFT;
                mBox.right = mWidth * (1 - PADDING_LAND_RIGHT);
                mBox.top = mHeight * PADDING_LAND_TOP;
                mBox.bottom = mHeight * (1 - PADDING_LAND_BOTTOM);

                mItemWidth = Math.round(mBox.width() * FRONT_SIZE_W_LAND);
                mItemHeight = Math.round(mBox.height() * FRONT_SIZE_H_LAND);

                // Order CW, to match source rect
                mFrontRect.set(0, 0, mItemWidth, mItemHeight);
                mBackRect.set(0, 0, mItemWidth, mItemHeight);

                // Scale to the back size
                mBackRect.left *= BACK_SCALE_LAND;
                mBackRect.top *= BACK_SCALE_LAND;
                mBackRect.right *= BACK_SCALE_LAND;
                mBackRect.bottom *= BACK_SCALE_LAND;

                // Move to correct position within bounding box
                mFrontRect.offsetTo(mBox.left, mBox.bottom - mFrontRect.height());
                // In landscape the front item sits at the bottom-left of the box and the back item
                // at the top-right, so items recede diagonally.
                mBackRect.offsetTo(mBox.right - mBackRect.width(), mBox.top);
                break;
            case PORTRAIT:
                mBox.left = mWidth * PADDING_PORT_LEFT;
                mBox.right = mWidth * (1 - PADDING_PORT_RIGHT);
                mBox.top = mHeight * PADDING_PORT_TOP;
                mBox.bottom = mHeight * (1 - PADDING_PORT_BOTTOM);

                mItemWidth = Math.round(mBox.width() * FRONT_SIZE_W_PORT);
                mItemHeight = Math.round(mBox.height() * FRONT_SIZE_H_PORT);

                mFrontRect.set(0, 0, mItemWidth, mItemHeight);
                mBackRect.set(0, 0, mItemWidth, mItemHeight);

                // Scale to the back size
                mBackRect.left *= BACK_SCALE_PORT;
                mBackRect.top *= BACK_SCALE_PORT;
                mBackRect.right *= BACK_SCALE_PORT;
                mBackRect.bottom *= BACK_SCALE_PORT;

                // In portrait both rects are centred horizontally, so items recede straight
                // upward.
                mFrontRect.offsetTo(mBox.left + (mBox.width() - mFrontRect.width())
                        / 2, mBox.bottom - mFrontRect.height());
                mBackRect.offsetTo(mBox.left + (mBox.width() - mBackRect.width())
                        / 2, mBox.top);
                break;
            default:
                throw new IllegalStateException();
        }

        mItemWidthMeasureSpec = MeasureSpec.makeMeasureSpec(mItemWidth,
                MeasureSpec.EXACTLY);
        mItemHeightMeasureSpec = MeasureSpec.makeMeasureSpec(mItemHeight,
                MeasureSpec.EXACTLY);
        mItemParent.measure(mItemWidthMeasureSpec, mItemHeightMeasureSpec);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
        float oldZOffs;
        if (mMode == MODE.PORTRAIT) {
            oldZOffs = mZOffs;
            // Dragging upward gives positive dy, which lowers mZOffs. mZOffs is clamped at 0 and
            // at the last item.
            mZOffs -= SCROLL_SPEED_MULT * dy;
            if (mZOffs < 0) {
                mZOffs = 0;
            }
            clampZOffsMax();
            if (oldZOffs != mZOffs) {
                postInvalidate();
            }
        } else {
            oldZOffs = mZOffs;
            // In landscape, horizontal and vertical drags are averaged, so either direction
            // scrolls.
            mZOffs += (SCROLL_SPEED_MULT * (dx - dy)) / 2f;
            if (mZOffs < 0) {
                mZOffs = 0;
            }
            clampZOffsMax();
            if (oldZOffs != mZOffs) {
                postInvalidate();
            }
        }
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGest.onTouchEvent(event);
    }

    private void clampZOffsMax() {
        if (mCtrl != null) {
            mZOffs = Math.min(mZOffs,
                    Z_OFFS_PER_ITEM * Math.max(mCtrl.qcfGetItemCount() - 1, 0));
        }
    }

    protected void postNextAnimRedraw() {
    }

    protected void recalc() {
        if (mCtrl == null) return;
        // mScrollPxPerItem is never assigned here, so this product stays 0 unless a subclass sets
        // it.
        mMaxScrollPx = mCtrl.qcfGetItemCount() * mScrollPxPerItem;
        // The cache holds twice the visible count but no more than the item count. With 5 visible
        // and 7 items, the capacity is 7.
        mViewStore = new ViewStore(Math.min(mCtrl.qcfGetVisibleItemCount() * 2,
                mCtrl.qcfGetItemCount()));
        mFirstDrawnOffsetTrans = mCtrl.qcfGetVisibleItemCount();
        // The static offset is one less than the transition offset: one fewer back item is drawn
        // once the front item has mostly left.
        mFirstDrawnOffsetStatic = mFirstDrawnOffsetTrans - 1;
    }

    public void setController(QueCoverController mCtrl) {
        this.mCtrl = mCtrl;
        recalc();

        invalidate();
    }

    public void setSelected(int selected) {
        mSelected = selected;

        invalidate();
    }

    /**
     * Linear interpolation: returns maxVal at posInMax 0 and minVal at posInMax == max.
     */
    protected float interpolation(float posInMax, float max, float maxVal,
                                  float minVal) {
        // Example: posInMax 150, max 300, maxVal 255, minVal 102 gives 178.5. Values outside
        // 0..max extrapolate beyond maxVal or minVal.
        return (max - posInMax) * (maxVal - minVal) / max + minVal;
    }

    /**
     * An entry in the cache the QueCoverFlow uses.
     */
    class CachedView {
        View view;
        int position;

        CachedView(View view, int position) {
            super();
            this.view = view;
            this.position = position;
        }
    }

    class ViewStore {
        protected LinkedList<CachedView> views = new LinkedList<CachedView>();
        protected int capacity;
        ViewStore(int capacity) {
            super();
            this.capacity = capacity;
        }
    }
}
