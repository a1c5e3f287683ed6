package de.brimenex.android.views;

import android.animation.ValueAnimator;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Small layout animations of the app's screens.
 */
public class RHPAnimation {

    public static final long DURATION_MS = 300;

    private RHPAnimation() {
    }

    /**
     * Moves the view to a new top margin over DURATION_MS, starting from its current margin.
     */
    public static void animateTopMarginChange(final LinearLayout view, int topMargin) {
        // Views without margin layout params are left as they are.
        if (view == null || !(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
            return;
        }
        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        // No animator when the margin is already there.
        if (params.topMargin == topMargin) {
            return;
        }
        // Starts from the margin as it is now, so a change during a running animation continues
        // from the in-between value. For example, 0 to 120 over 300 ms.
        ValueAnimator animator = ValueAnimator.ofInt(params.topMargin, topMargin);
        animator.setDuration(DURATION_MS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The params object is changed in place. Setting it again makes the view lay out
                // with the new margin.
                params.topMargin = (Integer) animation.getAnimatedValue();
                view.setLayoutParams(params);
            }
        });
        animator.start();
    }
}
