package com.obnomex.p4p.bookmarks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.dateorder.DateOrdered;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

/**
 * One bookmark, symbolizing a capture of a page or pages from a certain publication on a certain date
 *
 */
public abstract class Bookmark implements DateOrdered{
	
	public interface BookmarkThumbListener{
		/**
		 * called when the bitmap or text of the bookmark has been loaded
		 * @param b
		 * @return
		 */
		public boolean onBookmarkThumbAvailable(Bookmark b);
	}
	
	//bitmap to load will be set and cleared by fetchers if required
	protected volatile Bitmap mBitmap;
	protected String mTextRepresentation;
	protected File mFile;	
	protected BookmarksManager mManager;
	protected int mPageIdx;
	protected int mGroupId;
	protected int mIssueId;
	protected int mId = 0;
	protected boolean mIsScreenCut = false;
	protected Date mReleaseDate; 
	protected char mType = '.';
	
	protected int mYear;
	protected int mMonth;
	protected int mDayOfWeek;
	protected int mDayOfMonth;
	
	private PdfDocument pdfDocument;

	public Bookmark() {
	}
	
	/**
	 * creates the object and extracts metadata from the file name and assigns it to the managed properties 
	 * @param file
	 * @param manager
	 * @throws IllegalArgumentException in case the file is not valid for this type of bookmark
	 */
	protected Bookmark(File file, BookmarksManager manager) {
		
		mFile = file;
		// An empty file name throws here; a part count other than four or five throws
		// IllegalArgumentException, and bad digits throw NumberFormatException.
		mType = file.getName().charAt(0);
		
		mManager = manager;
		
		String fname = file.getName().substring(1);
		String arr[] = fname.split("_");
		
		int numParts = arr.length;
		
		if( numParts == getFileNameParts() ){
			mIsScreenCut = false;
		}else if( numParts == getScreenCutFileNameParts() ){
			mIsScreenCut = true;
			
			// For screen cuts the fifth part becomes the id; the page index set here is
			// overwritten below by the fourth part.
			mId = mPageIdx = Integer.parseInt(arr[4], 36);
		}else{
			throw new IllegalArgumentException();
		}
		
		mGroupId = Integer.parseInt(arr[0], 36);
		mIssueId = Integer.parseInt(arr[1], 36);
		
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(Long.parseLong(arr[2], 36));
		mReleaseDate = c.getTime();
		
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDayOfWeek = c.get(Calendar.DAY_OF_WEEK);
		mDayOfMonth = c.get(Calendar.DAY_OF_MONTH);
		mPageIdx = Integer.parseInt(arr[3], 36);
	}
	
	/**
	 * 
	 * @return the file name of this bookmark
	 */
	public abstract String getFileName();
	public abstract void saveToFile(File dest) throws Exception;
	
	/**
	 * Returns a loaded bitmap at once; otherwise starts a background load and returns null, with
	 * the listener called later on the UI thread. Without a listener a missing bitmap just yields
	 * null.
	 */
	public Bitmap getBitmap(BookmarkThumbListener listener){
		
		if( !hasBitmapRepresentation() ){
			return null;
		}
		
		if(mBitmap == null && listener != null ){
			new BitmapLoadTask(listener).execute();
			return null;
		}
		
		return mBitmap;
	}
	
	public String getText(BookmarkThumbListener listener){
		
		if( !hasTextRepresentation() ){
			return null;
		}
		
		if(mTextRepresentation == null && listener != null ){
			new TextLoadTask(listener).execute();
			return null;
		}
		
		return mTextRepresentation;
	}
	
	public int getId(){
		//for details, see the constructor
		return mId;
	}
	
	public File getBookmarkFile(){
		return mFile;
	}
	
	public int getIssueId(){
		return mIssueId;
	}
	public int getGroupId(){
		return mGroupId;
	}	
	
	public Date getReleaseDate(){
		return mReleaseDate;
	}
	public boolean isScreenCut(){
		return mIsScreenCut;
	}		
	public char getType(){
		return mType;
	}
	
	public int getDayOfWeek(){
		return mDayOfWeek;
	}
	
	public int getDayOfMonth(){
		return mDayOfMonth;
	}
	
	public long getTimestamp(){
		if(mFile == null){
			return 0;
		}
		// Seconds, not milliseconds, since the last modification.
		return mFile.lastModified()/1000;
	}
	
	
	@Override
	public String toString(){
		return super.toString();
	}
	
	/**
	 * loads this bookmarks the thumbnail immediately in the current thread
	 * @return the loaded bitmap, may be null if no bitmap was specified/available
	 */
	public synchronized Bitmap loadBitmap(){
		mManager.markRecentlyUsed(this);
		
		InputStream in;
		Bitmap bmp = null;
		
		try {
			in = new FileInputStream(mFile);
		} catch (Throwable t1) {
			return null;
		}
		
		try {
			bmp = BitmapFactory.decodeStream(in);
		} catch (Throwable t) {
			bmp = null;
		}
		
		try{in.close();}
		catch(Throwable t){}
		return bmp;
	}
	
	
	/**
	 * loads this bookmarks text representation immediately in the current thread
	 * @return the loaded text, may be null if no text was specified/available
	 */
	public synchronized String loadText(){
		return null;
	}
	
	public boolean hasLoadedBitmap(){
		// A recycled bitmap counts as not loaded, so callers reload it rather than draw it.
		return mBitmap != null && !mBitmap.isRecycled();
	}
	public synchronized void freeBitmap(){
		if(mBitmap != null){
			mBitmap.recycle();
			mBitmap = null;
		}
	}
	
	/**
	 * returns if this bookmark has a bitmap representation
	 * 
	 * @return
	 */
	public  boolean hasBitmapRepresentation(){
		return true;
	}

	/**
	 * Returns if this bookmarks has a text representation. If this is true, maybe the actual {@link #loadText()}
	 * will still not return a valid representation.
	 *  
	 * @return
	 */
	public  boolean hasTextRepresentation(){
		return false;
	}


	public int getPageIdx() {
		return mPageIdx;
	}
	public int getYear() {
		return mYear;
	}
	public int getMonth() {
		return mMonth;
	}

	
	/** e.g. paper page number */
	public String getDisplayedPageNo(){
		// The page index is zero based, so page index 0 is shown as "1".
		return String.valueOf(mPageIdx+1);
	}
	
	/**
	 * number of file name parts of a regular bookmark
	 * @return
	 */
	protected int getFileNameParts(){
		return 4;
	}

	/**
	 * number of file name parts of a screen cut bookmark
	 * @return
	 */
	protected int getScreenCutFileNameParts(){
		return 5;
	}
	
	class BitmapLoadTask extends AsyncTask<Void, Void, Void> {

		private BookmarkThumbListener listener;
		public BitmapLoadTask(BookmarkThumbListener thumbListener){
			listener = thumbListener;
		}
		@Override
		protected Void doInBackground(Void... params) {
			mBitmap = loadBitmap();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result){
			listener.onBookmarkThumbAvailable(Bookmark.this);
		}
	}
	class TextLoadTask extends AsyncTask<Void, Void, Void> {

		private BookmarkThumbListener listener;
		public TextLoadTask(BookmarkThumbListener thumbListener){
			listener = thumbListener;
		}
		@Override
		protected Void doInBackground(Void... params) {
			mTextRepresentation = loadText();
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result){
			listener.onBookmarkThumbAvailable(Bookmark.this);
		}
	}
	
	@Override
	public long getTime() {
		return mReleaseDate.getTime();
	}
	@Override
	public int getOrderIdx() {
		return mPageIdx;
	}
	
	/**
	 * Looks up the document first among current places and then in the archive; the result is
	 * cached only once found, and lookup failures leave it null.
	 */
	public PdfDocument getPdfDocument() {
		if (pdfDocument == null) {
			try {
				pdfDocument = App.get().getState()
						.getPdfPlaces().findDocumentById(getIssueId());
				if (pdfDocument == null)
					pdfDocument = App.get().archive().getDocument(getIssueId());
			} catch (Throwable t) {
			}
		}
		return pdfDocument;
	}
}
