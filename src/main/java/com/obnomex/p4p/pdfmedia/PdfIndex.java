/*
 * Reads a JSON array of page bookmarks, each with an image path, page number and title, and keeps
 * them sorted by page. Each item's thumbnail is decoded lazily on an AsyncTask, shrunk to fit a
 * byte budget, and the listener is told on the UI thread when loading ends. A shared recently-used
 * list of at most 20 items records which thumbnails were loaded, and the oldest entry drops its
 * bitmap when the list overflows.
 */
package com.obnomex.p4p.pdfmedia;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;

import com.obnomex.util.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PdfIndex {
	
	 public final Comparator<PdfIndexItem> PAGE_IDX_COMPARATOR = new Comparator<PdfIndexItem>() {
		 @Override
		 public int compare(PdfIndexItem item, PdfIndexItem otherItem) {
			 // Sorts ascending by page index, so page 3 comes before page 7.
			 return item.mPageIdx - otherItem.mPageIdx;
		 }
	 };
	 private ArrayList<PdfIndexItem> items = new ArrayList<PdfIndexItem>();
	 private LinkedList<PdfIndexItem> recentlyUsedItems = new LinkedList<PdfIndexItem>();
	 private File parentDir;
	 private int maxBitmapBytes;
	
	 
	 /**
	  * Yields null both for a missing file and for any read or parse failure, so callers must
	  * check for null.
	  */
	 public static PdfIndex create(File file, int maxBitmapBytes){
		 if(!file.exists())return null;
		 
		 try{
			 return new PdfIndex(file, maxBitmapBytes);
		 }catch (Throwable t) {
			return null;
		
		}
	 }
	 /**
	  * The index file's directory resolves each item's relative image path; any entry lacking img,
	  * page or title throws JSONException.
	  */
	 protected PdfIndex(File file, int maxBytes) throws JSONException{
		 this.parentDir = file.getParentFile();
		 this.maxBitmapBytes=maxBytes;
		 
		 String jsonString = TextUtils.loadTextFile(file);
		 
		JSONArray itemReps = new JSONArray(jsonString);
		
		 
		for (int i=0;i<itemReps.length();i++){
			 items.add(new PdfIndexItem(itemReps.getJSONObject(i)));
		}
		 
			Collections.sort(items,PAGE_IDX_COMPARATOR);
	 }
	 
	 /**
	  * Example: 2000x1000 at 4 bytes with maxBytes 2,000,000 gives fW = sqrt(2,000,000*2000/4000)
	  * = 1000 and newH = 500, which is exactly 2,000,000 bytes.
	  */
	 protected static Point getMaxBitmapSize(double givenW,double givenH,int kBytesPerPixel,int maxBytes){
		 //calculate max size
		/*
		 * newW*newH*bytesPerPixel <= maxBytes
		 * 
		 * givenH/givenW = newH/newW
		 * 
		 * newH=newW*givenH/givenW
		 * 
		 * newW*newW <= maxBytes*givenW/(bytesPerPixel*givenH)
		 */
		 
		 double fW=Math.sqrt( maxBytes*givenW/(kBytesPerPixel*givenH) );
		 int newW=(int) Math.round(fW);
		 int newH= (int) Math.round(fW*givenH/givenW);
		 return new Point(newW,newH);
	 }
	 
	 /**
	  * Only items that went through loadBitmap are in this list, so other items keep their
	  * bitmaps.
	  */
	 protected synchronized void freeAllBitmaps(){
		 for (PdfIndexItem item:recentlyUsedItems){
			 item.freeBitmap();
		 }
	 }
	 
	 public List<PdfIndexItem> getItems() {
		 return items;
	 }
	
	/**
	 * An item already listed only moves to the front; a new one grows the list, so the 21st
	 * distinct item evicts the last.
	 */
	protected synchronized void updateBookmarkBitmapUse(PdfIndexItem pdfBookmark){
		boolean alreadyInList=recentlyUsedItems.remove(pdfBookmark);
		
		recentlyUsedItems.addFirst(pdfBookmark);
		
		int max=20;
		//keep at most max items, free the bitmap of the least recently used one
		if (!alreadyInList && recentlyUsedItems.size()>max){
			PdfIndexItem oldItem = recentlyUsedItems.removeLast();
			//the bitmap may still be drawn elsewhere, so drop the reference and let it be garbage collected
			oldItem.mBitmap=null;
			
		}
		
	}
	public class PdfIndexItem{
		protected int mPageIdx;
		protected String mTitle;
		protected File mFile;
		protected volatile Bitmap mBitmap;
		
		protected PdfIndexItem(JSONObject representation) throws JSONException{
			String imgPath = representation.getString("img");
			mPageIdx = representation.getInt("page");
			mTitle = representation.getString("title");
			mFile = new File(parentDir,imgPath);
		}
		public void freeBitmap(){
			if (mBitmap!=null) mBitmap.recycle();
			mBitmap=null;
		}
				
		/**
		 * With no bitmap and a listener, this starts a background load and returns null; the
		 * listener is expected to ask again.
		 */
		public Bitmap getBitmap(PdfIndexThumbListener thumbListener){
			
			if (mBitmap==null && thumbListener!=null){
				new ThumbLoadTask(thumbListener).execute((Void)null);
				return null;
			}
			return mBitmap;
		}
		
		
		public int getPageIdx() {
			return mPageIdx;
		}
		
		public String getTitle() {
			return mTitle;
		}
		
		public boolean hasLoadedBitmap(){
			return mBitmap!=null && !mBitmap.isRecycled();
		}
		
		/**
		 * Returns the decoded, possibly scaled bitmap or null on any failure, without storing it
		 * in mBitmap; ThumbLoadTask does that.
		 */
		public synchronized Bitmap loadBitmap(){
			//update bitmap use (lru)
			updateBookmarkBitmapUse(PdfIndexItem.this);
			
			//first: load stream
			FileInputStream fis=null;
			try{
				
				fis = new FileInputStream(mFile);
				//second: decode
				Bitmap bitmap = BitmapFactory.decodeStream(fis);
//				third: scale
				if (bitmap.getWidth()*bitmap.getHeight()*4 > maxBitmapBytes){
					Point newWH=getMaxBitmapSize(bitmap.getWidth(), bitmap.getHeight(), 4, maxBitmapBytes);
					Bitmap scaled = Bitmap.createScaledBitmap(bitmap, newWH.x, newWH.y, false);
					// Only the scaled copy is returned, so the full-size original is recycled at
					// once.
					bitmap.recycle();
					bitmap=scaled;
				}
				
				return bitmap;
				
			}catch (Throwable t) {
				return null;
			}finally{
				try{
					// fis is still null when opening failed; the catch swallows that case too.
					fis.close();
				}catch (Throwable t){}
			}
		}

		public Bitmap getBitmap() {
			return mBitmap;
		}
		
		

		class ThumbLoadTask extends AsyncTask<Void, Void, Void>{
			private PdfIndexThumbListener thumbListener;
			
			
			public ThumbLoadTask(PdfIndexThumbListener thumbListener) {
				super();
				this.thumbListener = thumbListener;
			}
			
			@Override
			protected Void doInBackground(Void... params) {
				// Runs off the UI thread; mBitmap is volatile so the UI thread sees the new value.
				mBitmap=loadBitmap();
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				// Called on the UI thread even when loading failed and mBitmap is still null.
				thumbListener.onIndexThumbAvailable(PdfIndexItem.this);
			}
		}
		
	}
	
	public interface PdfIndexThumbListener{
		/**
		 * Called when the thumb image of an index item has been loaded
		 */
		public boolean onIndexThumbAvailable(PdfIndexItem bookmark);
	}
}
