/*
 * Glide listener for a supplement item's cover bitmap. When loading succeeds, it swaps the
 * holder's cover view params for wrap-content FrameLayout ones and animates the view's alpha up to
 * 1. Both callbacks return false, so Glide still applies the bitmap, or its error handling, to the
 * target.
 */
package de.brimenex.android;

import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

class SupplementImageLoadListener implements RequestListener<Bitmap> {

	final SupplementFragment.SupplementItemHolder holder;

	SupplementImageLoadListener(SupplementFragment.SupplementItemHolder _holder ) {
		holder = _holder;
	}

	@Override
	public boolean onLoadFailed( @Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource )
	{
		return false;
	}

	@Override
	public boolean onResourceReady( Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource )
	{
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT );

		// Replacing the params drops any fixed size or margins set earlier, so the view can size
		// to the loaded bitmap.
		holder.coverImg.setLayoutParams( layoutParams );
		holder.coverImg.animate().alpha(1f);

		return false;
	}
}
