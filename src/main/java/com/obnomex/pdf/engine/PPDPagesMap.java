/*
 * Reads PagesMap.json from an issue directory into one PPDPage per entry, holding its page number,
 * logical page numbers, bounding box and expected PDF and thumbnail files. The JSON is one object
 * keyed "1", "2" and so on; raw index i is read from key i+1. updateDownloadState checks pages on
 * disk, moves any thumbnail of a page whose PDF exists into the cache subdirectory, and records
 * readiness in mPagesAvailable by raw index. The constructor also creates that cache subdirectory
 * if it is missing.
 */
package com.obnomex.pdf.engine;

import android.graphics.Rect;

import com.obnomex.util.TextUtils;

import java.io.File;

import org.json.JSONObject;

public class PPDPagesMap {
	protected File mPdfDir;
	protected File mThumbsCacheDir;
	protected int mPageCount = 0;
	protected int mLastVerifiedPage;
	protected PPDPage[] mPages;
    protected boolean[] mPagesAvailable;
    /**
     * Fills in issue id and page number, e.g. "issue.3.pdf"; thumbnails are "Page_3.png", cached
     * as "2.thumb" under the zero-based number.
     */
    protected static final String PDF_FILENAME_FORMAT = "%1$s.%2$s.pdf";
    protected static final String THUMB_FILENAME_FORMAT = "Page_%1$s.png";
    protected static final String THUMB_CACHE_FILENAME_FORMAT = "%1$s.thumb";
	
	public int getPageCount(){
		return mPageCount;
	}
	
	public boolean[] getPagesAvailable(){
		return mPagesAvailable;
	}
	
	/**
	 * Linear search by PageNumber, not by array position; null if no page matches.
	 */
	public PPDPage getPage(int id) {
		for (int i = 0; i < mPages.length; i++) {
			if (mPages[i].getOrder() == id) {
				return mPages[i];
			}
		}
		return null;
	}
	
	public PPDPage getPageAt(int index){
		return mPages[index];
	}

	public void updateDownloadState(final int verifyTillPage) {
		try {
			// A negative argument checks every page; otherwise only the single page whose
			// PageNumber equals it.
			if (verifyTillPage < 0) {
				for (int i = 0; i < mPages.length; i++) {
					mPages[i].verifyAndPreparePage();
				}
			} else {
				PPDPage page = getPage(verifyTillPage);
				if (page != null)
					page.verifyAndPreparePage();
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * Leaves every field at its default.
	 */
	protected PPDPagesMap() {
	}

	public PPDPagesMap(File pdfDir) throws Exception {
		mPdfDir = pdfDir;

		mThumbsCacheDir = new File(mPdfDir, "cache/");
		if (!mThumbsCacheDir.exists()) {
			mThumbsCacheDir.mkdir();
		}

		JSONObject mainObject;
		JSONObject jsonObject;
		String filename = pdfDir.getName();
		String mJsonDataString = TextUtils.loadTextFile(new File(pdfDir, "PagesMap.json"));

		mainObject = new JSONObject(mJsonDataString);
		// The page count is the number of top-level keys; if any key in the 1 to n sequence is
		// absent, getJSONObject throws and construction fails.
		mPageCount = mainObject.length();
		
		mPagesAvailable = new boolean[mPageCount];
		mPages = new PPDPage[mPageCount];
		for (int i = 0; i < mPageCount; i++) {
			jsonObject = mainObject.getJSONObject(Integer.toString(i + 1));
			mPages[i] = new PPDPage(i, filename, jsonObject);
		}
	}
	
	/**
	 * A non-static inner class, so each page reads the outer mPdfDir, mThumbsCacheDir and
	 * mPagesAvailable.
	 */
	public class PPDPage {
		protected int mRawPageIdx;
		protected int mPageNo;
		protected Rect mBox;
		protected File mPdfFile;
		protected File mThumbFile;
		protected String mIssueId;
		protected boolean mPdfDataReady = false;
		protected boolean mIsDoublePage;
		protected int[] mLogicalPageNumber;
		
		public Rect getBox() {
			return mBox;
		}

		public String getIssueId() {
			return mIssueId;
		}

		public int[] getLogicalPageNumber() {
			return mLogicalPageNumber;
		}

		public int getOrder() {
			return mPageNo;
		}

		public int getPageNo() {
			return mPageNo;
		}

		/**
		 * Sets only the index and number, leaving files, box and logical numbers null.
		 */
		protected PPDPage(int rawPageIdx, int pageNo){
			mRawPageIdx = rawPageIdx;
			mPageNo = pageNo;
		}
		
		public PPDPage(int rawPageIdx, String issueFilename, JSONObject object)
				throws Exception {
			mIssueId = issueFilename;
			mRawPageIdx = rawPageIdx;
			mPageNo = object.getInt("PageNumber");
			mPdfFile = new File(mPdfDir, String.format(PDF_FILENAME_FORMAT, mIssueId, mPageNo));
			mThumbFile = new File(mPdfDir, String.format(THUMB_FILENAME_FORMAT, mPageNo));

			int realPageNumber = object.getInt("RealPageNumber");
			mIsDoublePage = object.getBoolean("DoublePage");
			
			// A double page covers two logical numbers, e.g. RealPageNumber 4 gives {4, 5}.
			if (mIsDoublePage) {
				mLogicalPageNumber = new int[2];
				mLogicalPageNumber[0] = realPageNumber;
				mLogicalPageNumber[1] = realPageNumber + 1;
			} else {
				mLogicalPageNumber = new int[1];
				mLogicalPageNumber[0] = realPageNumber;
			}
			
			// "{10, 20, 610, 860}" becomes "10,20,610,860" and then Rect(10, 20, 610, 860); fewer
			// than four parts or a non-integer throws.
			String rawBox = object.getString("Box").replace(" ", "").replace("{", "").replace("}", "");
			String[] boxArray = rawBox.split(",");
			int left = Integer.parseInt(boxArray[0]);
			int top = Integer.parseInt(boxArray[1]);
			int right = Integer.parseInt(boxArray[2]);
			int bottom = Integer.parseInt(boxArray[3]);
			
			mBox = new Rect(left, top, right, bottom);
		}

		public File getPdfFile() {
			return mPdfFile;
		}

		public File getThumbFile() {
			return mThumbFile;
		}
		
		public boolean isPdfDataReady() {
			return mPdfDataReady;
		}
		
		public boolean ismIsDoublePage(){
			return mIsDoublePage;
		}

		public boolean verifyAndPreparePage() {
			// Ready only when the PDF exists and either no thumbnail remains or moving it into the
			// cache succeeds; a missing PDF leaves the previous flag as it was.
			if (mPdfFile.exists()) {
				if (mThumbFile.exists()) {
					mPdfDataReady = mThumbFile.renameTo(
							new File(mThumbsCacheDir, String.format(THUMB_CACHE_FILENAME_FORMAT, mPageNo - 1)));
				} else {
					mPdfDataReady = true;
				}
			}

			mPagesAvailable[mRawPageIdx] = mPdfDataReady;
			if(mPdfDataReady){
				// Holds the raw index of the most recent page found ready, not the highest one.
				mLastVerifiedPage = mRawPageIdx;
			}
			
			return mPdfDataReady;
		}
	}
}
