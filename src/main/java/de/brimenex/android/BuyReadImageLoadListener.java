/*
 * Glide listener that, once a cover drawable is ready, gives the fragment's free-issue cover view
 * wrap-content layout parameters so the view sizes itself to the image. Both callbacks return
 * false, so Glide still puts the drawable, or its error handling, onto the target itself.
 */
package de.brimenex.android;

import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

class BuyReadImageLoadListener implements RequestListener<Drawable>
{

	final BuyReadFragment fragment;

	BuyReadImageLoadListener( BuyReadFragment _fragment )
	{
		fragment = _fragment;
	}

	@Override
	public boolean onLoadFailed( @Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource )
	{
		return false;
	}

	@Override
	public boolean onResourceReady( Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource )
	{
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT );

		// The new FrameLayout params replace the old ones outright, so any fixed size, margins or
		// gravity set earlier are dropped.
		fragment.freeIssueCover.setLayoutParams( layoutParams );

		return false;
	}
}
