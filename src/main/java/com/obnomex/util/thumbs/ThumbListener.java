package com.obnomex.util.thumbs;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

/**
 * Told when a thumbnail requested from the {@link ThumbsManager} is there or failed. It can also
 * be given to a Glide request for a bitmap (e.g. {@link ThumbsManager#loadImageMaxQuality}): it
 * then hears of the loaded bitmap as a thumb of the requested URL, and Glide still shows the
 * bitmap in its target.
 */
public interface ThumbListener extends RequestListener<Bitmap> {

    /**
     * The thumb's bitmap is available (called on the UI thread).
     *
     * @return whether the thumb was taken
     */
    boolean thumbAvailable(Thumb thumb);

    void thumbError(Thumb thumb, int errNo);

    @Override
    default boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
        // The model as text names the thumb, so a null model becomes "null"; the second value
        // stays empty.
        Thumb thumb = new Thumb(String.valueOf(model), "");
        thumb.setup(resource);
        // The return value of thumbAvailable is ignored here.
        thumbAvailable(thumb);
        // false: Glide sets the bitmap into its target as usual
        return false;
    }

    @Override
    default boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
        // Every Glide failure is reported with error number 0; the exception is not passed on.
        thumbError(new Thumb(String.valueOf(model), ""), 0);
        // False lets Glide go on with its own failure handling for the target.
        return false;
    }
}
