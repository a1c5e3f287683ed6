/*
 * Glide listener for a download row's cover bitmap. When loading succeeds, it gives the holder's
 * cover image wrap-content layout parameters and fades the image in to full opacity. Returning
 * false from both callbacks leaves it to Glide to put the bitmap or the error drawable onto the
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

class DownloadsImageLoadListener implements RequestListener<Bitmap> {

	final DownloadsFragment.DocViewHolder holder;

	DownloadsImageLoadListener(DownloadsFragment.DocViewHolder _holder ) {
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

		holder.coverImage.setLayoutParams( layoutParams );
		// Animates alpha from the view's current value up to 1, so the fade only shows if the row
		// made the view transparent before the load.
		holder.coverImage.animate().alpha(1f);

		return false;
	}
}
