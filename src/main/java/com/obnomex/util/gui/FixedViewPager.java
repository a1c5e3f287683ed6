package com.obnomex.util.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager that survives the touch events the support ViewPager cannot handle (a pointer index
 * out of range after multi-touch, which makes it throw IllegalArgumentException); such an event
 * is dropped.
 */
public class FixedViewPager extends ViewPager {

    private static final String TAG = "FixedViewPager";

    public FixedViewPager(Context context) {
        super(context);
    }

    public FixedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "onInterceptTouchEvent: " + e.getMessage());
            // Returning false leaves the broken event to the children, and the pager does not take
            // over the gesture.
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "onTouchEvent: " + e.getMessage());
            // False marks the event as not consumed, so the rest of that gesture may not reach
            // this view.
            return false;
        }
    }
}
