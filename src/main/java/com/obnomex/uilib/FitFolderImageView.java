/*
 * Scales an image view's content so the picture fills the view's measured width, keeping its
 * aspect ratio and anchoring it at the top-left through a matrix scale type. The same factor, view
 * width divided by image width, is recomputed when a bitmap or drawable is set and again on every
 * layout, so it follows later size changes. For example, a 600-pixel-wide view showing a
 * 300-pixel-wide bitmap gets a factor of 2 on both axes. Height is not fitted, so a tall image
 * overflows the bottom and a short one leaves space below it.
 */
package com.obnomex.uilib;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FitFolderImageView extends ImageView {
	private Matrix matrix;
	public FitFolderImageView(Context context, AttributeSet set) {
		super(context, set);
	}
	@Override
	public void setImageBitmap(Bitmap bitmap) {
		// A null image is passed straight to the superclass, and the previous matrix and scale
		// type are kept.
		if (bitmap == null) {
			super.setImageBitmap(bitmap);
			return;
		}
		int originalWidth = bitmap.getWidth();
		float mult = ((float)getMeasuredWidth()) / ((float)originalWidth);
		matrix = new Matrix();
		matrix.setScale(mult, mult);
		setImageMatrix(matrix);
		setScaleType(ScaleType.MATRIX);
		super.setImageBitmap(bitmap);
	}
	@Override
	public void setImageDrawable(Drawable bitmap) {
		if (bitmap == null) {
			super.setImageDrawable(bitmap);
			return;
		}
		// A drawable has no pixel width of its own, so its intrinsic width is used as the base.
		int originalWidth = bitmap.getIntrinsicWidth();
		float mult = ((float)getMeasuredWidth()) / ((float)originalWidth);
		matrix = new Matrix();
		matrix.setScale(mult, mult);
		setImageMatrix(matrix);
		setScaleType(ScaleType.MATRIX);
		super.setImageDrawable(bitmap);
	}
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// Runs before the superclass layout so the matrix reflects the width measured in this
		// pass, which may differ from the width known when the image was set.
		if (getDrawable() != null) {
			int originalWidth = getDrawable().getIntrinsicWidth();
			float mult = ((float)getMeasuredWidth()) / ((float)originalWidth);
			matrix = new Matrix();
			matrix.setScale(mult, mult);
			setImageMatrix(matrix);
			setScaleType(ScaleType.MATRIX);
		}
		
		super.onLayout(changed, left, top, right, bottom);
	}
	
	
	public FitFolderImageView(Context context) {
		super(context);
	}
	
	@TargetApi(21)
	public FitFolderImageView(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public FitFolderImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
