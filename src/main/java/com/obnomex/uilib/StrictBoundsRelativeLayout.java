package com.obnomex.uilib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that never measures beyond set bounds: a strict width or height (a measure
 * spec, e.g. AT_MOST 500px) limits the spec its parent gives, e.g. to keep a positioned dialog
 * inside the visible screen.
 */
public class StrictBoundsRelativeLayout extends RelativeLayout {

    /**
     * 0 is UNSPECIFIED with size 0, so by default no bound applies.
     */
    private int mStrictWidthSpec = 0;
    private int mStrictHeightSpec = 0;

    public StrictBoundsRelativeLayout(Context context) {
        super(context);
    }

    public StrictBoundsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StrictBoundsRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * @param measureSpec the bound as a measure spec; 0 (UNSPECIFIED) removes it
     */
    public void setStrictWidth(int measureSpec) {
        mStrictWidthSpec = measureSpec;
        requestLayout();
    }

    /**
     * @param measureSpec the bound as a measure spec; 0 (UNSPECIFIED) removes it
     */
    public void setStrictHeight(int measureSpec) {
        mStrictHeightSpec = measureSpec;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(limit(widthMeasureSpec, mStrictWidthSpec), limit(heightMeasureSpec, mStrictHeightSpec));
    }

    /**
     * The tighter of the parent's spec and the strict one.
     */
    static int limit(int spec, int strictSpec) {
        int strictMode = MeasureSpec.getMode(strictSpec);
        // An UNSPECIFIED strict spec means no bound: the parent's spec passes unchanged.
        if (strictMode == MeasureSpec.UNSPECIFIED)
            return spec;
        int strictSize = Math.max(0, MeasureSpec.getSize(strictSpec));
        int mode = MeasureSpec.getMode(spec);
        if (mode == MeasureSpec.UNSPECIFIED)
            return MeasureSpec.makeMeasureSpec(strictSize, strictMode);
        // The parent's mode is kept and only the size is tightened. For example, EXACTLY 800
        // against AT_MOST 500 gives EXACTLY 500.
        return MeasureSpec.makeMeasureSpec(Math.min(MeasureSpec.getSize(spec), strictSize), mode);
    }
}
