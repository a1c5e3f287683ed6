package com.obnomex.util.images;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from local files off the UI thread and keeps the decoded bitmaps in a memory
 * cache (an eighth of the app's memory), keyed by file and modification time.
 */
public class ImageManager {

    private static ImageManager instance;

    /**
     * Two threads decode at a time; further loads wait in the queue.
     */
    private final ExecutorService mLoadFromDiskExecutor = Executors.newFixedThreadPool(2);
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final LruCache<String, Bitmap> mBitmaps;

    /**
     * @param cacheDir the app's cache directory; decoded images are kept in memory only, so it is
     *                 not written to
     */
    public static synchronized void init(Context context, File cacheDir) {
        // Later calls keep the first instance and ignore their arguments.
        if (instance == null)
            instance = new ImageManager(context, cacheDir);
    }

    /**
     * @return the manager, or null before {@link #init}
     */
    public static ImageManager get() {
        return instance;
    }

    protected ImageManager(Context context, File cacheDir) {
        int memoryClassMb = 0;
        try {
            // On any failure memoryClassMb stays 0 and the runtime's maximum heap is used instead.
            memoryClassMb = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        } catch (Throwable ignore) {
        }
        long appMemoryKb = memoryClassMb > 0 ? memoryClassMb * 1024L : Runtime.getRuntime().maxMemory() / 1024;
        // An eighth of the app memory in KB, at least 1024 KB: a memory class of 256 MB gives
        // 262144 KB / 8 = 32768 KB.
        int maxKb = (int) Math.max(1024, appMemoryKb / 8);
        mBitmaps = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Counted in KB to match maxKb; a bitmap under 1 KB counts as 0.
                return value.getByteCount() / 1024;
            }
        };
    }

    /**
     * The executor that reads files from disk (for images and other small files).
     */
    public ExecutorService getLoadFromDiskExecutor() {
        return mLoadFromDiskExecutor;
    }

    /**
     * Loads the image file and shows it in the view when done (at once when cached). The view is
     * tagged with the file, so a view reused for another file in the meantime is left alone.
     *
     * @return the image, whose bitmap is set when loading finished; null for a null file
     */
    public Image fromFile(final File file, final ImageView imageView) {
        if (file == null)
            return null;
        final Image image = new Image(file);
        // With the modification time in the key, a changed file misses the cache and is decoded
        // again.
        final String key = file.getAbsolutePath() + "@" + file.lastModified();
        Bitmap cached = mBitmaps.get(key);
        if (imageView != null)
            imageView.setTag(file);
        if (cached != null) {
            image.setBitmap(cached);
            if (imageView != null)
                imageView.setImageBitmap(cached);
            return image;
        }
        mLoadFromDiskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bmp = file.isFile() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
                // A missing or undecodable file leaves the image's bitmap null and the view
                // unchanged, and nothing is cached.
                if (bmp == null)
                    return;
                mBitmaps.put(key, bmp);
                image.setBitmap(bmp);
                if (imageView != null) {
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the main thread; only a view still tagged with this file
                            // gets the bitmap.
                            if (file.equals(imageView.getTag()))
                                imageView.setImageBitmap(bmp);
                        }
                    });
                }
            }
        });
        return image;
    }
}
