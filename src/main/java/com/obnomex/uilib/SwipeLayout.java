/*
 * Lets a foreground child be dragged sideways, using ViewDragHelper, to uncover a left or right
 * view stacked beneath it. The constructor reads view ids, widths and swipe-out offsets from XML
 * attributes, onFinishInflate resolves the ids to children, and onLayout fills in any offsets not
 * given. Touch events go to the drag helper, and on release the foreground settles closed, open at
 * the side view's width, or fully out. computeScroll drives that settling animation frame by
 * frame. A listener is told when the foreground reaches a full width to either side.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

import com.obnomex.p4plib.R;

/**
 * Description: Custom layout class for handling swipe gesture. This layout is structured as a frame layout
 * with a left-view, right-view stacked at the bottom and a foreground view (which shall be the top most view).
 */

public class SwipeLayout extends FrameLayout {

    public interface OnSwipeOutListener {
        public void onSwipeOut(int type);
    }

    /**
     * Resource ids of the three children; -1 when the attribute is absent, so findViewById yields
     * no view and that side stays disabled.
     */
    private int foregroundViewId;
    private int rightViewId;
    private int leftViewId;

    private View foregroundView;
    private View rightView;
    private View leftView;

    /**
     * Open widths of the side views in pixels; -1 means no resting open position, so release
     * chooses only between closed and fully out.
     */
    private int rightViewWidth;
    private int leftViewWidth;

    /**
     * Distance past which release sends the foreground fully out; -1 until onLayout replaces it
     * with a default.
     */
    private int rightOutOffset;
    private int leftOutOffset;

    /**
     * Set once the foreground is more than 50 px from rest; used to stop ancestors from
     * intercepting the gesture.
     */
    private boolean swipeThresholdReached = false;

    public ViewDragHelper mDragHelper;

    public static final int ON_SWIPE_RIGHT = 0;
    public static final int ON_SWIPE_LEFT = 1;

    private OnSwipeOutListener swipeOutListener;

    public void addOnSwipeOutListener(OnSwipeOutListener listener) {
        this.swipeOutListener = listener;
    }

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SwipeLayout, defStyle, 0);

        rightViewId = a.getResourceId(R.styleable.SwipeLayout_swipe_rightView, -1);
        leftViewId = a.getResourceId(R.styleable.SwipeLayout_swipe_leftView, -1);
        foregroundViewId = a.getResourceId(R.styleable.SwipeLayout_swipe_foregroundView, -1);

        rightViewWidth = a.getDimensionPixelSize(R.styleable.SwipeLayout_swipe_rightViewWidth, -1);
        leftViewWidth = a.getDimensionPixelSize(R.styleable.SwipeLayout_swipe_leftViewWidth, -1);

        rightOutOffset = a.getDimensionPixelSize(R.styleable.SwipeLayout_swipe_rightOut, -1);
        leftOutOffset = a.getDimensionPixelSize(R.styleable.SwipeLayout_swipe_leftOut, -1);

        // Every constructor reaches this one, so the drag helper always exists.
        mDragHelper = ViewDragHelper.create(this, 1f, new DragHelperCallback());

        a.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        foregroundView = findViewById(foregroundViewId);
        rightView = findViewById(rightViewId);
        leftView = findViewById(leftViewId);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // Advances the animation started by settleCapturedViewAt and keeps requesting frames until
        // it finishes.
        if (mDragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(SwipeLayout.this);
        }
    }

    @Override
    public void setOnClickListener(@Nullable OnClickListener l) {
        super.setOnClickListener(l);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mDragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        mDragHelper.processTouchEvent(ev);
        // Once the drag passes the threshold, ancestors such as a scrolling list are asked not to
        // take over the gesture.
        requestDisallowInterceptTouchEvent(swipeThresholdReached);
        // Returning true keeps the rest of the gesture coming to this view, which the drag helper
        // needs.
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (foregroundView == null) return;
        // Unset offsets default to half the foreground width; a given offset smaller than the open
        // width is also replaced, e.g. width 1000, open 200, offset 150 becomes 500. After one
        // pass the offset is never -1 again, so later layouts only recheck it against the width.
        if (rightOutOffset == -1 && rightViewWidth == -1) {
            rightOutOffset = foregroundView.getWidth() / 2;
        } else if (rightOutOffset != -1 && rightViewWidth != -1) {
            rightOutOffset = rightOutOffset < rightViewWidth ? foregroundView.getWidth() / 2 : rightOutOffset;
        } else if (rightOutOffset == -1) {
            rightOutOffset = foregroundView.getWidth() / 2;
        }

        if (leftOutOffset == -1 && leftViewWidth == -1) {
            leftOutOffset = foregroundView.getWidth() / 2;
        } else if (leftOutOffset != -1 && leftViewWidth != -1) {
            leftOutOffset = leftOutOffset < leftViewWidth ? foregroundView.getWidth() / 2 : leftOutOffset;
        } else if (leftOutOffset == -1) {
            leftOutOffset = foregroundView.getWidth() / 2;
        }
    }

    public class DragHelperCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(@NonNull View child, int pointerId) {
            // Only the foreground can be dragged; the side views stay fixed.
            return child == foregroundView;
        }

        @Override
        public int clampViewPositionHorizontal(@NonNull View child, int left, int dx) {
            int finalDx = child.getLeft() + dx;
            // Without a left view, rightward movement is stopped at 0; without a right view, any
            // position at or left of 0 collapses to 0, e.g. left = -10 becomes 0.
            if (dx > 0 && leftView == null && (left >= 0)) finalDx = 0;
            if (rightView == null && (left <= 0)) finalDx = 0;

            return finalDx;
        }

        @Override
        public void onViewPositionChanged(@NonNull View changedView, int left, int top, int dx, int dy) {
            if (swipeOutListener != null)
                if (left == -changedView.getWidth() || left == changedView.getWidth()) {
                    swipeOutListener.onSwipeOut(left == -changedView.getWidth() ? ON_SWIPE_RIGHT : ON_SWIPE_LEFT);
                }

            swipeThresholdReached = Math.abs(left) > 50 ? true : false;

            if (rightView != null) {
                // Only the side being uncovered is shown; at left == 0 the right view is visible
                // and the left hidden.
                rightView.setVisibility(left > 0 ? View.INVISIBLE : View.VISIBLE);
            }

            if (leftView != null) {
                leftView.setVisibility(left > 0 ? View.VISIBLE : View.INVISIBLE);
            }
        }

        @Override
        public void onViewReleased(@NonNull View releasedChild, float xvel, float yvel) {
            int left = releasedChild.getLeft();

            if (leftView != null && left > 0) {
                if (leftViewWidth == -1) {
                    // With no open width, release snaps to the nearest end, e.g. width 1000: left
                    // 400 settles at 0 and left 600 at 1000.
                    mDragHelper.settleCapturedViewAt(left <= (releasedChild.getWidth() / 2) ? 0 : releasedChild.getWidth(), 0);
                } else {
                    // Example with width 1000, open width 200 and offset 500: release at 600 goes
                    // fully out, at 150 opens to 200, and at 80 closes.
                    if (left > leftOutOffset) {
                        mDragHelper.settleCapturedViewAt(releasedChild.getWidth(), 0);
                    } else {
                        mDragHelper.settleCapturedViewAt(left <= (leftViewWidth / 2) ? 0 : leftViewWidth, 0);
                    }
                }
            } else if (rightView != null && releasedChild.getLeft() < 0) {
                if (rightViewWidth == -1) {
                    mDragHelper.settleCapturedViewAt(left <= -(releasedChild.getWidth() / 2) ? -releasedChild.getWidth() : 0, 0);
                } else {
                    if (left < -rightOutOffset) {
                        mDragHelper.settleCapturedViewAt(-releasedChild.getWidth(), 0);
                    } else {
                        mDragHelper.settleCapturedViewAt(left <= -(rightViewWidth / 2) ? -rightViewWidth : 0, 0);
                    }
                }
            }
            // Triggers a redraw so computeScroll begins driving the settle animation.
            invalidate();
        }
    }
}
