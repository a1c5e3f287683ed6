package com.obnomex.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnomex.p4plib.R;

/**
 * Scales layout dimensions (e.g. paddings, margins, ..) by the screen dimension difference between a reference device (for which the layout was
 * designed) and the current device. The reference device's portrait and landscape width/height are read from resources. If no reference values
 * are given, no scaling is performed.
 */
public class DimenScaler
{
    /**
     * Debug flag.
     */
    public static final boolean DBG=false;
    public static final String TAG="testDS";
    /**
     * Original margins in layout params. Keep this for reapplying new screen to layout params!
     */
    int[] mOriginalMargins;

    /**
     * Reference values for portrait W/H and landscape W/H
     */
    protected int mSrcDevWidthPort, mSrcDevHeightPort, mSrcDevWidthLand, mSrcDevHeightLand;
    /**
     * Screen dimension values of current device.
     */
    protected DisplayMetrics mDisplayMetrics;
    protected Configuration mConfiguration;
    /**
     * Definition to determine which view properties should be scaled by width and height.
     * <p/>
     * <b>Default</b>: all properties by width, none by height. {@link R.styleable#View_dsScaleByWidth} and {@link R.styleable#View_dsScaleByHeight}.
     */
    protected int mScaleByWidthFlags, mScaleByHeightFlags;

    /**
     * Create and initialize {@link DimenScaler} with default attributes and from attributes from xml
     * resource.
     * <p/>
     * The reference values are determined as follows. If an attribute set is given, the
     * <code>dsSourceDeviceDef</code> resource of the {@link R.styleable#View} styleable is used; if it is
     * set but empty, no values are used. If it is not set (or no attribute set is given), the default
     * definition from the <code>dsSourceDeviceDef</code> array resource is used. If no values are found,
     * no scaling will be done.
     * <p/>
     * Scaling behavior is set by: <p> {@link R.styleable#View_dsScaleByWidth} flags <p>
     * {@link R.styleable#View_dsScaleByHeight} flags <p> Default is scaling by width.
     *
     * @param ctx     The context.
     * @param view    The view to scale later.
     * @param attrSet The xml attributes from view xml definition or null (apply defaults only).
     */
    public static DimenScaler create(Context ctx, View view, AttributeSet attrSet)
    {
        DimenScaler ds=new DimenScaler();
        ds.mScaleByWidthFlags=0xFFFFFF;

        Resources res=ctx.getResources();

        // The default reference definition from the array resource; an empty array means no
        // reference values and therefore no scaling.
        int[] def=res.getIntArray(R.array.dsSourceDeviceDef);
        if(def.length==0) def=null;

        if(attrSet!=null)
        {
            TypedArray a=ctx.getTheme().obtainStyledAttributes(attrSet, R.styleable.View, 0, 0);

            int deviceDefId=a.getResourceId(R.styleable.View_dsSourceDeviceDef, 0);
            // A resource id of 0 means the attribute was not set, so the default definition stays
            // in effect; an attribute pointing to an empty array disables scaling even when the
            // default has values.
            if(deviceDefId!=0)
            {
                int[] customDef=res.getIntArray(deviceDefId);
                def=customDef.length!=0 ? customDef : null;
            }
            // Without an attribute set the defaults stay in effect: all properties by width, none
            // by height.
            ds.mScaleByWidthFlags=
                    a.getInteger(R.styleable.View_dsScaleByWidth, 0xFFFFFF);
            ds.mScaleByHeightFlags=
                    a.getInteger(R.styleable.View_dsScaleByHeight, 0);

            a.recycle();
        }

        // Leaving the metrics and configuration null makes every scaleBy* method return its input
        // unchanged.
        if(def==null)
        {
            return ds;
        }
        // All good, setup with dimension definition values.
        ds.mDisplayMetrics=res.getDisplayMetrics();
        ds.mConfiguration=res.getConfiguration();

        // The definition must hold at least four values in the order portrait width, portrait
        // height, landscape width, landscape height; a shorter array throws here.
        ds.mSrcDevWidthPort=def[0];
        ds.mSrcDevHeightPort=def[1];
        ds.mSrcDevWidthLand=def[2];
        ds.mSrcDevHeightLand=def[3];

        return ds;
    }

    /**
     * See {@link #create(android.content.Context, android.view.View, android.util.AttributeSet)}.
     */
    public static DimenScaler create(Context ctx, View view)
    {
        return create(ctx, view, null);
    }

    /**
     * Scale a dimension (width or height) by reference width/height.
     * <p/>
     * The scaling performed depends on the defined scaling flags {@link #mScaleByHeightFlags} and
     * {@link #mScaleByWidthFlags}.
     *
     * @param val  The dimension value to scale.
     * @param code The dimension or attribute flag(s); height flags are checked first, then width flags.
     * @return Returns the scaled or unscaled (if no scaling flag was found) dimension.
     */
    public int scaleDimensionPx(int val, int code)
    {
        // A code matches only if all of its bits are set in the flags. Height wins when a code is
        // set in both, and a code of 0 always matches, so it scales by height.
        if((mScaleByHeightFlags&code)==code)
        {
            return scaleByHeight(val);
        }
        else if((mScaleByWidthFlags&code)==code)
        {
            return scaleByWidth(val);
        }
        return val;
    }

    /**
     * Scales an float dimension (width or height), such as (scaled) pixels by reference
     * width/height. Same as {@link #scaleDimensionPx(int, int)} but for floating point values.,
     *
     * @see #scaleDimensionPx(int, int) for description of <code>code</code>
     */
    public float scaleDimensionPxF(float val, int code)
    {
        if((mScaleByHeightFlags&code)==code)
        {
            return scaleByHeightF(val);
        }
        else if((mScaleByWidthFlags&code)==code)
        {
            return scaleByWidthF(val);
        }
        return val;
    }

    /**
     * Set up view <code>heightMeasureSpec</code> for a view to be scaled if it is constrained to
     * be of a fix height size (not {@link android.view.ViewGroup.LayoutParams#WRAP_CONTENT}
     * or {@link android.view.ViewGroup.LayoutParams#MATCH_PARENT}).
     * <p/>
     * Note: Should be called from within "onMeasure()" of a view.
     *
     * @param view              The view to scale and measure <code>heightMeasureSpec</code> of
     *                          when constrained.
     * @param heightMeasureSpec The heightMeasureSpec to possibly scale (if layout constrained).
     * @return The <code>heightMeasureSpec</code>, possibly scaled (if layout constrained).
     */
    public int setupHeightMeasureSpec(View view, int heightMeasureSpec)
    {
        // Leave dynamic sizes unscaled
        if(view.getLayoutParams().height==ViewGroup.LayoutParams.WRAP_CONTENT
                ||
                view.getLayoutParams().height==ViewGroup.LayoutParams.MATCH_PARENT)
        {
            return heightMeasureSpec;
        }

        // Else Measure with scaled dimension
        {
            int heightMode=View.MeasureSpec.getMode(heightMeasureSpec);
            int size=View.MeasureSpec.getSize(heightMeasureSpec);
            // Code 2 selects the height flags; with the default width flags 0xFFFFFF and height
            // flags 0 it scales by width.
            int scaledSize=scaleDimensionPx(size, 2);
            // An unchanged size keeps the original spec as is.
            if(scaledSize!=size)
                return View.MeasureSpec.makeMeasureSpec(scaledSize, heightMode);
        }
        return heightMeasureSpec;
    }


    /**
     * Replace layout params margins left, top, right, bottom by scaled values.
     * <p/>
     * The original margins are kept on the first call, so later calls scale from them.
     *
     * @param view The view to scale params of.
     */
    public void setupLayoutParams(View view)
    {
        if(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)
        {
            ViewGroup.MarginLayoutParams p=(ViewGroup.MarginLayoutParams)view.getLayoutParams();

            // The margins are captured only once, so repeated calls, for example after a
            // configuration change, scale from the original values instead of compounding earlier
            // scaling.
            if(mOriginalMargins==null)
                mOriginalMargins=new int[]
                        {
                                p.leftMargin,
                                p.topMargin,
                                p.rightMargin,
                                p.bottomMargin};

            p.setMargins(
                    scaleDimensionPx(mOriginalMargins[0], 64),
                    scaleDimensionPx(mOriginalMargins[1], 128),
                    scaleDimensionPx(mOriginalMargins[2], 256),
                    scaleDimensionPx(mOriginalMargins[3], 512));
        }
    }

    /**
     * Replace all paddings in view by scaled equivalence.
     *
     * @param view The view to scale padding of.
     */
    public void setupPaddingScaled(View view)
    {
        // Padding is read from the view each time, so calling this twice scales the padding twice.
        int pl=scaleDimensionPx(view.getPaddingLeft(), 4);
        int pt=scaleDimensionPx(view.getPaddingTop(), 8);
        int pr=scaleDimensionPx(view.getPaddingRight(), 16);
        int pb=scaleDimensionPx(view.getPaddingBottom(), 32);

        // Relative padding is written back as start/end so it keeps following layout direction;
        // start shares the left flag 4 and end shares the right flag 16.
        if(view.isPaddingRelative())
        {
            int pstart=scaleDimensionPx(view.getPaddingStart(), 4);
            int pend=scaleDimensionPx(view.getPaddingEnd(), 16);
            view.setPaddingRelative(pstart, pt, pend, pb);
        }
        else
        {
            view.setPadding(pl, pt, pr, pb);
        }
    }

    /**
     * Replace the the text size of a textview by scaled value.
     *
     * @param txtView The view to scale text size of.
     */
    public void setupTextSizeScaled(TextView txtView)
    {
        // Scale set text size (in pixels)
        txtView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleDimensionPxF(txtView.getTextSize(),
                                                                          1024));
    }

    /**
     * Set up view <code>widthMeasureSpec</code> for a view to be scaled if it is constrained to be
     * of a fix width size (not {@link android.view.ViewGroup.LayoutParams#WRAP_CONTENT} or {@link
     * android.view.ViewGroup.LayoutParams#MATCH_PARENT}).
     * <p/>
     * Note: Should be called from within "onMeasure()" of a view.
     *
     * @param view             The view to scale and measure <code>widthMeasureSpec</code> of when
     *                         constrained.
     * @param widthMeasureSpec The widthMeasureSpec to possibly scale (if layout
     *                         constrained).
     * @return The <code>widthMeasureSpec</code>, possibly scaled (if layout
     * constrained).
     */
    public int setupWidthMeasureSpec(View view, int widthMeasureSpec)
    {
        // Leave dynamic sizes unscaled
        if(view.getLayoutParams().width==ViewGroup.LayoutParams.WRAP_CONTENT
                ||
                view.getLayoutParams().width==ViewGroup.LayoutParams.MATCH_PARENT)
        {
            return widthMeasureSpec;
        }

        // Else Measure with scaled dimension
        {
            int widthMode=View.MeasureSpec.getMode(widthMeasureSpec);
            int size=View.MeasureSpec.getSize(widthMeasureSpec);
            // Code 1 selects the width flags.
            int scaledSize=scaleDimensionPx(size, 1);
            if(scaledSize!=size)
                return View.MeasureSpec.makeMeasureSpec(scaledSize, widthMode);
        }
        return widthMeasureSpec;
    }


    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder();
        sb.append("DimenScaler{");
        sb.append("mSrcDevWidthPort=").append(mSrcDevWidthPort);
        sb.append(", mSrcDevHeightPort=").append(mSrcDevHeightPort);
        sb.append(", mSrcDevWidthLand=").append(mSrcDevWidthLand);
        sb.append(", mSrcDevHeightLand=").append(mSrcDevHeightLand);
        sb.append(", mDisplayMetrics=").append(mDisplayMetrics);
        sb.append(", mConfiguration=").append(mConfiguration);
        sb.append(", mScaleByWidthFlags=").append(mScaleByWidthFlags);
        sb.append(", mScaleByHeightFlags=").append(mScaleByHeightFlags);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Call this after a configuration change so orientation and pixel sizes match the current
     * screen; passing null for either turns scaling off. A scaler created without reference values
     * keeps scaling off.
     */
    public void updateConfiguration(DisplayMetrics displayMetrics, Configuration configuration)
    {
        if(mSrcDevWidthPort==0 && mSrcDevHeightPort==0 && mSrcDevWidthLand==0 && mSrcDevHeightLand==0)
            return;
        mDisplayMetrics = displayMetrics;
        mConfiguration = configuration;
    }

    /**
     * @param val Pixel value to scale by the height of the device relative to the reference
     *            portrait/landscape height.
     */
    public int scaleByHeight(int val)
    {
        if(mConfiguration==null || mDisplayMetrics==null)
            return val;

        // Any orientation other than landscape uses the portrait reference. Example: val 20,
        // heightPixels 1920, portrait reference 960 gives 40. Multiplying before dividing keeps
        // precision but truncates the result, and a reference value of 0 makes integer division
        // throw.
        if(mConfiguration.orientation!=Configuration.ORIENTATION_LANDSCAPE)
            val=val*mDisplayMetrics.heightPixels/mSrcDevHeightPort;
        else
            val=val*mDisplayMetrics.heightPixels/mSrcDevHeightLand;

        return val;
    }

    public float scaleByHeightF(float val)
    {
        if(mConfiguration==null || mDisplayMetrics==null)
            return val;

        // Same as scaleByHeight but in floating point, so there is no truncation and a zero
        // reference gives infinity instead of an exception.
        if(mConfiguration.orientation!=Configuration.ORIENTATION_LANDSCAPE)
            val=val*mDisplayMetrics.heightPixels/mSrcDevHeightPort;
        else
            val=val*mDisplayMetrics.heightPixels/mSrcDevHeightLand;

        return val;
    }

    /**
     * @param val Pixel value to scale by the width of the device relative to the reference
     *            portrait/landscape width.
     */
    public int scaleByWidth(int val)
    {
        if(mConfiguration==null || mDisplayMetrics==null)
            return val;

        // Example: val 10 with widthPixels 1080 and a portrait reference width of 720 gives
        // 10*1080/720 = 15.
        if(mConfiguration.orientation!=Configuration.ORIENTATION_LANDSCAPE)
            val=val*mDisplayMetrics.widthPixels/mSrcDevWidthPort;
        else
            val=val*mDisplayMetrics.widthPixels/mSrcDevWidthLand;

        return val;
    }

    public float scaleByWidthF(float val)
    {
        if(mConfiguration==null || mDisplayMetrics==null)
            return val;

        // Floating point counterpart of scaleByWidth.
        if(mConfiguration.orientation!=Configuration.ORIENTATION_LANDSCAPE)
            val=val*mDisplayMetrics.widthPixels/mSrcDevWidthPort;
        else
            val=val*mDisplayMetrics.widthPixels/mSrcDevWidthLand;

        return val;
    }
}
