/*
 * App bar behavior that halts a fling once the bar is already fully expanded or fully collapsed.
 * After the standard behavior handles each nested scroll step, the leftover vertical delta is
 * checked against the bar's current offset. Non-touch scrolling is stopped on the scrolling target
 * when it pushes further past an edge the bar has already reached, while touch scrolling is left
 * alone.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.appbar.AppBarLayout;

// Stops non-touch nested scrolling once the app bar has reached its edge
class FixAppBarLayoutBehavior extends AppBarLayout.Behavior {
    public FixAppBarLayoutBehavior() {
    }

    public FixAppBarLayoutBehavior(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, int dx, int dy, int[] consumed, int type) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);
        // Checked after the superclass call so the offset already includes what this step
        // consumed.
        stopScrollAtEdge(dy, child, target, type);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type);
        // Uses only the unconsumed delta, the part of the fling the scrolling content could not
        // take.
        stopScrollAtEdge(dyUnconsumed, child, target, type);
    }

    private void stopScrollAtEdge(int dy, AppBarLayout child, View target, int type) {
        if (type == ViewCompat.TYPE_NON_TOUCH) {
            int topBottomOffSet = getTopAndBottomOffset();
            // An offset of 0 is fully expanded and minus the total scroll range is fully
            // collapsed, so a negative dy at 0 or a positive dy at the bottom limit cannot move
            // the bar further.
            if (dy < 0 && topBottomOffSet == 0 || dy > 0 && topBottomOffSet == -child.getTotalScrollRange()) {
                ViewCompat.stopNestedScroll(target, ViewCompat.TYPE_NON_TOUCH);
            }
        }
    }
}
