/*
 * Draws a string into a Bitmap by laying out an inflated TextView off screen. withLayout starts a
 * Builder, widthPx optionally fixes the width, and create inflates the layout into a detached
 * FrameLayout and finds its view with id textView. Each createBitmapWithText call sets the text,
 * measures and lays out again, and draws the TextView at its new size.
 */
package com.obnomex.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obnomex.p4p.App;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfReaderActivity;

public class TextImageRenderer {

    protected TextView mTextView;
    /**
     * Measure specs last applied to the parent: a negative size gives UNSPECIFIED with 0,
     * otherwise EXACTLY that size.
     */
    protected int mParentWidthMS;
    protected int mParentHeightMS;
    protected FrameLayout mParent;
    int layoutResId;
    /**
     * -1 means no fixed size, so the parent's layout params use WRAP_CONTENT for that side.
     */
    int widthPx = -1;
    int heightPx = -1;

    public static class Builder {
        TextImageRenderer renderer;

        /**
         * The layout is applied once before inflating, so the parent already has layout params and
         * a measured size when the layout is added to it.
         */
        public TextImageRenderer create() {
            renderer.mParent = new FrameLayout(App.get());
            renderer.applyLayout();

            LayoutInflater inflater = LayoutInflater.from(PdfReaderActivity.get());
            View container = inflater.inflate(renderer.layoutResId, renderer.mParent);

            renderer.mTextView = (TextView) container.findViewById(R.id.textView);
            return renderer;
        }

        public Builder widthPx(int widthPx) {
            renderer.widthPx = widthPx;
            return this;
        }
    }

    public static Builder withLayout(int layoutResId) {
        Builder builder = new Builder();
        TextImageRenderer renderer = new TextImageRenderer();
        builder.renderer = renderer;

        renderer.layoutResId = layoutResId;
        return builder;
    }

    protected void applyLayout() {
        // With widthPx 300 and heightPx -1 the parent is measured exactly 300 wide with an
        // unspecified height, so text wraps at 300 px and grows as tall as it needs.
        int viewWidth = widthPx < 0 ? 0 : widthPx;
        int viewWidthMode = widthPx < 0 ? View.MeasureSpec.UNSPECIFIED : View.MeasureSpec.EXACTLY;
        mParentWidthMS = View.MeasureSpec.makeMeasureSpec(viewWidth, viewWidthMode);

        int viewHeight = heightPx < 0 ? 0 : heightPx;
        int viewHeightMode = heightPx < 0 ? View.MeasureSpec.UNSPECIFIED : View.MeasureSpec.EXACTLY;

        mParentHeightMS = View.MeasureSpec.makeMeasureSpec(viewHeight, viewHeightMode);
        ViewGroup.LayoutParams mParentLp = new FrameLayout.LayoutParams(widthPx < 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : widthPx, heightPx < 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : heightPx);
        mParent.setLayoutParams(mParentLp);
        mParent.measure(mParentWidthMS, mParentHeightMS);
        // Laying out at 0,0 gives the TextView a real width and height, which createBitmapWithText
        // reads.
        mParent.layout(0, 0, mParent.getMeasuredWidth(), mParent.getMeasuredHeight());
    }

    public Bitmap createBitmapWithText(String text) {
        mTextView.setText(text);
        // The layout must run again so the TextView's size matches the new text before the bitmap
        // is sized from it.
        applyLayout();

        Bitmap returnedBitmap = Bitmap.createBitmap(mTextView.getWidth(), mTextView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        mTextView.draw(canvas);
        return returnedBitmap;
    }

    public void setWidth(int width) {
        // Re-lays out only when the width actually changes.
        if (widthPx != width) {
            widthPx = width;
            applyLayout();
        } else {
            widthPx = width;
        }
    }

}
