/*
 * A horizontally scrolling AdapterView that creates child views from a ListAdapter only for the
 * items covering the visible width, and recycles views that scroll out. Touch events pass through
 * dispatchTouchEvent to a GestureDetector. Its listener turns drags into changes of mNextX and
 * flings into Scroller motion. updateScrollPosition then clamps mNextX to 0..mMaxX, removes
 * offscreen children, fills gaps from the adapter and lays the children out starting at
 * mDisplayOffset. Child i shows adapter position mLeftItemIndex + 1 + i. mMaxX is estimated as the
 * average measured item width times the item count, minus the view width. Layout, data changes and
 * scroll updates share these fields under the instance lock.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.Queue;

/**
 * HorizontalListView is an android.widget.AdapterView which displays its items in a horizontal scrolling single row.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    public boolean mAlwaysOverrideTouch = true;
    protected ListAdapter mAdapter;
    protected Scroller mScroller;
    /**
     * mCurrentX is the scroll position last laid out and mNextX is the target; their difference is
     * the shift applied by the next updateScrollPosition.
     */
    protected int mCurrentX;
    protected int mNextX;
    /**
     * mLeftItemIndex is the adapter position just before the first child (-1 when the first child
     * is position 0). mRightItemIndex is the position that would be appended after the last child.
     */
    private int mLeftItemIndex = -1;
    private int mRightItemIndex = 0;
    /**
     * Upper bound for mNextX; it stays at Integer.MAX_VALUE until updateMaxX computes a real
     * limit.
     */
    private int mMaxX = Integer.MAX_VALUE;
    /**
     * X coordinate at which the first child is laid out; every later child follows directly to its
     * right.
     */
    private int mDisplayOffset = 0;
    /**
     * Views removed by removeOffscreenViews; fillList passes them back to the adapter as the
     * convertView.
     */
    private Queue<View> mRecycler = new LinkedList<>();
    private GestureDetector mGestureDetector;
    private boolean mDataChanged = false;
    private boolean mScrolling = false;
    /**
     * Position requested by scrollToItem and consumed by the next onLayout; -1 means nothing is
     * pending.
     */
    private int mPendingItem = -1;
    /**
     * Adapter position drawn as selected, or -1 for none; fillList applies it to each new child.
     */
    private int mSelectedPosition = -1;
    private boolean mScrollbarOnTop = false;

    /**
     * mItemWidths maps an adapter position to its last measured width, mAverageWidth is the mean
     * of those widths, and mNeedsAverageUpdate tells updateMaxX to recompute.
     */
    private float mAverageWidth;
    private boolean mNeedsAverageUpdate;
    private SparseIntArray mItemWidths;

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        resetState();
    }

    /**
     * Full reset of our state.
     */
    private synchronized void resetState() {
        // The adapter, listeners and selection are kept; only scroll and measurement state is
        // reset, and mMaxX is unlimited until updateMaxX runs again.
        mLeftItemIndex = -1;
        mRightItemIndex = 0;
        mDisplayOffset = 0;
        mCurrentX = 0;
        mNextX = 0;
        mMaxX = Integer.MAX_VALUE;

        // scroller and gesture detector are not created inside the layout editor
        if (!isInEditMode()) {
            mScroller = new Scroller(getContext());
            mGestureDetector = new GestureDetector(getContext(), mGestureListener);
            // Long-press detection follows whether a long-click listener is set, the same rule
            // that setOnItemLongClickListener applies.
            mGestureDetector.setIsLongpressEnabled(mOnItemLongClickListener != null);
        }

        mScrolling = false;
        mAverageWidth = 0f;
        mNeedsAverageUpdate = true;
        // A fresh width map means the average is rebuilt only from children measured after this
        // reset.
        mItemWidths = new SparseIntArray();

        // Because mScrollbarOnTop itself is not reset, this call undoes any earlier
        // setHorizontalScrollbarOnTop(false) on every reset.
        setHorizontalScrollbarOnTop(true);
    }

    /**
     * Empties the list of items and causes a re-layout.
     *
     * @param self HorizontalListView instance
     */
    static void resetList(HorizontalListView self) {
        // The reset, view removal and limit update run as one step with respect to the other
        // synchronized methods.
        synchronized (self) {
            self.resetState();
            self.removeAllViewsInLayout();
            self.requestLayout();
            // With the width map empty and mAverageWidth 0, this gives ceil(0 * count - width) =
            // -width, clamped to 0, so scrolling is disabled until fillList measures items.
            self.updateMaxX();
        }
    }

    /**
     * onChanged only sets a flag; the next onLayout rebuilds the children and keeps the scroll
     * position. onInvalidated resets everything, including the position.
     */
    private DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            synchronized (HorizontalListView.this) {
                mDataChanged = true;
            }
            invalidate();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            HorizontalListView.resetList(HorizontalListView.this);
            invalidate();
            requestLayout();
        }
    };

    private void recordItemWidth(int w, int index) {
        // The default of -1 can never equal a measured width, so a position seen for the first
        // time always counts as changed and triggers a re-average.
        if (mItemWidths.get(index, -1) != w) {
            mItemWidths.put(index, w);

            float total = 0;
            for (int key = 0; key < mItemWidths.size(); key++) {
                int position = mItemWidths.keyAt(key);
                total += mItemWidths.get(position);
            }
            mAverageWidth = total / mItemWidths.size();
            mNeedsAverageUpdate = true;
        }
    }

    private void updateMaxX() {
        // Recomputes while not every item has a recorded width, or after the average changed. For
        // example, 10 items averaging 120.5 px in a 600 px view give ceil(1205 - 600) = 605.
        if (getCount() != mItemWidths.size() || mNeedsAverageUpdate) {
            // Need to round up, or we might get pixel lines at the end of
            // the horizontal list
            int maxX = (int) Math.ceil(mAverageWidth * getCount() - getWidth());
            // Content narrower than the view gives a negative value, which is clamped so the list
            // cannot scroll at all.
            if (maxX < 0) {
                maxX = 0;
            }
            if (maxX != mMaxX) {
                mMaxX = maxX;
            }
            mNeedsAverageUpdate = false;
        }
    }

    /**
     * Fills the visible area with items on the right and on the left side.
     *
     * @param dx pending scroll offset
     */
    private void fillList(final int dx) {
        // re-measure
        for (int i = 0; i < getChildCount(); i++) {
            // Children are re-measured first so the measured widths used by the coming layout pass
            // reflect their current layout params.
            View child = getChildAt(i);
            measureChild(child, child.getLayoutParams());
        }

        // Starts from the right edge of the last child, or 0 when there are no children. Items are
        // appended while that edge, shifted by the pending dx, is still left of the view's right
        // side.
        int edge = 0;
        View child = getChildAt(getChildCount() - 1);
        if (child != null) {
            edge = child.getRight();
        }
        while (edge + dx < getWidth() && mRightItemIndex < mAdapter.getCount()) {
            // Passes the oldest recycled view as convertView, or null when the queue is empty.
            View view = mAdapter.getView(mRightItemIndex, mRecycler.poll(), this);
            view.setSelected(mRightItemIndex == mSelectedPosition);
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params == null) {
                params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            // Index -1 appends after the last child, and preventRequestLayout true keeps this call
            // from requesting another layout while layout is already running.
            addViewInLayout(view, -1, params, true);
            measureChild(view, params);
            edge += view.getMeasuredWidth();
            recordItemWidth(view.getMeasuredWidth(), mRightItemIndex);
            mRightItemIndex++;
        }

        edge = 0;
        child = getChildAt(0);
        if (child != null) {
            edge = child.getLeft();
        }
        // Prepends earlier items while the first child's left edge, shifted by dx, is still right
        // of 0 and positions remain before it.
        while (edge + dx > 0 && mLeftItemIndex >= 0) {
            View v = mAdapter.getView(mLeftItemIndex, mRecycler.poll(), this);
            ViewGroup.LayoutParams params = v.getLayoutParams();
            if (params == null) {
                params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            // Index 0 inserts the new view before the current first child.
            addViewInLayout(v, 0, params, true);
            measureChild(v, params);
            v.setSelected(mLeftItemIndex == mSelectedPosition);
            edge -= v.getMeasuredWidth();
            recordItemWidth(v.getMeasuredWidth(), mLeftItemIndex);
            mLeftItemIndex--;
            // Moves the start point left by the new item's width so that the existing children
            // keep their places; e.g. offset 0 and an 80 px item gives -80.
            mDisplayOffset -= v.getMeasuredWidth();
        }

        updateMaxX();
    }

    private synchronized void updateScrollPosition() {
        // Without an adapter there is nothing to place; only the scrollbars are refreshed.
        if (mAdapter == null) {
            awakenScrollBars();
            return;
        }

        // While a fling or a scrollTo animation runs, the scroller supplies the target position.
        if (mScroller.computeScrollOffset()) {
            mNextX = mScroller.getCurrX();
        }

        // Clamping at either end also stops any animation, so no further update is posted.
        if (mNextX <= 0) {
            mNextX = 0;
            mScroller.forceFinished(true);
        }
        if (mNextX >= mMaxX) {
            mNextX = mMaxX;
            mScroller.forceFinished(true);
        }

        // dx is positive when moving back toward the start. For example, mCurrentX 300 and mNextX
        // 250 give dx 50, and the children shift 50 px to the right.
        int dx = mCurrentX - mNextX;

        removeOffscreenViews(dx);
        fillList(dx);

        if (getChildCount() > 0) {
            mDisplayOffset += dx;
            int left = mDisplayOffset;
            // Lays the children side by side from mDisplayOffset and centres each one vertically:
            // a 120 px child in a 200 px view gets top 40 and bottom 160.
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();
                child.layout(left, (getMeasuredHeight() - childHeight) / 2, left + childWidth, (getMeasuredHeight() + child.getMeasuredHeight()) / 2);
                left += childWidth;
            }
        }

        mCurrentX = mNextX;

        // If the scroller is not finished then post a new 'update' so we
        // continue the scrolling
        if (!mScroller.isFinished()) {
            // Posting runs the next step on a later pass of the UI loop, so one frame is produced
            // per pass until the scroller finishes or a clamp stops it.
            post(new Runnable() {
                @Override
                public void run() {
                    updateScrollPosition();
                }
            });
        }

        awakenScrollBars();
    }

    private void removeOffscreenViews(int dx) {
        View child = getChildAt(0);
        // A child whose right edge after dx is at or before 0 is fully hidden. Its width is added
        // to mDisplayOffset so the next child becomes first at the right place, and mLeftItemIndex
        // moves forward.
        while (child != null && child.getRight() + dx <= 0) {
            mDisplayOffset += child.getMeasuredWidth();
            mRecycler.offer(child);
            removeViewInLayout(child);
            mLeftItemIndex++;
            child = getChildAt(0);
        }

        child = getChildAt(getChildCount() - 1);
        // A child whose left edge after dx is at or past the view width is fully hidden.
        // mRightItemIndex steps back so fillList can add that item again later.
        while (child != null && child.getLeft() + dx >= getWidth()) {
            mRecycler.offer(child);
            removeViewInLayout(child);
            mRightItemIndex--;
            child = getChildAt(getChildCount() - 1);
        }
    }

    /**
     * Recreates the items when the data changed, otherwise re-measures children that requested a layout;
     * then lays out the items and scrolls to a pending item if one was requested.
     */
    @Override
    protected synchronized void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (mAdapter == null) {
            return;
        }

        if (changed) {
            // size or position changed, recompute the average item width
            mNeedsAverageUpdate = true;
        }

        if (mDataChanged) {
            // On a data change all children are rebuilt from the adapter, but the old position
            // becomes the target so the list tries to stay where it was; updateScrollPosition
            // clamps it.
            int oldCurrentX = mCurrentX;
            resetState();
            removeAllViewsInLayout();
            mNextX = oldCurrentX;
            mDataChanged = false;
        } else {
            // Measure children that requested a layout
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.isLayoutRequested() && child.getLayoutParams() != null) {
                    measureChild(child, child.getLayoutParams());
                }
            }
        }

        updateScrollPosition();

        // scroll to a position
        if (mPendingItem > -1 && getCount() > 0) {
            // Estimates the item's left x as its share of the whole content width (mMaxX + width),
            // then goes back half a view and forward half an average item to centre it. E.g. mMaxX
            // 1400, width 600, item 5 of 10, average 100: 2000*5/10 = 1000, minus 300, plus 50 =
            // 750.
            mNextX = (mMaxX + getWidth()) * mPendingItem / getCount();
            mNextX -= getWidth() / 2;
            mNextX = (int) (mAverageWidth / 2 + mNextX);
            updateScrollPosition();
            mPendingItem = -1;
        }
    }

    private void measureChild(View child, ViewGroup.LayoutParams layoutParams) {
        int heightSpec;
        int layoutHeight = layoutParams.height;
        int layoutWidth = layoutParams.width;

        // A fixed height is used exactly; negative values such as MATCH_PARENT or WRAP_CONTENT are
        // capped at this view's height.
        if (layoutHeight >= 0) {
            heightSpec = MeasureSpec.makeMeasureSpec(layoutHeight, MeasureSpec.EXACTLY);
        } else {
            heightSpec = MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST);
        }

        int widthSpec;
        // A negative width gets UNSPECIFIED, so the item takes its natural width and is not
        // squeezed to fit the view; a fixed width is used exactly.
        if (layoutWidth < 0) {
            widthSpec = MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.UNSPECIFIED);
        } else {
            widthSpec = MeasureSpec.makeMeasureSpec(layoutWidth, MeasureSpec.EXACTLY);
        }

        child.measure(widthSpec, heightSpec);
    }

    private GestureDetector.OnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {

        // Compares screen coordinates (raw event position against getLocationOnScreen), so the
        // test does not depend on where the child sits inside this view.
        private boolean isTouchInside(MotionEvent e, View v) {
            Rect viewRect = new Rect();
            int[] childPosition = new int[2];
            v.getLocationOnScreen(childPosition);
            int left = childPosition[0];
            int right = left + v.getWidth();
            int top = childPosition[1];
            int bottom = top + v.getHeight();
            viewRect.set(left, top, right, bottom);
            return viewRect.contains((int) e.getRawX(), (int) e.getRawY());
        }

        @Override
        public boolean onDown(MotionEvent e) {

            // A new touch clears the drag flag, and the children under the finger are drawn
            // pressed.
            mScrolling = false;

            for (int index = 0; index < getChildCount(); index++) {
                View child = getChildAt(index);
                child.setPressed(isTouchInside(e, child));
            }

            // The outer onDown stops a running fling and returns true, so the detector keeps
            // tracking the gesture.
            return HorizontalListView.this.onDown(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.setPressed(false);
            }

            return HorizontalListView.this.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public void onLongPress(MotionEvent e) {

            if (mOnItemLongClickListener == null) {
                return;
            }

            int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);

                if (isTouchInside(e, child)) {
                    // Child i holds adapter position mLeftItemIndex + 1 + i; e.g. with
                    // mLeftItemIndex 4, the third child (i = 2) is position 7.
                    mOnItemLongClickListener.onItemLongClick(HorizontalListView.this, child, mLeftItemIndex + 1 + i, mAdapter.getItemId(mLeftItemIndex + 1 + i));
                    break;
                }
            }
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.setPressed(false);
            }
            // distanceX is positive when the finger moves left, which moves mNextX toward the end
            // of the list.
            mScrolling = true;

            // The target change and the relayout run under the same lock that layout and fling
            // use.
            synchronized (HorizontalListView.this) {
                mNextX += (int) distanceX;
                updateScrollPosition();
            }
            mCurrentX = mNextX;

            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {

            boolean result = false;

            // With neither listener set, the tap is not consumed.
            if (mOnItemClickListener == null && mOnItemSelectedListener == null) {
                return false;
            }

            for (int index = 0; index < getChildCount(); index++) {
                View child = getChildAt(index);
                if (isTouchInside(e, child)) {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(HorizontalListView.this, child, mLeftItemIndex + 1 + index, mAdapter.getItemId(mLeftItemIndex + 1 + index));
                        result = true;
                    }
                    if (mOnItemSelectedListener != null) {
                        mOnItemSelectedListener.onItemSelected(HorizontalListView.this, child, mLeftItemIndex + 1 + index, mAdapter.getItemId(mLeftItemIndex + 1 + index));
                        result = true;
                    }
                    // Only the first child under the tap is reported.
                    break;
                }
            }
            return result;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {

            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.setPressed(false);
            }

            return false;
        }
    };

    protected boolean onDown(MotionEvent e) {
        // A touch down halts a running fling so the content stops under the finger.
        mScroller.forceFinished(true);
        return true;
    }

    protected boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        synchronized (HorizontalListView.this) {
            // The velocity is negated because a leftward swipe (negative velocityX) must increase
            // the offset; the end point is kept within 0..mMaxX. requestLayout starts the chain
            // onLayout, then updateScrollPosition, then posted steps.
            mScroller.fling(mNextX, 0, (int) -velocityX, 0, 0, mMaxX, 0, 0);
        }
        requestLayout();
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = false;
        // Records whether the list was at rest before the detector runs, because onDown clears
        // mScrolling and stops the scroller.
        boolean scrollStop = !mScrolling && mScroller.isFinished();
        handled = mGestureDetector.onTouchEvent(ev);

        int actionMasked = ev.getAction();
        if (actionMasked == MotionEvent.ACTION_CANCEL || actionMasked == MotionEvent.ACTION_UP) {
            mScrolling = false;
        }

        // onDown returns true, so every down counts as handled; the second clause is what lets a
        // down at rest reach the children. Otherwise children get a CANCEL, so a drag or fling
        // does not also click a child. Returning true keeps this view as the touch target.
        if ((!handled && !mScrolling) || (actionMasked == MotionEvent.ACTION_DOWN && scrollStop)) {
            super.dispatchTouchEvent(ev);
        } else {
            //Intercepting event by changing event type into cancel event
            ev.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(ev);
        }

        return true;
    }

    /**
     * Move to a position in the list.
     *
     * @param scrollX scrollX in pixels
     */
    public synchronized void scrollTo(int scrollX) {
        // Animates from the current target to scrollX over the scroller's default duration; the
        // layout request drives the frames.
        mScroller.startScroll(mNextX, 0, scrollX - mNextX, 0);
        requestLayout();
    }

    /**
     * Move to a position in the list when the list is resized and layout is complete.
     *
     * @param index the index of the item to scroll to
     */
    public void scrollToItem(int index) {
        // Out-of-range indices are ignored. The scroll itself is computed in onLayout, once sizes
        // and the average width are known.
        if (index >= 0 && index < getCount()) {
            mPendingItem = index;
            requestLayout();
        }
    }

    @Override
    protected int computeHorizontalScrollRange() {
        // The range is the estimated content width and the extent is the view width, so the thumb
        // fills width / (mMaxX + width) of the track.
        return mMaxX + getWidth();
    }

    @Override
    protected int computeHorizontalScrollExtent() {
        return getWidth();
    }

    @Override
    protected int computeHorizontalScrollOffset() {
        return mCurrentX;
    }

    @Override
    protected void onDrawHorizontalScrollBar(Canvas canvas,
                                             Drawable scrollBar,
                                             int l,
                                             int t,
                                             int r,
                                             int b) {

        if (mScrollbarOnTop) {
            Rect clipRect = canvas.getClipBounds();
            // Moves the bar up by the gap between the clip bottom and the bar bottom while keeping
            // its height. E.g. clip bottom 200 and a bar at 194..200 gives 0..6.
            int verticalOffset = clipRect.bottom - b;
            b = verticalOffset + (b - t);
            t = verticalOffset;
        }

        scrollBar.setBounds(l, t, r, b);
        scrollBar.draw(canvas);
    }

    public void setHorizontalScrollbarOnTop(boolean onTop) {
        if (mScrollbarOnTop != onTop) {
            mScrollbarOnTop = onTop;
            // Wakes the scrollbars so they are redrawn at the new edge.
            awakenScrollBars();
        }
    }

    // LISTENERS

    private OnItemClickListener mOnItemClickListener;
    private OnItemLongClickListener mOnItemLongClickListener;
    private OnItemSelectedListener mOnItemSelectedListener;

    @Override
    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    @Override
    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        mOnItemLongClickListener = listener;
        // Long presses are detected only while a listener takes them, so a held press still
        // scrolls and taps.
        if (mGestureDetector != null) {
            mGestureDetector.setIsLongpressEnabled(listener != null);
        }
    }

    @Override
    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mOnItemSelectedListener = listener;
    }

    @Override
    public void setSelection(int position) {
        // Only attached children are updated here; items added later read mSelectedPosition in
        // fillList.
        mSelectedPosition = position;
        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            child.setSelected(mLeftItemIndex + 1 + index == mSelectedPosition);
        }
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The old adapter is unregistered so its changes no longer relayout this view.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        // A null adapter clears the list and has no observer to register.
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataObserver);
        }

        // Runs under the lock like resetList, so the rebuild does not interleave with a layout or
        // scroll update.
        synchronized (this) {
            resetState();
            removeAllViewsInLayout();
            requestLayout();
            updateMaxX();
        }
    }

    @Override
    public int getCount() {
        return mAdapter == null ? 0 : mAdapter.getCount();
    }
}
