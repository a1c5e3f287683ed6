/*
 * Keeps a process-wide cache of Thumb records with a memory budget for their bitmaps and a disk
 * budget for their files, and offers helpers that load URLs straight into image views through
 * Glide. init must run before get, which throws otherwise; it converts the KB limits to bytes and
 * wipes the thumbs directory when external storage is mounted. getThumb hands out a record at once
 * and fills it when Glide delivers the bitmap, then moves it to the end of thumbLru and releases
 * bitmaps from the front until the new one fits. Thumb.saveToFile uses ensureFreeDisk and
 * addDiskUsage to keep the disk total.
 */
package com.obnomex.util.thumbs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ObjectKey;
import com.obnomex.p4p.App;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;

public class ThumbsManager {
	/**
	 * False unless set; Thumb copies it once into its own static flag when that class is
	 * initialised, so it must be set before then.
	 */
	public static boolean DBG;
	
	public final static String DBG_TAG = "Thumbs";
			
	private static ThumbsManager instance;	
	
	private Handler handler;
	private  Activity activity = null;

	public final static String THUMBS_CACHE_DIR = ".thumbs";
	
	private static final Random rng = new Random();
	
	/**
	 * Defaults in KB for the two-argument init; being public and mutable, changes made before that
	 * call take effect.
	 */
	public static int DEFAULT_MAX_BITMAP_MEM_IN_USE_KB = 15000;
	public static int DEFAULT_MAX_SDCARD_SPACE_IN_USE_KB = 100000;
	public static int DEFAULT_MAX_THUMB_FILE_SIZE_TO_DOWNLOAD_KB = 1024;
	public static int DEFAULT_MAX_WORKER_THREADS = 1;
	public static int DEFAULT_MAX_RAM_PER_BITMAP_KB = 700; 
	
	private	File cacheDir;
	private	long maxBitmapMemBytes;
	private	long maxDiskBytes;	
	private	int maxThumbFileBytes;
	
	private boolean cacheCleared = false;

	private long diskUsedBytes = 0;
	
	private int memUsedBytes = 0;
	
	/**
	 * Ordered oldest first: markRecent appends at the end, and both release loops walk from index
	 * 0.
	 */
	private LinkedList<Thumb> thumbLru = new LinkedList<Thumb>(); 
	private HashSet<File> pendingDeleteFiles = new HashSet<File>(); // free space from here first
	/**
	 * Holds every record getThumb hands out, including ones whose bitmap has not arrived yet; only
	 * markRecent also puts a record into thumbLru.
	 */
	private HashMap<String, Thumb> thumbsByUrl = new HashMap<String, Thumb>();

	/**
	 * Static, so it works without init; returns false when external storage is not mounted or the
	 * directory does not exist.
	 */
	public static boolean purge(final File cacheDir) {
		if (!isStorageMounted())
			return false;
		return deleteRecursive(new File(cacheDir, THUMBS_CACHE_DIR));
	}

	/**
	 * Children go first because a directory only deletes once empty; true means the path was an
	 * existing directory even if some deletes failed, and any exception, a null argument included,
	 * yields false.
	 */
	private static boolean deleteRecursive(File fileOrDirectory) {
		try {
			if (fileOrDirectory.exists() && fileOrDirectory.isDirectory()) {
				File[] children = fileOrDirectory.listFiles();
				if (children != null) {
					for (File child : children) {
						if (child.isDirectory())
							deleteRecursive(child);
						else {
							child.delete();
						}
					}
				}
				fileOrDirectory.delete();

				return true;
			}
		} catch (Throwable t) {
		}
		return false;
	}

	private ThumbsManager() {
	}
	
	private static boolean	isStorageMounted() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	public static ThumbsManager get() {
		if (instance==null)
			throw new IllegalStateException("ThumbsManager NOT initialized properly!");
		return instance;
	}

	private synchronized void markRecent(Thumb thumb) {
		// Re-registers the record under its URL, so a record created in the load callback becomes
		// findable.
		thumbsByUrl.put(thumb.getUrl(), thumb);
		/*
		 * move to the end (=> last_resort delete)
		 */
		thumbLru.remove(thumb);
		// remove uses equals, which compares URLs, so an older entry for the same URL is taken out
		// before this one is appended.
		thumbLru.add(thumb);
		// in use again - keep its file
		pendingDeleteFiles.remove(thumb.getFile());
	}

	
	public static void init(Context context, final File appCacheDir) {
		init(context,
				appCacheDir, 
				DEFAULT_MAX_BITMAP_MEM_IN_USE_KB,
				DEFAULT_MAX_SDCARD_SPACE_IN_USE_KB,
				DEFAULT_MAX_THUMB_FILE_SIZE_TO_DOWNLOAD_KB,
				DEFAULT_MAX_WORKER_THREADS,
				DEFAULT_MAX_RAM_PER_BITMAP_KB);
	}
	
	public static void init(			
		Context context,
		final File appCacheDir,
		int maxBitmapMemTotalKb, // if reached, least recently used bitmaps are released		
		int maxTmpDirDiskUsageKb,
		int maxSingleFileSizeKb,
		int maxDownloadWorkers,
		final int maxBitmapMemKb) {
		
		if ( context==null )
			throw new IllegalArgumentException("ThumbsManager.init(...): context MAY NOT be null");
			
		if (DBG)
			Log.i(DBG_TAG, "init(...)");

		if (instance!=null) {
			if (DBG)
				Log.i(DBG_TAG, "clear old instance");
			instance.shutDown();
			instance=null;
			System.gc();
		}
		
		ThumbsManager manager = new ThumbsManager();
			
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		// Main-thread handler that post falls back to when no activity has been set.
		manager.handler = new Handler(Looper.getMainLooper());
		
		manager.cacheDir = ( appCacheDir == null ?
						null : new File(appCacheDir, THUMBS_CACHE_DIR) );
		
		// KB to bytes, computed in int: the default 15000 gives 15,360,000 and 1024 gives
		// 1,048,576.
		manager.maxBitmapMemBytes = maxBitmapMemTotalKb*1024; 
		manager.maxDiskBytes = maxTmpDirDiskUsageKb*1024;
		manager.maxThumbFileBytes = maxSingleFileSizeKb*1024; 
		
		// 60% of the disk budget
		long keep = 60l * (long)manager.maxDiskBytes / 100l;

		// A new manager always starts with cacheCleared false, so every init on mounted storage
		// empties the thumbs directory; a null cacheDir just makes deleteRecursive return false.
		if (isStorageMounted() && !manager.cacheCleared)
			try {
				deleteRecursive(manager.cacheDir);
				manager.cacheCleared = true;
			} catch (Throwable e) {
			}
		
		instance = manager;
	}
	
	public void shutDown() {
		throw null;
	}
	
	/**
	 * Runs r on the set activity's UI thread, else on the main looper.
	 */
	protected void post(java.lang.Runnable r) {
		if ( activity!=null )
			activity.runOnUiThread(r);
		else handler.post(r);
	}
	
	/**
	 * Recounts usage from scratch over thumbLru, replacing whatever addMemUsage added, then
	 * releases bitmaps oldest first without recycling until minMemNeeded fits. E.g. budget
	 * 15,360,000, used 15,000,000, need 400,000: 360,000 free is too little, so index 0 is
	 * released and the check repeats. Records stay in the list, and the loop stops at its end even
	 * if room is still short.
	 */
	synchronized void ensureFreeRam(final int minMemNeeded) {
				
		memUsedBytes = 0;
		
		for (int i=0; i < thumbLru.size() ; i++)
			memUsedBytes += thumbLru.get(i).memUsed();
		
		int idx = 0;		
		for ( ; idx < thumbLru.size() && minMemNeeded > maxBitmapMemBytes - memUsedBytes ; idx++ ) {
									
			int freed = thumbLru.get(idx).releaseBitmap();
			memUsedBytes -= freed;
			
			if (DBG && freed>0 ) {
				Log.i("Thumbs","ensureFreeRam("+minMemNeeded+") >> "
						+ "RELEASED_Thumb("+thumbLru.get(idx).hashCode()+")_idx_(i="+idx+" of "+thumbLru.size()+"): "
						+freed+" >> USED: "+memUsedBytes
						);
			}
		}								
	}		
	
	/**
	 * Removes OLD ones!
	 * 
	 */
	synchronized boolean ensureFreeDisk( final int needed ) {
		// no storage in place
		if ( !isStorageMounted() )
			return false;
		// too large to store
		if ( maxThumbFileBytes < needed || maxDiskBytes < needed )
			return false;
		
		// will need more room?
		if ( maxDiskBytes < needed + diskUsedBytes ) {
			// 1. first hit those marked for delete
			for ( Iterator<File> i = pendingDeleteFiles.iterator() ; i.hasNext() && maxDiskBytes < needed + diskUsedBytes ; ) {
				// Length is taken before deleting, since File.length reports 0 for a file that no
				// longer exists.
				final File f = i.next();
				final long fL = f.length();
				if ( f.delete() )
					diskUsedBytes -= fL;
			}
			
			// 2. delete from lru bottom=oldest
			for ( int i=0 ; i < thumbLru.size() && maxDiskBytes < needed + diskUsedBytes &&  ! thumbLru.isEmpty() ; i++ ) {
				// Oldest records lose their files first; the records themselves stay in thumbLru.
				final File f = thumbLru.get(i).getFile();				
				final long fL = f.length();
				if ( f.delete() )
					diskUsedBytes -= fL;
			}
			
		}
		
		// True means storing may proceed even if deleting could not get under the limit; e.g.
		// limit 102,400,000, used 102,000,000, need 500,000 keeps deleting until at most
		// 101,900,000 is used.
		return true;				
	}


	synchronized void addMemUsage(int amount) {
		// Its effect lasts only until the next ensureFreeRam recount.
		this.memUsedBytes += amount;
	}

	synchronized void addDiskUsage(long amount) {
		this.diskUsedBytes += amount;
	}


	public synchronized Thumb getThumb(final String url, final String tag, final ThumbListener listener) {
		if (DBG) {
			Log.i("Thumbs","getThumb( url="+url+"; tag="+tag+" >>");
		}

		Thumb t = thumbsByUrl.get(url);
		
		// A null tag becomes the empty string, both for the tag comparison and for the Glide
		// signature.
		final String tagCopy = (tag==null?"":tag);
		
		// Served from memory only when the tag matches and a bitmap is held; getBitmap throws if
		// that bitmap was recycled.
		if (t!=null && t.isSameTag(tagCopy) && t.getBitmap()!=null ) { // cached
			markRecent(t);
			return t;
		}
		
		
		// A record that exists but has another tag or no bitmap is reused and reloaded.
		if ( t == null ) {
			t = new Thumb(url, tagCopy);
			thumbsByUrl.put(url, t);
		}
				
		// The tag as signature makes Glide treat the same URL with another tag as a separate cache
		// entry, so a tag change forces a fresh load.
		Glide.with(App.get().getApplicationContext()).asBitmap()
				.load(url)
				.signature(new ObjectKey(tagCopy))
				.diskCacheStrategy(DiskCacheStrategy.ALL)
				.into(new CustomTarget<Bitmap>() {
					@Override
					public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
						// Looked up again because the map may hold a different record by now; if
						// none, a fresh one is made and later registered by markRecent.
						Thumb t = thumbsByUrl.get(url);
						if ( t == null ) {
							t = new Thumb(url, tagCopy);
						}
						t.setup(resource);
						listener.thumbAvailable(t);
						addMemUsage(t.memUsed());
						markRecent(t);
						// Runs after markRecent so the new bitmap sits at the end and is released
						// last.
						ensureFreeRam(t.getSizeBytes());
					}

					@Override
					public void onLoadCleared(@Nullable Drawable placeholder) {

					}
				});
		
		// Returned at once; its bitmap may still be null until the listener is called.
		return t;
	}

	/**
	 * Bypasses the Thumb records and budgets; the tag goes to ObjectKey as given, without
	 * getThumb's null-to-empty mapping.
	 */
	public void loadImage(final Activity activity, final String url, String tag, final ImageView imageView) {
		if (DBG) {
			Log.i("Thumbs","loadImage( url="+url+"; tag="+tag+" >>");
		}

		Glide.with(activity).load(url)
				.signature(new ObjectKey(tag))
				.diskCacheStrategy(DiskCacheStrategy.ALL)
				.into(imageView);
	}

	public void loadImageMaxQuality(final Activity activity, final String url, String tag, final ImageView imageView) {
		if (DBG) {
			Log.i("Thumbs","loadImageMaxQuality( url="+url+"; tag="+tag+" >>");
		}
		// SIZE_ORIGINAL makes Glide decode at the source dimensions instead of scaling to the
		// view's size.
		Glide.with(activity).asBitmap().load(url)
				.signature(new ObjectKey(tag))
				.diskCacheStrategy(DiskCacheStrategy.ALL)
				.override(Target.SIZE_ORIGINAL)
				.into(imageView);
	}

	/**
	 * Once set, post runs work through this activity instead of the handler.
	 */
	public synchronized void setAct(final Activity act) {
		this.activity = act;
	}


	/**
	 * Same as the plain variant, with the listener told whether the drawable load succeeded or
	 * failed.
	 */
	public void loadImage(final Activity activity, final String url, String tag, final ImageView imageView, RequestListener<Drawable> listener) {
		if (DBG) {
			Log.i("Thumbs","loadImage( url="+url+"; tag="+tag+" >>");
		}

		Glide.with(activity).load(url)
				.listener(listener)
				.signature(new ObjectKey(tag))
				.diskCacheStrategy(DiskCacheStrategy.ALL)
				.into(imageView);
	}

	public void loadImageMaxQuality(final Activity activity, final String url, String tag, final ImageView imageView, RequestListener<Bitmap> listener) {
		if (DBG) {
			Log.i("Thumbs","loadImageMaxQuality( url="+url+"; tag="+tag+" >>");
		}
		Glide.with(activity).asBitmap().load(url)
				.listener(listener)
				.signature(new ObjectKey(tag))
				.diskCacheStrategy(DiskCacheStrategy.ALL)
				.override(Target.SIZE_ORIGINAL)
				.into(imageView);
	}

	/**
	 * Fragment variants scope each Glide request to the fragment's lifecycle rather than an
	 * activity's.
	 */
	public void loadImage(final Fragment activity, final String url, String tag, final ImageView imageView) {
		if (DBG) {
			Log.i("Thumbs","loadImage( url="+url+"; tag="+tag+" >>");
		}

		Glide.with(activity).load(url)
				.signature(new ObjectKey(tag))
				.diskCacheStrategy(DiskCacheStrategy.ALL)
				.into(imageView);
	}

	public void loadImageMaxQuality(final Fragment activity, final String url, String tag, final ImageView imageView) {
		if (DBG) {
			Log.i("Thumbs","loadImageMaxQuality( url="+url+"; tag="+tag+" >>");
		}
		Glide.with(activity).asBitmap().load(url)
				.signature(new ObjectKey(tag))
				.diskCacheStrategy(DiskCacheStrategy.ALL)
				.override(Target.SIZE_ORIGINAL)
				.into(imageView);
	}

	public void loadImage(final Fragment activity, final String url, String tag, final ImageView imageView, RequestListener<Drawable> listener) {
		if (DBG) {
			Log.i("Thumbs","loadImage( url="+url+"; tag="+tag+" >>");
		}

		Glide.with(activity).load(url)
				.listener(listener)
				.signature(new ObjectKey(tag))
				.diskCacheStrategy(DiskCacheStrategy.ALL)
				.into(imageView);
	}

	public void loadImageMaxQuality(final Fragment activity, final String url, String tag, final ImageView imageView, RequestListener<Bitmap> listener) {
		if (DBG) {
			Log.i("Thumbs","loadImageMaxQuality( url="+url+"; tag="+tag+" >>");
		}
		Glide.with(activity).asBitmap().load(url)
				.listener(listener)
				.signature(new ObjectKey(tag))
				.diskCacheStrategy(DiskCacheStrategy.ALL)
				.override(Target.SIZE_ORIGINAL)
				.into(imageView);
	}

	public void loadImage(final Context context, final String url, String tag, final ImageView imageView) {
		if (DBG) {
			Log.i("Thumbs","loadImage( url="+url+"; tag="+tag+" >>");
		}

		Glide.with(context).load(url)
				.signature(new ObjectKey(tag))
				.diskCacheStrategy(DiskCacheStrategy.ALL)
				.into(imageView);
	}
}
