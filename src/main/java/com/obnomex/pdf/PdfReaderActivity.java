/*
 * Opens a PDF, or a directory of per-page PDFs when a PPD zip URL template is set, on a background
 * task, then shows it as pages in a ViewPager. The loaded library, media, bookmarks and search
 * controller live in static fields, so a recreated activity for the same file path reuses them
 * instead of loading again. Once loading finishes, raw pages are grouped into view pages: one per
 * raw page in portrait, and cover, back and double pages alone with other single pages paired in
 * landscape. The adapter's setPrimaryItem updates the current raw and logical indexes and runs the
 * selection work: overlay refresh, last-read tracking, download requests for missing page PDFs,
 * and soft input mode for crossword pages. Saved state is applied only after the pages exist, and
 * bookmarks go either to the cloud manager or to local DocBookmarks with rendered thumbnail files.
 */
package com.obnomex.pdf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.bookmarks.Bookmark;
import com.obnomex.p4p.bookmarks.BookmarksManager;
import com.obnomex.p4p.bookmarks.DocBookmarks;
import com.obnomex.p4p.bookmarks.DocBookmarksDisabled;
import com.obnomex.p4p.cloud.CloudBookmark;
import com.obnomex.p4p.cloud.CloudBookmarksManager;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4p.pdfmedia.PdfMedia.PdfArticleHtml;
import com.obnomex.p4p.pdfmedia.PdfMedia.PdfArticleJson;
import com.obnomex.p4p.pdfmedia.PdfMedia.PdfHtml5;
import com.obnomex.p4p.pdfmedia.PdfMedia.PdfMediaItem;
import com.obnomex.p4p.pdfmedia.PdfMedia.PdfPage;
import com.obnomex.p4p.pdfmedia.PdfMedia.PdfVideo;
import com.obnomex.p4p.pdfmedia.PdfMedia.PdfVideoBrightcove;
import com.obnomex.p4p.pdfmedia.PdfMedia.PdfViewable;
import com.obnomex.p4p.pdfmedia.PdfMediaManager;
import com.obnomex.p4p.tracking.PdfMediaGestureTracker;
import com.obnomex.p4p.tracking.PdfMediaItemArticleGestureTracker;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfPPDService.PPDBroadcastReceiver;
import com.obnomex.pdf.PdfPPDService.PPDListener;
import com.obnomex.pdf.engine.GalleryRect;
import com.obnomex.pdf.engine.PDFCore;
import com.obnomex.pdf.engine.PPDCore;
import com.obnomex.pdf.engine.PageFragment;
import com.obnomex.pdf.engine.PdfLib;
import com.obnomex.pdf.engine.PdfRawPage;
import com.obnomex.pdf.engine.PdfTileManager;
import com.obnomex.pdf.engine.PdfView;
import com.obnomex.pdf.engine.PdfViewPage;
import com.obnomex.pdf.engine.PdfViewPageFragment;
import com.obnomex.pdf.engine.search.PdfServerWordIndexSearchProvider;
import com.obnomex.pdf.engine.search.PdfTextSearchController;
import com.obnomex.pdf.interactive.InteractiveObject;
import com.obnomex.pdf.interactive.InteractiveObject.TYPE;
import com.obnomex.pdf.interactive.android.InteractiveObjectsManager;
import com.obnomex.pdf.interactive.android.InteractiveObjectsManager.InteractivePage;
import com.obnomex.util.TextImageRenderer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Receives page-ready callbacks through PPDListener (ppdPagePdfReady) and named events through
 * EvReceiver (uiEvent). sInstance holds the most recently created instance, and PdfLoadTask
 * compares against it to drop results that arrive for an older activity.
 */
public class PdfReaderActivity extends PdfReaderBaseActivity implements PPDListener, EvReceiver{
	public final static String TAG=PdfReaderActivity.class.getSimpleName();

	/**
	 * EXTRA_LOGICAL_PAGE_IDX and EXTRA_IS_OVERLAY_SHOWN are written in onSaveInstanceState and
	 * read back in onRestoreInstanceState; STATE_VIEW_PAGE_IDX seeds the adapter's
	 * mCurrentPosition.
	 */
	public final static String EXTRA_LOGICAL_PAGE_IDX="logicalPageIdx";
	public final static String EXTRA_IS_OVERLAY_SHOWN="isOverlayShown";
	public final static String STATE_VIEW_PAGE_IDX="viewPageIdx";

	public static final int CUT_MODE_BTN_CANCEL=0;
	public static final int CUT_MODE_BTN_BOOKMARK=1;
	public static final int CUT_MODE_BTN_SHARE=2;

	//STATICS

	private static PdfReaderActivity sInstance=null;

	/**
	 * These statics outlive any one activity: onCreate keeps them when the file path is unchanged,
	 * while exit and a failed load clear the library, media and bookmarks. mTileManager is created
	 * once and is not reset by any code here.
	 */
	protected static PdfLib mPdfLib=null;
	protected static PdfTileManager mTileManager;
	protected static PdfTextSearchController mTextSearchController=null;
	protected static PdfMedia mPdfMedia=null;
	
	protected static DocBookmarks mDocBookmarks=null;

	//INST
	protected List<PdfViewPage> mPages;
	/**
	 * Stays null until updateSoftInputMode installs the insets listener in resize mode.
	 */
	protected WindowInsetsCompat mCurrentWindowInsets;
	protected PdfPagerAdapter mAdapter;

	protected ViewPager mPager;
	/**
	 * Decided once in onCreate; it chooses between the portrait and landscape page grouping in
	 * fireOnPdfLoadingFinished.
	 */
	private boolean mIsPortrait=true;
	/**
	 * Holds a restore bundle that arrived before the pages were built; fireOnPdfLoadingFinished
	 * replays it and then clears it.
	 */
	private Bundle mPendingRestoreState=null;
	private PPDBroadcastReceiver mPpdReceiver;
	/**
	 * False until fireOnPdfLoadingFinished has built mPages and set the adapter;
	 * onRestoreInstanceState checks it to decide whether to defer.
	 */
	private boolean mPagesLoaded=false;
	/**
	 * The logical indexes shown before an insertPage or removePage call; notifyPagesDataChanged
	 * reselects them so the reader stays on the same content after the list shifts.
	 */
	int[] mSavedLogicalPageIdx;

	protected PdfOverlayController mOverlayController;
	protected PPDProgressController mPPDProgressController;
	protected PdfMediaGestureTracker mPdfMediaGestureTracker;

	/**
	 * Read from a boolean resource in onCreate; when false, showOverlay and hideOverlay do
	 * nothing, and the back key skips the overlay branch.
	 */
	protected boolean mOverlayToggleEnabled=true;

	/**
	 * Decoded lazily on first request and then shared by every media item.
	 */
	protected Bitmap mMediaCloseBtnBitmap;
	protected Bitmap[] mMediaIndicatorDots;
	protected TextImageRenderer mPhotoDescriptionImageRenderer;

	protected SetBookmarkTask mCurrSetBookmarkTask=null;
	/**
	 * Non-null from firePdfLoadingStart until onPostExecute; onDestroy skips its cleanup while
	 * this is set.
	 */
	protected PdfLoadTask mPdfLoadingTask=null;

	/**
	 * Set as a side effect of getMaxAllTilesSizeBytes when the display density exceeds 1.6;
	 * useRetinaRMicons reports it.
	 */
	private boolean mHighDensity=false;
	protected boolean mOpeningIssueTracked=false;

	/**
	 * Pixel sizes read from dimension resources; onCreate may enlarge them so single pages meet a
	 * minimum width, and SetBookmarkTask and SetBookmarkBitmapTask use the bookmark sizes.
	 */
	protected int mPdfPageDoubleThumbWidth;
	protected int mPdfPageThumbWidth, mPdfPageThumbHeight, mPdfPageBookmarkWidth, mPdfPageDoubleBookmarkWidth, mPdfPageBookmarkbHeight,
	mPdfSinglePageThumbMinPixelWidth;

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		// The order below matters: stale statics are dropped first, then sizes and layout are set
		// up, and only then is the PDF reused or loaded.
		super.onCreate(savedInstanceState);
		sInstance=this;

		// A library left over from an earlier activity is reused only when its file path equals
		// this activity's; otherwise it is closed and the media and bookmark statics tied to it
		// are cleared as well.
		if(mPdfLib != null && (mPdfLib.getPdfFilePath()==null || !mPdfLib.getPdfFilePath().equals(getPdfFilePath()))){
			try{ mPdfLib.closeFile(true); }
			catch(Throwable t){ t.printStackTrace(); }
			mDocBookmarks=null;
			mPdfLib=null;
			mPdfMedia=null;
		}

		// These fields are reset so that a restore bundle arriving before the new load finishes is
		// deferred rather than applied to an empty pager.
		mPagesLoaded=false;
		mPendingRestoreState=null;


		onPdfReaderActivityPreCreate(savedInstanceState);

		mPdfPageDoubleThumbWidth=getResources().getDimensionPixelSize(R.dimen.pdfPageDoubleThumbWidth);
		mPdfPageThumbWidth=getResources().getDimensionPixelSize(R.dimen.pdfPageThumbWidth);
		mPdfPageThumbHeight=getResources().getDimensionPixelSize(R.dimen.pdfPageThumbHeight);
		mPdfPageBookmarkWidth=getResources().getDimensionPixelSize(R.dimen.pdfBookmarkPageWidth);
		mPdfPageDoubleBookmarkWidth=getResources().getDimensionPixelSize(R.dimen.pdfBookmarkPageDoubleWidth);
		mPdfPageBookmarkbHeight=getResources().getDimensionPixelSize(R.dimen.pdfBookmarkPageHeight);
		
		// Raises the single-page thumbnail to the resource minimum while keeping its aspect ratio;
		// for example, a 100x140 thumbnail with a minimum of 150 becomes 150x210 (140*150/100),
		// and the double width becomes 300.
		mPdfSinglePageThumbMinPixelWidth=getResources().getInteger(R.integer.pdfSinglePageThumbMinPixelWidth);
		if(mPdfSinglePageThumbMinPixelWidth > mPdfPageThumbWidth){
			mPdfPageThumbHeight=(mPdfPageThumbHeight * mPdfSinglePageThumbMinPixelWidth) / mPdfPageThumbWidth;
			mPdfPageThumbWidth=mPdfSinglePageThumbMinPixelWidth;
			mPdfPageDoubleThumbWidth=mPdfPageThumbWidth * 2;
		}
		//2nd: if single portrait page small, increase size for bookmarks
		if(mPdfSinglePageThumbMinPixelWidth > mPdfPageBookmarkWidth){
			// Same proportional enlargement for bookmark images, with the double-page bookmark
			// width set to twice the new single width.
			mPdfPageBookmarkbHeight=(mPdfPageBookmarkbHeight * mPdfSinglePageThumbMinPixelWidth) / mPdfPageBookmarkWidth;
			mPdfPageBookmarkWidth=mPdfSinglePageThumbMinPixelWidth;
			mPdfPageDoubleBookmarkWidth=mPdfPageBookmarkWidth*2;
		}

		mOverlayToggleEnabled=getResources().getBoolean(R.bool.pdfOverlayToggleEnabled);

		// Subclasses can override setupLayoutOnCreate to use another layout; it must return the
		// ViewPager that will hold the pages.
		mPager=setupLayoutOnCreate();
		// The pager does not save its own state; the position is restored through
		// STATE_VIEW_PAGE_IDX and the saved logical page indexes.
		mPager.setSaveEnabled(false);
		if(mPager == null){
			finish();
			return;
		}

		// determineIsPortrait is an overridable hook; its result fixes the page grouping for this
		// activity's lifetime.
		mIsPortrait=determineIsPortrait();

		// The progress controller is created before the load starts, so ppdPagePdfReady can report
		// progress; outside PPD mode both progress bars are hidden right away.
		mPPDProgressController=initPPDProgressController();
		if(!isPPDMode()){
			mPPDProgressController.hideProgress();
		}

		//softinputMode
		if(getWindow() != null){
			// Default mode is pan with the keyboard hidden; updateSoftInputMode switches to resize
			// mode per page for crosswords.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}

		onPdfReaderActivityPostCreate(savedInstanceState);
		// A reused library finishes synchronously with the real saved state. Otherwise the async
		// load starts, and its onPostExecute later calls fireOnPdfLoadingFinished with a null
		// bundle, so restoration then relies on the deferred onRestoreInstanceState. If neither
		// path is possible, for example when the file is missing, the activity finishes.
		if(mPdfLib != null || firePdfLoadingStart()){
			if(mPdfLib != null){
				fireOnPdfLoadingFinished(true, savedInstanceState);
			}
		}
		else{
			finish();
			return;
		}
	}

	/**
	 * Returns the most recently created activity, or null after onDestroy has run with no load
	 * pending.
	 */
	public static PdfReaderActivity get(){
		return  sInstance;
	}

	public static PdfLib getLib(){
		 return mPdfLib;
	}
	
	/**
	 * Factory hook, called lazily by onPdfMediaClick and onPdfMediaGestureEvent the first time a
	 * tracker is needed.
	 */
	public PdfMediaGestureTracker createPdfMediaGestureTracker(){
		return new PdfMediaItemArticleGestureTracker(this);
	}

	protected boolean determineIsPortrait(){
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	@Override
	public void exit(){
		// Any failure here is swallowed, so the statics are still cleared and finish still runs.
		// With cloud bookmarks, the first current raw page is recorded as the last read page
		// before the cloud manager shuts down.
		try{ 
			if(mPdfLib != null){mPdfLib.closeFile(true); }
			mDocBookmarks=null;

			if(C.USES_CLOUD_BOOKMARKS){
				CloudBookmarksManager.get().setLastReadPage(getPdfIssueId(), getCurrRawPageIdx()[0]);
				CloudBookmarksManager.get().shutdown();
			}
		}
		catch(Throwable t){ t.printStackTrace(); }

		mPdfLib=null;
		mPdfMedia=null;
		finish();
	}

	/**
	 * Builds the page list before the adapter, because the adapter's getCount and getItem read
	 * mPages; the overlay is created before a start page is selected, and the opening is tracked
	 * after selection because tracking reads the current raw index.
	 */
	protected void fireOnPdfLoadingFinished(boolean success, Bundle savedInstanceState) {
		if(!success){
			finish();
			return;
		}
		
		// Portrait yields one view page per raw page; landscape pairs pages, so view positions
		// differ between orientations and positions cannot be reused across a rotation.
		if(mIsPortrait){ mPages=pdfProcessPagesForPortrait(mPdfLib); }
		else{ mPages=pdfProcessPagesForLandscape(mPdfLib); }
		
		// Created only once per process; the memory limits come from the heap size and the screen
		// size (see getMaxAllTilesSizeBytes).
		if(mTileManager == null)mTileManager=new PdfTileManager(getPdfDir(), getMaxAllTilesSizeBytes(), getMaxSingleTileSizeBytes());

		
		
		PdfView.resetStatics();

		// The saved bundle, when present, restores the adapter's last known position before the
		// pager asks for items.
		mAdapter=new PdfPagerAdapter(savedInstanceState);	
		mPager.setAdapter(mAdapter);	

		mOverlayController=initOverlay();

		mTileManager.requestPreRenderAllThumbs();

		//Select command after adapter set


		if(getIntent() != null){
		// Start page priority is the logical index extra, then the raw index extra, then raw page
		// 0; selection goes through selectLogicalPageIdx or selectRawPageIdx, which set the
		// current indexes immediately.
		if(getIntent().hasExtra("PDF_START_LOGICAL_PAGE_IDX")){ selectLogicalPageIdx(new int[]{getIntent().getIntExtra("PDF_START_LOGICAL_PAGE_IDX", 0)}, false); }
			else if(getIntent().hasExtra("PDF_START_RAW_PAGE_IDX")){ selectRawPageIdx(new int[]{getIntent().getIntExtra("PDF_START_RAW_PAGE_IDX", 0)}, false); }
		else{ selectRawPageIdx(new int[]{0}, false); } //select the first page if none is defined
			
		trackOpeningIssue();
		}
		
		mPagesLoaded=true;
		
		// Replays a restore bundle that arrived while the file was still loading; it runs after
		// the intent-based selection, so the saved page wins over the intent's start page.
		if(mPendingRestoreState != null){ onRestoreInstanceState(mPendingRestoreState); mPendingRestoreState=null; }
		
		if(mOverlayController != null){mOverlayController.refreshState();}

		// The overlay is refreshed a second time one second later, with any exception ignored.
		mPager.postDelayed(new Runnable() {
			public void run() {
				try {
					mOverlayController.refreshState();
				} catch (Throwable t) {
				}
			}
		}, 1000);

		onPdfLoadingFinished(success);
	}


	protected boolean firePdfLoadingStart(){
		// Returns false when the path is missing or invalid, for example when new File throws on a
		// null path, which the catch turns into false; otherwise it starts PdfLoadTask and calls
		// the pdfLoadingStart hook.
		try{
			File f=new File(getPdfFilePath());
			if(!f.exists()){ return false; }
			mPdfLoadingTask=new PdfLoadTask(); 
			mPdfLoadingTask.execute(f);
			pdfLoadingStart();
			return true;
		}
		catch(Throwable t){
			return false;
		}
	}

	protected void pdfLoadingStart(){

	}

	protected PdfLib pdfLoadLibInstanceForFile(File file) throws Throwable{
		// Runs on the PdfLoadTask background thread. A directory is treated as a PPD layout only
		// when a zip URL template exists; its core is loaded, and a verify-and-download request
		// for the page PDFs is sent before it is returned. Everything else opens as a single PDF
		// with the PdfReader memory cap, and null is returned when loading fails.
		if(file.isDirectory() && getPPDZipUrlTemplate() != null){
			PPDCore ppdCore=new PPDCore(file);
			if(!ppdCore.load())return null;

			PdfPPDService.requestVerifyAndDownloadPagePdfs(this, getPdfFile(), getPPDAkamaiZipUrlTemplate(), getPPDZipUrlTemplate(), isSecureDownload(), true);
			return ppdCore;
		}

		PDFCore pdfCore=new PDFCore(file.getAbsolutePath(), PdfReader.MAX_MEM_PER_NATIVE_PDF_MB);
		if(!pdfCore.load())return null;
		return pdfCore;
	}

	protected List<PdfViewPage> pdfProcessPagesForLandscape(PdfLib lib){
		// lastLogPageIdx chains logical numbering, since each view page reports the logical index
		// the next one starts from.
		ArrayList<PdfViewPage> ret=new ArrayList<PdfViewPage>();
		int lastLogPageIdx=0;
		for(int i=0;i<lib.getPageCount();i++){
			PdfRawPage p=lib.getPage(i);

			// With the landscape 50 zoom setting, each raw page gets its own view page, as in
			// portrait.
			if(getPdfLandscape50Zoom()){
				
				//add all in single page format 
				PdfViewPage vp=new PdfViewPage(p, lastLogPageIdx);
				ret.add(vp);
				lastLogPageIdx=vp.getNextLogicalPageIdx();

			}
			else{
				//add cover and back page ?
				if(p.isDoublePage() || i == 0 || (i == lib.getPageCount()-1)){
					PdfViewPage vp=new PdfViewPage(p, lastLogPageIdx);
					ret.add(vp);
					lastLogPageIdx=vp.getNextLogicalPageIdx();
				}
				//join next page ?
				else if(i < lib.getPageCount()-1){
					PdfRawPage nextPage=lib.getPage(i+1);
					
					if(nextPage.isSinglePage()){
					PdfViewPage vp=new PdfViewPage(p, nextPage, lastLogPageIdx);
					ret.add(vp);
					lastLogPageIdx=vp.getNextLogicalPageIdx();
					
					// Skips the partner page so it is not also emitted on its own.
					i++; //increment idx to escape next index from for loop
					}
					else{
						// The next page is double, so this page stays alone and the double page is
						// handled on the next iteration.
						PdfViewPage vp=new PdfViewPage(p, lastLogPageIdx);
						ret.add(vp);
						lastLogPageIdx=vp.getNextLogicalPageIdx();
					}
				}
				
			}


		}

		return ret;
	}

	protected List<PdfViewPage> pdfProcessPagesForPortrait(PdfLib lib){
		// One view page per raw page, with logical indexes chained the same way as in landscape.
		ArrayList<PdfViewPage> ret=new ArrayList<PdfViewPage>();
		int nextLogPageIdx=0;
		for(int i=0;i<lib.getPageCount();i++){
			PdfViewPage vp=new PdfViewPage(lib.getPage(i), nextLogPageIdx);
			ret.add(vp);
			nextLogPageIdx=vp.getNextLogicalPageIdx();
		}
		return ret;
	}

	

	//GETTERS


	protected int getMaxAllTilesSizeBytes(){
		// The budget is half the maximum heap, capped to the int range, but never less than eight
		// full screens at 4 bytes per pixel or 24000000 bytes. For example, 1080x1920 gives
		// 66,355,200 bytes for the screen floor, while a 256 MB heap gives 134,217,728, which is
		// returned.
		long maxMem=Runtime.getRuntime().maxMemory();
		if(maxMem > Integer.MAX_VALUE) maxMem=Integer.MAX_VALUE;
		maxMem=maxMem >> 1;

		Display display=getWindowManager().getDefaultDisplay();
		DisplayMetrics dm=new DisplayMetrics();
		display.getMetrics(dm);
		
		// This side effect sets mHighDensity, which useRetinaRMicons reports.
		if(dm.density > 1.6f)mHighDensity=true;

		int minMem=((dm.widthPixels * dm.heightPixels * 4) * 8);

		minMem=Math.max(minMem, 24000000);

		return Math.max(minMem, (int) maxMem);
	}
	protected int getMaxSingleTileSizeBytes(){
		// Limits a single tile to the smallest of a third of the total budget, the PdfReader
		// megabyte constant shifted into bytes, and 64 MB; with a 134,217,728-byte budget the
		// third is 44,739,242 bytes.
		return Math.min(getMaxAllTilesSizeBytes()/3, Math.min(PdfReader.MAX_LARGE_TILE_SINGLE_PAGE_MEM_MB << 20, 1024*1024*64));
	}

	public WindowInsetsCompat getCurrentWindowInsets(){
		return mCurrentWindowInsets;
	}

	public PdfLib getPdfLib(){
		return mPdfLib;
	}

	public PdfTextSearchController getTextSearch(){
		return mTextSearchController;
	}

	public DocBookmarks getBookmarks(){
		return mDocBookmarks;
	}

	public PdfOverlayController getOverlayController(){
		return mOverlayController;
	}
	
	public PdfRawPage[] getAllPdfRawPages(){
		return mPdfLib.getAllPages();
	}

	public PdfViewPage getViewPage(int position){
		// Returns null before the pages are built or when the position is past the end of the
		// list.
		if(mPages==null || position >= mPages.size())return null;
		else return mPages.get(position);
	}
	
	public PdfViewPage getCurrentViewPage(){
		// Uses the adapter's last primary position; it is null before any page becomes primary and
		// after the list shrinks below that position.
		if(mAdapter!=null && mAdapter.mCurrentPosition>=0 && mAdapter.mCurrentPosition < mPages.size()){
			return mPages.get(mAdapter.mCurrentPosition);
		}
		else{
			return null;
		}
	}

	/**
	 * The number of pages displayed in reader
	 * @return
	 */
	public int getViewablePageCount(){
		// Only valid after fireOnPdfLoadingFinished has built mPages; the adapter's getCount
		// depends on it.
		return mPages.size();
	}

	public boolean isOverlayShown(){
		if(mOverlayController==null)return false;
		return mOverlayController.isShown();
	}

	public boolean isPortrait(){
		return mIsPortrait;
	}

	public PdfMedia getPdfMedia(){
		return mPdfMedia;
	}
	
	public List<PdfMedia.PdfMediaItem> getPdfMediaForPage(int rawPageIdx){
		if(mPdfMedia == null) return null;
		else return mPdfMedia.getMediaForPage(rawPageIdx);
	}


	public int getPdfDoublePageThumbWidth() {
		return mPdfPageDoubleThumbWidth;
	}

	public int getPdfPageThumbHeight() {
		return mPdfPageThumbHeight;
	}

	public int getPdfPageThumbWidth() {
		return mPdfPageThumbWidth;
	}

	protected boolean hasBookmark(PdfRawPage rawPage){
		// Cloud bookmarks are keyed by raw page index, local ones by the page's first logical
		// index; without local bookmarks the result is false.
		if(C.USES_CLOUD_BOOKMARKS){
			return CloudBookmarksManager.get().hasBookmark(getPdfIssueId(), rawPage.getIdx());
		}
		else{
			if(mDocBookmarks==null)return false;
			else return mDocBookmarks.hasBookmark(rawPage.getLogicalPageIdx()[0]);
		}
		
	}

	/**
	 * Checks if ALL pages have bookmark
	 * @param rawPageIdxs
	 * @return
	 */
	protected boolean hasBookmark(int[] rawPageIdxs){
		// True only if every raw index has a bookmark; a null or empty array, or any lookup
		// failure such as an index out of range, gives false through the catch.
		try{
			if(rawPageIdxs!=null && rawPageIdxs.length >= 1){ 

				for(int i=0;i<rawPageIdxs.length;i++){
					if(!hasBookmark(getAllPdfRawPages()[rawPageIdxs[i]]))return false;
				}

				return true;
			}
		}
		catch(Throwable t){

		}

		return false;
	}

	public void hideOverlay(){
		// The progress bar moves from the overlay to the reader layout when the overlay is hidden.
		if(mOverlayController != null && mOverlayToggleEnabled){
			mOverlayController.hide();
			if(mPPDProgressController != null)mPPDProgressController.onOverlayVisibilityChange(false);
		}

	}

	/**
	 * Separate entry point for clicks, which subclasses can override apart from programmatic
	 * hides.
	 */
	public void hideOverlayFromClick(){
		hideOverlay();
	}

	protected void initBookmarksManager(){
		BookmarksManager.init(getBaseContext());
	}
	
	public boolean initCutFreeShapeMode(){
		// Cut modes exist only on PDF page fragments; a custom page or no primary fragment gives
		// false.
		if(mAdapter.mPrimaryFragment != null && mAdapter.mPrimaryFragment instanceof PdfViewPageFragment){
			((PdfViewPageFragment)mAdapter.mPrimaryFragment).initCutFreeShapeMode();
			return true;
		}

		return false;
	}
	
	public boolean initCutRectMode(){
		if(mAdapter.mPrimaryFragment != null && mAdapter.mPrimaryFragment instanceof PdfViewPageFragment){
			((PdfViewPageFragment)mAdapter.mPrimaryFragment).initCutRectMode();
			return true;
		}

		return false;
	}

	public boolean isCutModeActive(){
		if(mAdapter.mPrimaryFragment != null && mAdapter.mPrimaryFragment instanceof PdfViewPageFragment){
			return ((PdfViewPageFragment)mAdapter.mPrimaryFragment).isCutModeActive();
		}

		return false;
	}

	protected PdfOverlayController initOverlay(){
		return new PdfOverlayController();
	}

	protected PPDProgressController initPPDProgressController(){
		// Two copies of the PPD progress UI, one in the reader layout and one in the overlay,
		// identified by these included layout ids.
		return new PPDProgressController(R.id.pdfReaderInclPPDBar, R.id.pdfReaderOverlayInclPPDBar);
	}
	
	protected PdfTextSearchController initTextSearch(PdfLib lib){
		// The server word index is preferred, with the library's own search as fallback, but the
		// fallback is used only when local search is enabled. If server search is enabled but
		// neither provider is available, the field keeps whatever value it already held.
		if(isServerTextSearchEnabled()){
			PdfServerWordIndexSearchProvider provider=new PdfServerWordIndexSearchProvider(getPdfDir(), lib);
			if(provider.isSearchAvailable()){ mTextSearchController=new PdfTextSearchController(provider); }
			else if(isLocalTextSearchEnabled() && lib.isSearchAvailable()){ mTextSearchController=new PdfTextSearchController(lib); }
		}
		else if(isLocalTextSearchEnabled() && lib.isSearchAvailable()){mTextSearchController=new PdfTextSearchController(lib);}
		else{mTextSearchController=null;}
		
		return mTextSearchController;
	}

	/**
	 * 
	 * @param beforePdfViewPageIdx the index to insert this page before 
	 * @param page
	 * @return success if idx contstraints are ok
	 */
	public boolean insertPage(int beforePdfViewPageIdx, PdfViewPage page){
		// Records the current logical page and opens an adapter update batch; the caller must end
		// it with notifyPagesDataChanged. An index equal to the list size appends the page, and a
		// larger index returns false without inserting.
		mSavedLogicalPageIdx=getCurrLogicalPageIdx();
		mAdapter.startUpdate(mPager);
		if(beforePdfViewPageIdx <= mPages.size()){
			mPages.add(beforePdfViewPageIdx, page);
			return true;
		}
		else return false;
	}

	public void layoutCloseReader(View view){
		// Each of these layout methods takes a View, the signature a layout onClick attribute
		// needs, and forwards to the matching activity action.
		exit();
	}

	public void layoutHideOverlay(View view){
		hideOverlay();
	}

	public void layoutOverlayBack(View view){
		if(mOverlayController != null){
			mOverlayController.onBack();
		}
	}

	public void layoutShowOverlay(View view){
		showOverlay();
	}

	/**
	 * Create a new fragment for a view page
	 * @param position
	 * @return
	 */
	protected PdfViewPageFragment getFragment(int position){
		// Builds fragments by position only; the fragment finds its view page through the
		// position.
		return PdfViewPageFragment.createForPosition(position);
	}

	/**
	 * Create or get a fragment for a custom page
	 */
	protected PageFragment getCustomFragment(int position, PdfViewPage page){
		// Returns null by default; a subclass that inserts custom pages must override this,
		// because the adapter returns this result as the item for every custom page.
		return null;
	}

	public Bitmap getMediaCloseBtnBitmap(PdfMediaItem item) {
		// Decoded on first use and then cached for every item.
		if(mMediaCloseBtnBitmap==null){
			mMediaCloseBtnBitmap=BitmapFactory.decodeResource(getResources(), R.drawable.close_x_btn);
		}
		return mMediaCloseBtnBitmap;
	}

	public Bitmap[] getMediaIndicatorDotsBitmaps(PdfMediaItem item) {
		if(mMediaIndicatorDots==null){
			// Index 0 and index 1 are decoded from two different dot drawables, once, and then
			// reused.
			mMediaIndicatorDots=new Bitmap[2];
			mMediaIndicatorDots[0]=BitmapFactory.decodeResource(getResources(), R.drawable.pdf_media_dot_e);
			mMediaIndicatorDots[1]=BitmapFactory
					.decodeResource(getResources(), R.drawable.pdf_media_dot_p);
		}

		return mMediaIndicatorDots;
	}
	public TextImageRenderer getPhotoDescriptionImageRenderer(PdfMediaItem item) {
		if(mPhotoDescriptionImageRenderer==null){
			// Built once from the photo description layout and reused for all items.
			mPhotoDescriptionImageRenderer=TextImageRenderer.withLayout(R.layout.pdf_photo_description).create();
		}
		return mPhotoDescriptionImageRenderer;
	}

	public PdfTileManager getTileManager() {
		return mTileManager;
	}

	public void drawRichMediaRectDecoration(Canvas canvas, PdfMediaItem item, RectF rect, float scale) {
	}

	public void setBookmark(PdfRawPage rawPage, Bitmap bitmap) {
		// Runs the bitmap cut-out bookmark flow in SetBookmarkBitmapTask.
		new SetBookmarkBitmapTask(bitmap, rawPage).execute((Void) null);
	}
	
	/**
	 * 
	 * @param rawPageIdx
	 */
	public void setBookmark(final int[] rawPageIdx) {
		// With cloud bookmarks, each raw index is sent directly. With local bookmarks, a blocking
		// progress dialog is shown and SetBookmarkTask does its work in its constructor, hiding
		// the progress in finished or error. Without DocBookmarks nothing happens.
		if(C.USES_CLOUD_BOOKMARKS){
			for(int i=0;i<rawPageIdx.length; i++){
				CloudBookmarksManager.get().setBookmark(getPdfIssueId(), getPdfGroupId(), getPdfReleaseDate(), rawPageIdx[i]);
			}
		}
		else{
			if(mDocBookmarks==null)return;
			showBlockingProgress(R.string.pinboardSetTask);
			mCurrSetBookmarkTask=new SetBookmarkTask(rawPageIdx, mDocBookmarks);
		}
	}

	/**
	 * 
	 * @param rawPageIdx
	 */
	protected void unsetBookmark(int[] rawPageIdx) {
		// For local bookmarks, every logical index of each raw page is removed. The overlay
		// refresh is posted to the UI thread, so this method can be called from another thread.
		if(C.USES_CLOUD_BOOKMARKS){
			for(int i=0;i<rawPageIdx.length; i++){
				CloudBookmarksManager.get().unsetBookmark(getPdfIssueId(), rawPageIdx[i]);
			}
		}
		else{
			if(mDocBookmarks==null)return;
			for(int i=0;i<rawPageIdx.length; i++){
				//single raw page idx
				PdfRawPage rp=getAllPdfRawPages()[rawPageIdx[i]];

				for(int j=0;j<rp.getLogicalPageIdx().length;j++){
					mDocBookmarks.removeBookmark(rp.getLogicalPageIdx()[j]);
				}
			}
		}
		
		// Hook called for both bookmark stores, before the overlay refresh is posted.
		onBookmarkRemoved(rawPageIdx);
		
		runOnUiThread(new Runnable() {
			public void run() {
				if(mOverlayController != null){
					mOverlayController.refreshState();
				}
			}
		});
	}

	/**
	 * Only the first item is used, and the type checks run in a fixed order. The method returns
	 * true when the click is consumed: video, viewable, page jumps and Brightcove links return
	 * true even when launching fails, while articles and HTML5 boxes return true only when they
	 * open.
	 */
	public boolean onPdfMediaClick(final List<PdfMediaItem> items) {
		
		//on click, should always have just one!!
		final PdfMediaItem item=items.get(0);
		
		if(item!=null){
			if(mPdfMediaGestureTracker == null){
				mPdfMediaGestureTracker=createPdfMediaGestureTracker();
			}
			
			if(item instanceof PdfVideo){
				if(((PdfVideo) item).launchVideo(this, getText(R.string.pdf_pick_video_player))){
					mPdfMediaGestureTracker.trackRichMedia(item, false);
				}
				return true;
			}
			else if((item instanceof PdfArticleHtml) || (item instanceof PdfArticleJson)){
				// Articles need an article activity class registered with PdfReader; without one
				// the click is not consumed.
				if(PdfReader.get().mArticleViewActivityClass==null)return false;
				
				if(PdfArticleViewActivity.showArticle(this, item, mPdfMedia)){
					mPdfMediaGestureTracker.trackRichMedia(item, true);
					return true;
				}
			}
			else if(item instanceof PdfHtml5){
				if(PdfHTML5Activity.showHtml5Box(this, (PdfHtml5) item, getPdfMedia())){
					mPdfMediaGestureTracker.trackRichMedia(item, true);
					return true;
				}
				else{
					return false;
				}
				
			}
			else if(item instanceof PdfViewable){
				if(((PdfViewable)item).view(this))mPdfMediaGestureTracker.trackRichMedia(item, false);
				
				return true;
			}
			else if(item instanceof PdfPage){
				// Internal links jump to their target logical page without smooth scrolling.
				selectLogicalPageIdx(new int[]{		((PdfPage)item).getGotoPageLogicalIdx()		}, false);
				mPdfMediaGestureTracker.trackRichMedia(item, true);
				return true;
			}
			else if(item instanceof PdfVideoBrightcove){
				// A failure to open the browser is swallowed, and the click still counts as
				// handled.
				try{
				openUrlInBrowser(((PdfVideoBrightcove)item).getVideoUrl());
				this.mPdfMediaGestureTracker.trackRichMedia(item, false);
				}
				catch(Throwable th){
				}
				
				return true;
			}
		}

		
		return false;
	}
	
	public boolean onPdfMediaGestureEvent(List<PdfMediaItem> item, String gesture){
		// Items are offered one at a time, and the first item whose gesture the tracker accepts
		// ends the loop with true.
		if(mPdfMediaGestureTracker == null){
			mPdfMediaGestureTracker=createPdfMediaGestureTracker();
		}
		
		for(PdfMediaItem i:item){
			if(mPdfMediaGestureTracker.trackGesture(i, gesture)) return true;
		}
		
		return false;
	}

	protected boolean onPdfPageCheckAutoLaunchMedia(PdfViewPageFragment fragment, int currPosition, int[] rawPageIdx, int[] logicalPageIdx, int[] logicalPageNo){
		// Only PdfHtml5 items launch automatically. The first one found across the shown raw pages
		// decides the result, and the scan stops there whether or not it opens.
		for(int i=0;i<rawPageIdx.length;i++){
			List<PdfMediaItem> media=fragment.getMediaForPage(rawPageIdx[i]);

			if(media != null){
				for(int j=0;j<media.size();j++){
					PdfMediaItem item=media.get(j);
					
					if(item instanceof PdfHtml5){
						if(PdfHTML5Activity.showHtml5Box(this, (PdfHtml5) item, getPdfMedia())){
							return true;
						}
						else{
							return false;
						}
						
					}
				}
			}

		}
		
		return false;
	}

	public void openUrlInBrowser(String videoUrl) {
		// startActivity throws if no app can handle the URI; the Brightcove path in
		// onPdfMediaClick catches that.
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(videoUrl));
		startActivity(i);
	}

	/**
	 * called every time a page is displayed
	 * fragment - the fragment being displayed
	 * currPosition - the position inside the pager of this
	 * rawPageIdx - the numbers of the raw pages displayed
	 * logicalPageIdx -the numbers of the logical page indexes displayed
	 * logicalPageNo - the number of the logical pages displayed in publisher style
	 */
	protected void onPdfPageSelected(PdfViewPageFragment fragment, int currPosition, int[] rawPageIdx, int[] logicalPageIdx, int[] logicalPageNo) {
	}

	protected void onCustomPageSelected(PageFragment fragment, int currPosition) {
	}

	/**
	 * Returning false lets handleLastPageSelected show the preview dialog in preview mode.
	 */
	protected boolean onLastPageSelected(PageFragment fragment) {
		return false;
	}

	/**
	 * mCurrentPosition starts at -1, so the first setPrimaryItem counts as new, unless a saved
	 * position was restored in the constructor. mPrimaryFragment is the page currently shown.
	 */
	protected class PdfPagerAdapter extends FragmentStatePagerAdapter {
		int mCurrentPosition=-1;
		PageFragment mPrimaryFragment;

		public PdfPagerAdapter(Bundle savedInstanceState) {
			super(getSupportFragmentManager());
			if(savedInstanceState!=null && savedInstanceState.containsKey(STATE_VIEW_PAGE_IDX)){
				mCurrentPosition=savedInstanceState.getInt(STATE_VIEW_PAGE_IDX);
			}
		}

		@Override public int getCount() {
			return getViewablePageCount();
		}

		@Override public Fragment getItem(int position) {
			// Custom pages come from getCustomFragment; all other pages come from getFragment by
			// position.
			PdfViewPage p=mPages.get(position);
			
			if(p.isCustomPage()){
				return getCustomFragment(position, p); 
			}
			else{
				return getFragment(position);
	   		}
		}
		
		/**
		 * Page fragments report their own position in the current list, so insert and remove keep
		 * fragments that still exist; anything else is recreated through POSITION_NONE.
		 */
		@Override
	    public int getItemPosition(Object object) {
			if(object instanceof PageFragment){
				return ((PageFragment) object).getPostion(mPages);
			}
			else{
				return PagerAdapter.POSITION_NONE;
			}
	    }

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			super.setPrimaryItem(container, position, object);
			boolean isNewItem= mCurrentPosition != position;
			
			mCurrentPosition=position;

			PageFragment oldFragment=mPrimaryFragment;
			mPrimaryFragment=(PageFragment) object;
			
			if(object instanceof PdfViewPageFragment){
				PdfViewPageFragment pdfFragment=(PdfViewPageFragment)object;
				if(pdfFragment.getPage()!=null){
					// The current raw and logical index fields are defined in the base class; the
					// getCurr getters passed below read them back.
					mCurrRawPagesIdx=pdfFragment.getPage().getRawPageIdx();
					mCurrLogicalPagesIdx=pdfFragment.getPage().getLogicalPageIdx();
					mCurrLogicalPagesNo=pdfFragment.getPage().getLogicalPageNo();
				}
				
				if(isNewItem){
				handlePdfPageSelected(PdfReaderActivity.this, pdfFragment, position, getCurrRawPageIdx(), getCurrLogicalPageIdx(), getCurrLogicalPageNo());
			}
			}
			else{
				if(mPrimaryFragment.getViewPage() != null){
					mCurrRawPagesIdx=mPrimaryFragment.getViewPage().getRawPageIdx();
					mCurrLogicalPagesIdx=mPrimaryFragment.getViewPage().getLogicalPageIdx();
					mCurrLogicalPagesNo=mPrimaryFragment.getViewPage().getLogicalPageNo();
				}

				if(isNewItem){
				handleCustomPageSelected(PdfReaderActivity.this, mPrimaryFragment, position);
			}
			}
			
			if(isNewItem){
			// The old fragment is deselected before the new one is selected, and each is told
			// about the other.
			if(oldFragment != null){ oldFragment.onDeselected(mPrimaryFragment); }
			if(mPrimaryFragment != null){ mPrimaryFragment.onSelected(oldFragment); }
				// Reaching the final position triggers the last-page handling; with one page, that
				// happens on the first selection.
				if(position >= getCount()-1){
				handleLastPageSelected(PdfReaderActivity.this, mPrimaryFragment);
			}
			}
		}
		
	}

	/**
	 * Static and given the activity explicitly; any exception in the steps below is swallowed, so
	 * a failure in one step skips the remaining steps for this selection.
	 */
	static void handlePdfPageSelected(PdfReaderActivity pdfReaderActivity, PdfViewPageFragment fragment, int currPosition, 
			int[] rawPageIdx, int[] logicalPageIdx, int[] logicalPageNo) {

		try {

			fragment.postInvalidate(500);

			pdfReaderActivity.onPdfPageSelected(fragment, currPosition, rawPageIdx, logicalPageIdx, logicalPageNo);

			if (pdfReaderActivity.mOverlayController != null) {
				pdfReaderActivity.mOverlayController.onPdfPageChanged(rawPageIdx);
			}

			pdfReaderActivity.onPdfPageCheckAutoLaunchMedia(fragment, currPosition, rawPageIdx, logicalPageIdx, logicalPageNo);

			// A negative issue id skips last-read tracking; cloud tracking stores the first raw
			// index and local tracking the first logical index.
			if (pdfReaderActivity.getPdfIssueId() >= 0) {
				if (C.USES_CLOUD_BOOKMARKS) {
					CloudBookmarksManager.get().setLastReadPage(pdfReaderActivity.getPdfIssueId(), rawPageIdx[0]);
				}
				if (C.USES_LOCAL_LAST_READ_PAGE) {
					PdfReader.get().setLastReadPageIdx(pdfReaderActivity.getPdfIssueId(), logicalPageIdx[0]);
				}
			}

			// The array holds 2n entries: the first n are the current pages, the next n are the
			// pages right after the highest current raw index, and each entry is a page number or
			// -1 when already present. For example, current raw pages [4,5] also check 6 and 7,
			// which could give [-1, p5, p6, -1].
			if (mPdfLib != null && (mPdfLib instanceof PPDCore) && pdfReaderActivity.getCurrRawPageIdx() != null) {
				//request downloads for page pdfs that are not present yet

				boolean requestNeeded = false;

				PPDCore core = ((PPDCore) mPdfLib);

				//build current raw page idxs to download
				int[] ppds = new int[2 * pdfReaderActivity.getCurrRawPageIdx().length];

				int maxRawPageIdx = -1;

				for (int i = 0; i < pdfReaderActivity.getCurrRawPageIdx().length; i++) {
					ppds[i] = core.getPPDPageNo(pdfReaderActivity.getCurrRawPageIdx()[i]);
					if (core.isPageReady(ppds[i])) {
						ppds[i] = -1;
					}

					if (ppds[i] > -1) {
						requestNeeded = true;
					}

					if (pdfReaderActivity.getCurrRawPageIdx()[i] > maxRawPageIdx) {
						maxRawPageIdx = pdfReaderActivity.getCurrRawPageIdx()[i];
					}
				}
				//2nd check for next pages

				if (maxRawPageIdx > -1) {
					for (int i = pdfReaderActivity.getCurrRawPageIdx().length; i < pdfReaderActivity.getCurrRawPageIdx().length * 2; i++) {
						maxRawPageIdx++;
						ppds[i] = core.getPPDPageNo(maxRawPageIdx);
						if (core.isPageReady(ppds[i])) {
							ppds[i] = -1;
						}

						if (ppds[i] > -1) {
							requestNeeded = true;
						}
					}
				}

				// The download request is sent only when at least one entry is not -1.
				if (requestNeeded) {
					PdfPPDService.requestDownloadCurrentPages(pdfReaderActivity, pdfReaderActivity.getPdfFile(),
							pdfReaderActivity.getPPDAkamaiZipUrlTemplate(), pdfReaderActivity.getPPDZipUrlTemplate(),
							pdfReaderActivity.isSecureDownload(), ppds);
				}
			}

			//softkeyboard management for crosswords
			if (pdfReaderActivity.hasCrossword(fragment.getPage())) {
				// Resize mode needs both a crossword on the page and
				// windowSoftInputAdjustResizeCrosswordsPageOnly returning true; otherwise pan mode
				// applies.
				pdfReaderActivity.updateSoftInputMode(true);
			} else {
				pdfReaderActivity.updateSoftInputMode(false);
			}
		}catch(Exception e){ }

	}
	static void handleCustomPageSelected(PdfReaderActivity pdfReaderActivity, PageFragment fragment, int currPosition){
		pdfReaderActivity.onCustomPageSelected(fragment, currPosition);
	}
	static void handleLastPageSelected(PdfReaderActivity pdfReaderActivity, PageFragment fragment){
		// A subclass can claim the last page; if it does not and the reader is in preview mode,
		// the preview dialog is posted to the UI thread.
		boolean handled=pdfReaderActivity.onLastPageSelected(fragment);
		if(!handled && pdfReaderActivity.isPdfPreviewMode()){
			pdfReaderActivity.runOnUiThread(new PreviewDialogShower(pdfReaderActivity));
		}
	}

	/**
	 * Looks up the interactive objects for the view page's raw pages by index and returns true
	 * once any of them is a crossword.
	 */
	private boolean hasCrossword(PdfViewPage pdfViewPage) {
		if (pdfViewPage == null) return false;

		if (pdfViewPage.getPage1() != null) {

			InteractivePage interactivePage = InteractiveObjectsManager.get().getInteractivePage(pdfViewPage.getPage1().getIdx());

			if (interactivePage == null) return false;

			for (InteractiveObject interactiveObject : interactivePage.objects) {
				if (interactiveObject.getType() == TYPE.CROSSWORD) return true;
			}
		}
		if (pdfViewPage.getPage2() != null) {

			InteractivePage interactivePage = InteractiveObjectsManager.get().getInteractivePage(pdfViewPage.getPage2().getIdx());

			if (interactivePage == null) return false;

			for (InteractiveObject interactiveObject : interactivePage.objects) {
				if (interactiveObject.getType() == TYPE.CROSSWORD) return true;
			}
		}

		return false;
	}

	/**
	 * Base behaviour returns false for each of these overrides; subclasses return true to claim
	 * the event.
	 */
	public boolean pdfViewLongPressOverride(PdfView pdfView){
		return false;
	}

	public boolean pdfView2FingerTapOverride(PdfView pdfView){
		return false;
	}

	public boolean pdfViewCutModeBtnOverride(int id){
		return false;
	}

	public void onPdfViewCutModeFinished() {
	}

	/**
	 * Runs before sizes and layout are set up; the post-create hook runs after layout and the
	 * progress controller but before the PDF is reused or loaded.
	 */
	protected void onPdfReaderActivityPreCreate(Bundle savedState){

	}

	protected void onPdfReaderActivityPostCreate(Bundle savedState){

	}

	/**
	 * 
	 * @return the pager
	 */
	protected ViewPager setupLayoutOnCreate(){
		setContentView(R.layout.pdf_reader_activity); 
		return (ViewPager)findViewById(R.id.pdfViewPager);
	}

	/**
	 * Hook called only from fireOnPdfLoadingFinished after a successful load; a failed load
	 * finishes the activity first.
	 */
	protected void onPdfLoadingFinished(boolean success){
		
	}


	public void removePage(int pageIdx){
		// Only indexes from 1 to size-1 are removed, so position 0 stays. The current logical page
		// is saved, and notifyPagesDataChanged reselects it.
		mSavedLogicalPageIdx=getCurrLogicalPageIdx();
		if(pageIdx>0 && pageIdx < mPages.size()){
			mPages.remove(pageIdx);
		}
	}

	public void notifyPagesDataChanged(){
		
		// Closes the batch opened by insertPage, lets the adapter re-query positions through
		// getItemPosition, and then reselects the saved logical page so the view does not jump.
		if(mAdapter==null)return;
		
		mAdapter.finishUpdate(mPager);
		
		mAdapter.notifyDataSetChanged();
		
		if(mSavedLogicalPageIdx!=null){
			selectLogicalPageIdx(mSavedLogicalPageIdx, false);
		}

	}

	public void removePage(PdfViewPage p){
		mSavedLogicalPageIdx=getCurrLogicalPageIdx();
		mPages.remove(p);
	}

	@Override
	public void onBackPressed() {
		// While the overlay is shown, back goes to the overlay. Otherwise the primary fragment can
		// consume it, and if it does not, or no fragment exists yet, the reader exits.
		if(mOverlayToggleEnabled && isOverlayShown() && mOverlayController != null){
			if(mOverlayController != null){
				mOverlayController.onBack();
			}
		}
		else if(mAdapter == null || mAdapter.mPrimaryFragment == null || !mAdapter.mPrimaryFragment.onBackPressed()){
			exit();
		}

	}

	protected void onBookmarkRemoved(int[] pageIdx) {

	}

	public void showOverlay(){
		//If page is not displayed yet dont show overlay!
		if(mOverlayController != null && getCurrRawPageIdx()!=null && mOverlayToggleEnabled){
			mOverlayController.show(getCurrRawPageIdx());
			if(mPPDProgressController != null)mPPDProgressController.onOverlayVisibilityChange(true);
		}

	}

	public void showOverlayFromClick(){
		showOverlay();
	}

	protected void trackOpeningIssue(){
		// Tracks once per activity with a one-based page number (raw index 0 is page 1); a failure
		// leaves the flag false, so a later call can retry.
		if(mOpeningIssueTracked)return;
		try{
			int pageNo=getCurrRawPageIdx()[0] + 1;
			App.get().p4pTracking().trackIssueOpened(getPdfIssueId(), getPdfGroupId(), pageNo, "pdf");
			mOpeningIssueTracked=true;
		}catch(Throwable t){}
	}

	public void postInvalidate(final int delay){
		// Waits delay milliseconds on the pager, then passes the same delay to the primary
		// fragment's own postInvalidate; a missing fragment is ignored.
		if(mPager != null){
			mPager.postDelayed(new Runnable() {
				public void run() {
					try{
						mAdapter.mPrimaryFragment.postInvalidate(delay);
					}catch(Throwable t){}
				}
			}, delay);
		}
	}

	/**
	 * 
	 * @param rawIdx
	 * @return
	 */
	public boolean selectRawPageIdx(final int[] rawIdx, boolean smoothScroll){
		// With one index, any non-custom view page containing it matches. With two, the view page
		// is found by the second index. For example, with views [0], [1,2], [3,4], {3} selects
		// position 2 and {2,3} also selects position 2. The current indexes are set before
		// setCurrentItem, so they are valid before setPrimaryItem runs.
		if(mPages==null)return false;

		if(rawIdx.length==1){ //cant find pair with single idx
			for(int i=0;i<mPages.size();i++){
				PdfViewPage vp=mPages.get(i);

				if(vp.isCustomPage())continue;

				int[] range=vp.getRawPageIdx();
				if(range.length==1 && range[0]==rawIdx[0]){
					mCurrRawPagesIdx=vp.getRawPageIdx();
					mCurrLogicalPagesIdx=vp.getLogicalPageIdx();
					mCurrLogicalPagesNo=vp.getLogicalPageNo();

					mPager.setCurrentItem(i, smoothScroll);
					return true;
				}
				else if(range.length==2 &&  (range[0]==rawIdx[0] || range[1]==rawIdx[0])){
					mCurrRawPagesIdx=vp.getRawPageIdx();
					mCurrLogicalPagesIdx=vp.getLogicalPageIdx();
					mCurrLogicalPagesNo=vp.getLogicalPageNo();

					mPager.setCurrentItem(i, smoothScroll);
					return true;
				}
			}
		}
		else if(rawIdx.length == 2){

			for(int i=0;i<mPages.size();i++){

				PdfViewPage vp=mPages.get(i);

				if(vp.isCustomPage())continue;

				int[] range=vp.getRawPageIdx();
				//full portrait page
				if(range.length==1 && range[0]==rawIdx[1]){
					mCurrRawPagesIdx=vp.getRawPageIdx();
					mCurrLogicalPagesIdx=vp.getLogicalPageIdx();
					mCurrLogicalPagesNo=vp.getLogicalPageNo();

					mPager.setCurrentItem(i, smoothScroll);
					return true;
				}
				//landscape or merged portrait page can be selected by either idx
				else if(range.length==2 &&  (range[0]==rawIdx[1] || range[1]==rawIdx[1])){
					mCurrRawPagesIdx=vp.getRawPageIdx();
					mCurrLogicalPagesIdx=vp.getLogicalPageIdx();
					mCurrLogicalPagesNo=vp.getLogicalPageNo();

					mPager.setCurrentItem(i, smoothScroll);
					return true;
				}
			}


		}
		else if(rawIdx[0]==-1000){ //custom page
			for(int i=0;i<mPages.size();i++){
				PdfViewPage vp=mPages.get(i);

				if(!vp.isCustomPage())continue;

				if(Arrays.equals(rawIdx, vp.getRawPageIdx())){
					mCurrRawPagesIdx=vp.getRawPageIdx();
					mCurrLogicalPagesIdx=vp.getLogicalPageIdx();
					mCurrLogicalPagesNo=vp.getLogicalPageNo();

					mPager.setCurrentItem(i, smoothScroll);
					return true;
				}
			}
		}

		return false; 
	}
	
	/**
	 * 
	 * @param logicalIdx
	 * @return
	 */
	public boolean selectLogicalPageIdx(final int[] logicalIdx, boolean smoothScroll){
		// Same matching rules as selectRawPageIdx, applied to logical indexes; returns false
		// before the pages are built or when nothing matches.
		if(mPages==null)return false;

		if(logicalIdx.length==1){ //cant find pair with single idx
			for(int i=0;i<mPages.size();i++){
				PdfViewPage vp=mPages.get(i);

				if(vp.isCustomPage())continue;

				int[] range=vp.getLogicalPageIdx();
				if(range.length==1 && range[0]==logicalIdx[0]){
					mCurrRawPagesIdx=vp.getRawPageIdx();
					mCurrLogicalPagesIdx=vp.getLogicalPageIdx();
					mCurrLogicalPagesNo=vp.getLogicalPageNo();

					mPager.setCurrentItem(i, smoothScroll);
					return true;
				}
				else if(range.length==2 &&  (range[0]==logicalIdx[0] || range[1]==logicalIdx[0])){
					mCurrRawPagesIdx=vp.getRawPageIdx();
					mCurrLogicalPagesIdx=vp.getLogicalPageIdx();
					mCurrLogicalPagesNo=vp.getLogicalPageNo();

					mPager.setCurrentItem(i, smoothScroll);
					return true;
				}
			}
		}
		else if(logicalIdx.length == 2){

			for(int i=0;i<mPages.size();i++){

				PdfViewPage vp=mPages.get(i);

				if(vp.isCustomPage())continue;

				int[] range=vp.getLogicalPageIdx();
				//full portrait page
				if(range.length==1 && range[0]==logicalIdx[1]){
					mCurrRawPagesIdx=vp.getRawPageIdx();
					mCurrLogicalPagesIdx=vp.getLogicalPageIdx();
					mCurrLogicalPagesNo=vp.getLogicalPageNo();

					mPager.setCurrentItem(i, smoothScroll);
					return true;
				}
				//landscape or merged portrait page can be selected by either idx
				else if(range.length==2 &&  (range[0]==logicalIdx[1] || range[1]==logicalIdx[1])){
					mCurrRawPagesIdx=vp.getRawPageIdx();
					mCurrLogicalPagesIdx=vp.getLogicalPageIdx();
					mCurrLogicalPagesNo=vp.getLogicalPageNo();

					mPager.setCurrentItem(i, smoothScroll);
					return true;
				}
			}


		}
		else if(logicalIdx[0]==-1000){ //custom page
			for(int i=0;i<mPages.size();i++){
				PdfViewPage vp=mPages.get(i);

				if(!vp.isCustomPage())continue;

				if(Arrays.equals(logicalIdx, vp.getLogicalPageIdx())){
					mCurrRawPagesIdx=vp.getRawPageIdx();
					mCurrLogicalPagesIdx=vp.getLogicalPageIdx();
					mCurrLogicalPagesNo=vp.getLogicalPageNo();

					mPager.setCurrentItem(i, smoothScroll);
					return true;
				}
			}
		}

		return false; 
	}

	/**
	 * Enable user based soft input adjustments for crosswords or other layouts that require resize mode
	 * @param useResizeMode
	 */
	public void updateSoftInputMode(final boolean useResizeMode){
		// Resize mode also installs a listener that stores the latest window insets in
		// mCurrentWindowInsets before normal dispatch.
		if(getWindow()!=null){
			if(useResizeMode && windowSoftInputAdjustResizeCrosswordsPageOnly()){
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView().getRootView(), new OnApplyWindowInsetsListener() {
					@Override
					public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
						mCurrentWindowInsets=insets;
						return ViewCompat.onApplyWindowInsets(v, insets);
					}
				});
			}
			else{
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				// The keyboard is hidden only when leaving resize mode on purpose, not when resize
				// mode is merely disabled by the override.
				if(!useResizeMode){
					try{hideKeyboard(getWindow().getDecorView());}catch(Exception e){}
				}
			}
			
		}
	}


	public boolean windowSoftInputAdjustResizeCrosswordsPageOnly(){
		return false;
	}

	public boolean useRetinaRMicons() {
		return mHighDensity;
	}

	protected void onBookmarkAdded(Bookmark bookmark) {
		
	}


	/**
	 * doInBackground writes the static media, bookmarks and search controller from the worker
	 * thread; the library itself is published to mPdfLib only in onPostExecute, on the UI thread.
	 */
	public class PdfLoadTask extends AsyncTask<File, Void, Boolean>{
		PdfLib mLoadedLib=null;

		@Override protected Boolean doInBackground(File... params) {
			try{
				File pdfFile=params[0];
				mLoadedLib=pdfLoadLibInstanceForFile(pdfFile);
				if(mLoadedLib==null)return false;
				
				// Media is loaded from the library's PDF directory, with the manager rooted at
				// that directory's parent.
				if(getPdfHasMedia()){
					PdfMediaManager.init(mLoadedLib.getPdfDir().getParentFile());
					mPdfMedia=PdfMediaManager.getMedia(mLoadedLib.getPdfDir());
				}
				
				if(!C.USES_CLOUD_BOOKMARKS){
					// Local bookmarks load only when none exist yet and a prefix is set; in any
					// other case, including when mDocBookmarks is already set, a
					// DocBookmarksDisabled instance is installed.
					if(mDocBookmarks==null && getPdfBookmarksPreffix() != null){
						initBookmarksManager();
						mDocBookmarks=BookmarksManager.get().loadDocData(getPdfBookmarksPreffix());
					}
					else{
						mDocBookmarks=new DocBookmarksDisabled();
					}
				}

				
				//init search
				mTextSearchController=initTextSearch(mLoadedLib);
				
				return true;
			}
			catch(Throwable t){
				return false;
			}

		}

		@Override protected void onPostExecute(Boolean result){
			// When a newer activity has replaced this one, the freshly loaded library is closed
			// and nothing is published.
			if(sInstance != PdfReaderActivity.this){
				try{ if(mLoadedLib != null)mLoadedLib.closeFile(true); }
				catch(Throwable t){ t.printStackTrace(); }
				mPdfLoadingTask=null;
				return;
			}
			if(result){
				mPdfLib=mLoadedLib;

			}
			else{
				// On failure the statics are cleared, and fireOnPdfLoadingFinished then finishes
				// the activity.
				mDocBookmarks=null;
				mPdfLib=null;
				mPdfMedia=null;
			}
			
			fireOnPdfLoadingFinished(result, null);
			
			
			mPdfLoadingTask=null;

		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves logical indexes rather than the pager position, because positions depend on
		// orientation grouping.
		outState.putIntArray(EXTRA_LOGICAL_PAGE_IDX, getCurrLogicalPageIdx());
		outState.putBoolean(EXTRA_IS_OVERLAY_SHOWN, isOverlayShown());
		if(mAdapter!=null){
			outState.putInt(STATE_VIEW_PAGE_IDX, mAdapter.mCurrentPosition);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Before loading finishes, the bundle is kept and replayed by fireOnPdfLoadingFinished.
		if(!mPagesLoaded){
			mPendingRestoreState=savedInstanceState;
			return;
		}

		int[] pageIdx=savedInstanceState.getIntArray(EXTRA_LOGICAL_PAGE_IDX);
		if(pageIdx != null)selectLogicalPageIdx(pageIdx, false);
		if(savedInstanceState.getBoolean(EXTRA_IS_OVERLAY_SHOWN, false)){
			showOverlay();
		}
	}

	@Override protected void onStart(){
		super.onStart();
		// In PPD mode a receiver is registered and a verify-and-download request is sent on every
		// start; onStop unregisters the receiver.
		if(isPPDMode()){
			mPpdReceiver=PdfPPDService.registerPPDBroadcastReciever(this, getPdfFile(), this);
			//verify current paged available
			PdfPPDService.requestVerifyAndDownloadPagePdfs(this, getPdfFile(), getPPDAkamaiZipUrlTemplate(), getPPDZipUrlTemplate(), isSecureDownload(), true);
		}
		if(mPPDProgressController != null)mPPDProgressController.onOverlayVisibilityChange(isOverlayShown()); //update layout once
	}

	@Override protected void onResume(){
		super.onResume();
		// Registers for evBookmarksUpdated, the one event name uiEvent acts on.
		EV.register("evBookmarksUpdated", this);

	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// The overlay controller gets the result first and can consume it.
		if(mOverlayController != null){
			if(mOverlayController.handleOnActivityResult(requestCode, resultCode, data)){
				return;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override protected void onDestroy(){
		super.onDestroy(); 
		// Skipped while a load is pending. Without a library, edited interactive objects are
		// saved, and the process exits if that save fails; with a library, the edited-cell marker
		// is cleared. The fullscreen gallery cache is dropped in both cases.
		if(mPdfLoadingTask==null){ //ignore if still waiting for the file to open
			sInstance=null;
			
			try{
				if(mPdfLib == null ) {
					//try to save interactive objects, otherwise exit the process
					boolean saved=InteractiveObjectsManager.get().saveOnExit();
	
					if(!saved) System.exit(0);
				}
				else {
					InteractiveObjectsManager.get().markEditedCell(null, null);
				}
			}catch(Throwable t){}
		}

		try{
			GalleryRect gal=GalleryRect.getCurrActiveFullscreenGallery();

			if(gal!=null)gal.destroyCache();
		}catch(Throwable tt){}
	}

	@Override protected void onStop(){
		// Failures during stop and unregister are swallowed; the receiver field is cleared only
		// after a successful unregister.
		try{
			super.onStop();
			if(mPpdReceiver != null){
				unregisterReceiver(mPpdReceiver);
				mPpdReceiver=null; 
			}
		}catch(Throwable t){}
	}

	@Override
	public boolean uiEvent(String name, Object params) {
		// Events are ignored unless the activity is resumed; when resumed, true is returned for
		// any event name.
		if(!isResumedAux()){
			return false;
		}
		else{
			if(name.equals("evBookmarksUpdated")){
				if(mOverlayController != null){
					mOverlayController.refreshState();
				}
			}
			return true;
		}
	}

	/*ppd methods*/
	@Override public void ppdPagePdfReady(int pageIdx, final int size, final boolean[] readyArray) {
		// The availability map is updated on the callback thread. The UI step then reports one
		// more than the highest ready index, or 1 when none is ready. For example, [T,T,F,T,F]
		// shows "4 / 5" and keeps the bar visible, and all five ready shows 5 of 5 and hides it.
		if(mPdfLib!=null && mPdfLib instanceof PPDCore){

			((PPDCore)mPdfLib).updateSingleFilesAvailabilityMap(readyArray);
		}

		runOnUiThread(new Runnable() {
			@Override public void run() {
				int from=1;
				for(int i=0;i<readyArray.length;i++){
					if(readyArray[i]){
						from=i+1;
					}
				}
				if(mPPDProgressController != null)mPPDProgressController.updateProgress(readyArray.length, from);

				if(isOverlayShown() && (mOverlayController != null)){
					mOverlayController.notifyDataSetChanged();
				}
			}
		});

	}

	//PPD CONTROLLER
	public class PPDProgressController{
		/**
		 * Keeps a reader copy and an overlay copy of the progress UI; at most one is visible,
		 * chosen by the overlay state, and both are hidden while no progress is pending.
		 */
		protected boolean mIsPPDProgressShown=false;
		protected View mReaderLayout, mOverlayLayout;
		protected ProgressBar mReaderProgressBar, mOverlayProgressBar;
		protected TextView mReaderProgressText, mOverlayProgressText;

		public PPDProgressController(int readerLayoutId, int overlayLayoutId){
			// Either layout can be absent, and each view access below is null-checked.
			mReaderLayout=findViewById(readerLayoutId);
			if(mReaderLayout!=null){
				mReaderProgressBar=(ProgressBar)mReaderLayout.findViewById(R.id.ppdProgressBar);
				mReaderProgressText=(TextView)mReaderLayout.findViewById(R.id.ppdProgressTextView);
			}

			mOverlayLayout=findViewById(overlayLayoutId);
			if(mOverlayLayout!=null){
				mOverlayProgressBar=(ProgressBar)mOverlayLayout.findViewById(R.id.ppdProgressBar);
				mOverlayProgressText=(TextView)mOverlayLayout.findViewById(R.id.ppdProgressTextView);
			}
		}

		public void hideProgress(){
			mIsPPDProgressShown=false;
			if(mReaderLayout!=null){
				mReaderLayout.setVisibility(View.GONE);
			}
			if(mOverlayLayout!=null){
				mOverlayLayout.setVisibility(View.GONE);
			}
		}

		public void onOverlayVisibilityChange(boolean isOverlayShown){
			if(!mIsPPDProgressShown){
				if(mReaderLayout!=null){
					mReaderLayout.setVisibility(View.GONE);
				}
				if(mOverlayLayout!=null){
					mOverlayLayout.setVisibility(View.GONE);
				}
			}
			else{
				if(isOverlayShown){
					if(mReaderLayout!=null){
						mReaderLayout.setVisibility(View.GONE);
					}
					if(mOverlayLayout!=null){
						mOverlayLayout.setVisibility(View.VISIBLE);
					}
				}
				else{
					if(mReaderLayout!=null){
						mReaderLayout.setVisibility(View.VISIBLE);
					}
					if(mOverlayLayout!=null){
						mOverlayLayout.setVisibility(View.GONE);
					}
				}
			}
		}

		public void updateProgress(int size, int idx){
			// Progress stays visible while idx is below size; visibility is then recomputed for
			// the current overlay state.
			mIsPPDProgressShown=idx < size;

			if(mReaderProgressBar!=null){
				mReaderProgressBar.setMax(size);
				mReaderProgressBar.setProgress(idx);
			}

			if(mOverlayProgressBar!=null){
				mOverlayProgressBar.setMax(size);
				mOverlayProgressBar.setProgress(idx);
			}

			String text=idx + " / " + size;

			if(mReaderProgressText!=null){
				mReaderProgressText.setText(text);
			}

			if(mOverlayProgressText!=null){
				mOverlayProgressText.setText(text);
			}

			onOverlayVisibilityChange(isOverlayShown());

		}
	}


	/**
	 * The constructor does all the work: for each raw page it adds a local bookmark on the first
	 * logical index and asks the tile manager to render the page as a PNG into the bookmark's
	 * file. It collects those files and finishes once every file has been reported back.
	 */
	public class SetBookmarkTask implements PdfTileFileListener{

		int[] mRawPageIdxs;
		List<File> mBookmarkFiles=new ArrayList<File>();

		public SetBookmarkTask(final int[] rawPageIdxs, final DocBookmarks docBookmarks) {

			mRawPageIdxs=rawPageIdxs;
			boolean requested=false;

			for(int i=0;i<rawPageIdxs.length;i++){
				PdfRawPage rawPage=getAllPdfRawPages()[rawPageIdxs[i]];

				int logicalIdx=rawPage.getLogicalPageIdx()[0];

				Bookmark b=mDocBookmarks.putBookmark(null, logicalIdx);

				// Entries without a bookmark or file are skipped; if none produced a render
				// request, the task finishes at once from the constructor.
				if(b==null || b.getBookmarkFile() == null)continue;
				
				File saveF=b.getBookmarkFile();

				mBookmarkFiles.add(saveF);
				requested=true;

				// Double pages render at the double bookmark width; all pages use the same
				// bookmark height.
				getTileManager().requestRenderToFile(rawPageIdxs[i], 
						rawPage.isDoublePage()? mPdfPageDoubleBookmarkWidth : mPdfPageBookmarkWidth, 
						mPdfPageBookmarkbHeight, saveF, CompressFormat.PNG, 100, this);
				
				
				
				onBookmarkAdded(b);
			}
			if(!requested)finished();
		}

		/**
		 * Clears the task and progress like finished, and refreshes the overlay on the UI thread.
		 */
		public void error(){
			mCurrSetBookmarkTask=null;
			hideBlockingProgress();
			
			runOnUiThread(new Runnable() {
				public void run() {
					if(mOverlayController != null){
						mOverlayController.refreshState();
					}
				}
			});
		}


		protected void finished() {
			mCurrSetBookmarkTask=null;
			
			hideBlockingProgress();	
			
			runOnUiThread(new Runnable() {
				public void run() {
					if(mOverlayController != null){
						mOverlayController.refreshState();
					}
				}
			});
		}



		/**
		 * Synchronized so callbacks update the pending file list one at a time. A null file is
		 * treated as a failed render. Otherwise the matching file is removed, and once the list is
		 * empty the task finishes.
		 */
		@Override public synchronized void onPdfTileFileReady(File f, int thumbWidh, int thumbHeight) {

			if(f==null){
				error();
				mBookmarkFiles=null;
				mRawPageIdxs=null;
				return;
			}



			Iterator<File> it=mBookmarkFiles.iterator();

			while(it.hasNext()){
				File check=it.next();

				if(f.equals(check)){
					it.remove();
				}
			}

			if(mBookmarkFiles.isEmpty()){
				finished();
			}

		}
	}

	/**
	 * Shows blocking progress, stores a cut-out bitmap as a bookmark in the background, then hides
	 * the progress and confirms success with a dialog.
	 */
	public class SetBookmarkBitmapTask extends AsyncTask<Void, Void, Boolean>{
		int mLogicalPageIdx;
		PdfRawPage mRawPage;

		public SetBookmarkBitmapTask(Bitmap b, PdfRawPage rawPage) {
			mBitmap=b;
			// Local cut-outs are stored on the raw page's first logical index.
			mLogicalPageIdx=rawPage.getLogicalPageIdx()[0];
			mRawPage=rawPage;
		}

		Bitmap mBitmap;

		@Override
		protected void onPreExecute() {
			showBlockingProgress(R.string.pdf_bookmark_adding);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			
			// With cloud bookmarks, the cut-out is keyed by issue and raw page index and sent
			// without any local scaling.
			if(C.USES_CLOUD_BOOKMARKS){
				CloudBookmark b=CloudBookmarksManager.getFactory().createCloudBookmarkCutOut(mBitmap, getPdfIssueId(), 
						getPdfGroupId(), getPdfReleaseDate(), mRawPage.getIdx());
				return CloudBookmarksManager.get().addBookmark(b);
			}
			else{
				if(mDocBookmarks == null) {
					return false;
				} else {

					try{
						int pdfPageBookmarkWidth = mPdfPageBookmarkWidth;
						int pdfPageBookmarkbHeight = mPdfPageBookmarkbHeight;

						int bWidth=mBitmap.getWidth();
						int bHeight=mBitmap.getHeight();

						// A bitmap wider than tall uses the double-page bookmark width.
						if(bWidth > bHeight){
							pdfPageBookmarkWidth=mPdfPageDoubleBookmarkWidth;
						}

						Bitmap toAdd;

						// Bitmaps that exceed the limit are scaled to fit while keeping their
						// ratio. For example, 1200x600 with limits of 400x280 has ratio 2.0, above
						// 1.43, so it becomes 400x200. A 600x1200 bitmap with limits of 200x280
						// has ratio 0.5, below 0.71, so it becomes 140x280.
						if(bWidth > pdfPageBookmarkWidth || bHeight >pdfPageBookmarkbHeight){
							float ratio=(float)bWidth / (float)bHeight;
							float thumbRatio=(float)pdfPageBookmarkWidth / (float)pdfPageBookmarkbHeight;
							if(ratio >= thumbRatio){

								int width=pdfPageBookmarkWidth;
								int height=bHeight * pdfPageBookmarkWidth/ bWidth;

								Bitmap scaled=Bitmap.createScaledBitmap(mBitmap, width, height, true);

								toAdd=scaled;
							}
							else{
								int width=bWidth * pdfPageBookmarkbHeight/ bHeight;
								int height=pdfPageBookmarkbHeight;

								Bitmap scaled=Bitmap.createScaledBitmap(mBitmap, width, height, true);
								toAdd=scaled;
							}
						}
						else{
							toAdd=mBitmap;
						}

						Bookmark b=mDocBookmarks.putScreenCutBookmark(toAdd, mLogicalPageIdx);

						if(b!=null){
							onBookmarkAdded(b);
						}
						
						return b != null;
					}
					catch(Throwable t){
						return false;
					}
				}}
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// The progress is hidden in every case, but the confirmation dialog appears only when
			// the bookmark was stored.
			hideBlockingProgress();

			if(success)showMsgOkDialog(0, R.string.pdf_bookmark_added, R.string.OK, null);
		}

	}
}
