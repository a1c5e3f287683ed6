/*
 * Holds one cached image keyed by its URL and a tag, with the bitmap in memory and an optional
 * file on disk. A record is either built from a URL and filled by setup when a decoded bitmap
 * arrives, or rebuilt from a cache file whose header is read at once and whose image bytes
 * loadBitmap decodes later. The file holds the URL and tag as writeUTF strings, then width, height
 * and byte count as ints, then the encoded image bytes, and every reader walks it in that order.
 */
package com.obnomex.util.thumbs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Future;

public class Thumb {
	
	private final static boolean debug = ThumbsManager.DBG; 

	private String url;
	private String tag;
	/**
	 * Equals url.hashCode() via hashOf; equals and hashCode rely on it.
	 */
	private int keyHash;
	
	private Bitmap bitmap;
	private File file;
	
	private int width;
	private int height;
	
	/**
	 * Estimated bitmap footprint at 4 bytes per pixel, e.g. 100x50 gives 20000; set from the
	 * header or by setup, and returned by releaseBitmap.
	 */
	private int sizeBytes;
	
	private Future<?> task;

	Thumb( final String url, final String tag ){
		this.url = url;
		this.keyHash = hashOf(url);
		this.tag = tag;
	}
	
	Thumb( final File forFile ) throws IOException {
		this.file = forFile;
			
		String f = forFile.getName();		
		// The part before the last underscore is the hex key; a name with no underscore, or one
		// starting with it, is parsed whole.
		int suffixPos = f.lastIndexOf('_');
		if ( suffixPos > 0 )
			f = f.substring(0, suffixPos);			
		
		keyHash = 0;
		// Parsing as a long accepts 8 hex digits above 7fffffff, and the compound assignment keeps
		// the low 32 bits, so "ffffffff" gives -1.
		this.keyHash |= Long.parseLong( f, 16 );		
			
		FileInputStream fis = new FileInputStream(file);				
		DataInputStream dis = new DataInputStream(new BufferedInputStream(fis));
		
		url = dis.readUTF();
		tag = dis.readUTF();			

		width = dis.readInt();
		height = dis.readInt();
		
		sizeBytes = width*height*4;	

		dis.close();	
				
		// A file whose name does not match the stored URL's hash is rejected.
		if ( hashOf(url) != keyHash )
			throw new IOException("File "+forFile.getName()+" corrupted!");			
	}
	
	public void retryLoading() {
		
	}
	
	static int hashOf( final String url ){
		return url.hashCode();
	}	
	
	File getFile(){ return file; }
	
	String getUrl() { return url; }
	
	public synchronized void cancel() {
		if (task != null) {
			task.cancel(false);
		}
	}

	/**
	 * Does nothing when a bitmap is already held; otherwise file must be set, the header is
	 * skipped in write order and the image bytes are decoded, and a failed decode leaves bitmap
	 * null without an exception.
	 */
	synchronized void loadBitmap() throws IOException {
		if (bitmap!=null) {
			return;
		}

		FileInputStream fis = new FileInputStream(file);
		DataInputStream dis = new DataInputStream(new BufferedInputStream(fis));

		dis.readUTF(); // url
		dis.readUTF(); // tag

		dis.readInt(); // width
		dis.readInt(); // height

		int buffSize = dis.readInt();
		byte[] data = new byte[buffSize];
		dis.readFully(data);

		dis.close();

		bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

		if ( debug && bitmap==null )
			Log.e("Thumbs", "Thumb.loadBitmap->null - not decoded from file!");
		
		System.gc();
		
		if (debug)
			Log.i("Thumbs","Thumb("+hashCode()+").loadBitmap:"+(bitmap==null?"null":"Bmp["+bitmap.getWidth()+"x"+bitmap.getHeight()+"]"));
	}

	int getSizeBytes() {
		return sizeBytes;
	}	

	@Override
	public boolean equals(Object o)
	{
		try
		{
			// A non-Thumb argument throws on the cast and null throws on the field read; both end
			// in false.
			Thumb t = (Thumb) o;
			if (t.keyHash != keyHash)
				return false;
			return url.equals( t.url );			
		} catch (Throwable e) {
			return false;
		}
	}

	synchronized void setTask( final Future<?> t ) {
		task = t;
	}

	synchronized boolean setup(final Bitmap bmp) {
		// A cancelled load is dropped so a late result cannot overwrite the record; bmp must be
		// non-null because its size is read below.
		if (task!=null && task.isCancelled())
			return false;
		task = null;
		
		bitmap = bmp;		
		
		if (debug)
			Log.i("Thumbs","Thumb("+hashCode()+").setup:"+(bitmap==null?"null":"Bmp["+bitmap.getWidth()+"x"+bitmap.getHeight()+"]"));
		
		width = bitmap.getWidth();
		height = bitmap.getHeight();		
		sizeBytes = width*height*4;
		return true;
	}
	
	public synchronized Bitmap getBitmap() {
		if (bitmap!=null && bitmap.isRecycled())
			throw new IllegalStateException("getBitmap(RECYCLED)");
		return bitmap;
	}

	public synchronized String getTag() {
		return tag;
	}
	
	/**
	 * A false return means only that the load was cancelled; true comes back even when the disk
	 * budget refuses the file or writing fails.
	 */
	boolean saveToFile(File toSave, byte[] data, final Bitmap setToBmp, final String tag) {
		if (!setup(setToBmp))
			return false;

		file = toSave;
		this.tag = tag;
		
		FileOutputStream fos = null;

		// more room needed? -- free old first!
		ThumbsManager m = ThumbsManager.get();

		// String 2x nr of bytes + int packets...
		int needed = 4 /*H*/ + 4 /*W*/ + 4 /*buffsize*/ + data.length;

		needed += url.length() * 2;
		needed += tag.length() * 2;

		if (!m.ensureFreeDisk(needed))
			return true; // we're OK - just not storing this

		try {
			fos = new FileOutputStream(toSave);
			DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(fos));

			dos.writeUTF(url);
			dos.writeUTF(this.tag);

			dos.writeInt(width);
			dos.writeInt(height);

			dos.writeInt(data.length);
			dos.write(data);
			dos.flush();
			// The manager's disk total grows by the real file length, not by the estimate.
			m.addDiskUsage(toSave.length());
		} catch (Exception e) {

		} finally {
			try {
				fos.close();
			} catch (Exception e) {
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		return keyHash;
	}

	public boolean isSameTag(String tag) {
		return this.tag.equals(tag);
	}

	public final boolean matches(String url) {
		return url.equals(this.url);
	}

	public synchronized int memUsed() {
		if (bitmap==null)
			return 0;
		return bitmap.getWidth()*bitmap.getHeight()*4;
	}

	public synchronized int releaseBitmap() {	
		// do NOT!!! call recycle on this object!
		return releaseBitmap(false);
	}	
	
	/**
	 * 
	 * @param alsoCallRecycleOnBitmap also recycle() the released bitmap
	 * @return the bytes released, 0 if no bitmap was held
	 */
	public synchronized int releaseBitmap(boolean alsoCallRecycleOnBitmap) {
		if (bitmap==null)
			return 0;
							
		if (debug)
			Log.i("Thumbs","Thumb("+hashCode()+").releaseBitmap:"+(bitmap==null?"null":"Bmp["+bitmap.getWidth()+"x"+bitmap.getHeight()+"]"));

		if (alsoCallRecycleOnBitmap)
			bitmap.recycle();

		if (debug && sizeBytes==0)
			Log.e("Thumbs","mSizeBytes == 0 !!!!!!!");
		
		bitmap = null;

		// Returns the recorded estimate, which the manager subtracts from its memory total.
		return sizeBytes;
	}

	
}
