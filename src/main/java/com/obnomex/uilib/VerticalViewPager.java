/*
 * Turns a horizontal ViewPager into a vertical one. A page transformer cancels each page's
 * horizontal slide and moves the page vertically instead. Touch events have their axes swapped
 * before the base class sees them, so vertical drags are read as horizontal swipes.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class VerticalViewPager extends ViewPager {

    public VerticalViewPager(Context context) {
        super(context);
        setPageTransformer(true, new VerticalPageTransformer());

        setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPageTransformer(true, new VerticalPageTransformer());

        setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    private class VerticalPageTransformer implements ViewPager.PageTransformer {
        @Override
        public void transformPage(View view, float position) {

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen above.
                view.setAlpha(0);

            } else if (position <= 1) { // [-1,1]
                view.setAlpha(1);

                // Offsetting by -position widths cancels the pager's own horizontal scroll; at
                // position 0.5 with a height of 800, the page is then moved 400 down.
                view.setTranslationX(view.getWidth() * -position);
                float yPosition = position * view.getHeight();
                view.setTranslationY(yPosition);

            } else { // (1,+Infinity]
                // This page is way off-screen below.
                view.setAlpha(0);
            }
        }
    }

    private MotionEvent swapEventAxes(MotionEvent ev) {

        float width = getWidth();
        float height = getHeight();

        // Each coordinate is scaled into the other axis's range: on a 400x800 view, a touch at
        // (100, 400) becomes (200, 200). The event is changed in place and returned.
        float newX = (ev.getY() / height) * width;
        float newY = (ev.getX() / width) * height;

        ev.setLocation(newX, newY);

        return ev;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercepted = super.onInterceptTouchEvent(swapEventAxes(ev));
        swapEventAxes(ev); // return touch coordinates to original reference frame for any child views
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The event still has swapped coordinates after this call.
        return super.onTouchEvent(swapEventAxes(ev));
    }
}
