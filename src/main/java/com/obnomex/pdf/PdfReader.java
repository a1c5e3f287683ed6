/*
 * Sets up one process-wide PdfReader and builds the intents that start its reader activity. A
 * caller first builds an Initializer. Its constructor and setters use the package manifest data to
 * check that each given activity class runs in the package's ".pdfreader" process, and that
 * PdfPPDService runs in the main process. init() then copies the chosen classes and search flags
 * into a new static singleton. opener() needs that singleton and returns an Opener, whose setters
 * add extras to one Intent before open or openForResult starts it; static helpers also keep the
 * last read page per raw pdf index and resolve article-view template folders.
 */
package com.obnomex.pdf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.util.SparseArray;

import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.FilesUtil;

import java.io.File;

public class PdfReader {
	
	public static final String TAG = "PdfReader";
	public static final boolean DBG = false;
	
	public static final String EXTRA_CUSTOM_AV_TEMPLATE_PATH = "pdfAVCustomTemplatePath";

	/**
	 * Cached on the first call of the no-arg getArticleViewHtmlTemplateDir() and reused after
	 * that.
	 */
	private static File articleViewHtmlTemplateDir;
	/**
	 * Per-pdf template folders keyed by raw pdf index; an entry is added on first request and the
	 * shown code never removes one.
	 */
	private static SparseArray<File> articleViewHtmlTemplateDirs = new SparseArray<File>();
	
	public static final float SCROLL_FILTER_MDPI_PX = 10f;
	
	public static final long DBG_SIM_SLOW_PDF_RENDER_TIME_MILLIS = 0L;
	
	public static final int MAX_LARGE_TILE_DOUBLE_PAGE_MEM_MB = 128;
			
	/**
	 * Set only by Initializer.init() and null until then, so opener() throws and get() returns
	 * null before it; each init() call replaces it with a new instance.
	 */
	protected static PdfReader singleton;
	
	/**
	 * Filled from the Initializer at init(); a class whose setter was never called stays null here
	 * and is returned as null by its getter.
	 */
	protected Class<? extends PdfReaderActivity> mPdfReaderActivityClass;
	protected Class<? extends PdfArticleViewActivity> mArticleViewActivityClass;
	protected Class<? extends PdfHTML5Activity> mHTML5ActivityClass;
	protected Class<? extends PdfIndexActivity> mPdfIndexActivityClass;
	
	/**
	 * Reader-wide defaults written into every Opener's intent; both start true and change only
	 * through Initializer.setTextSearchOptions.
	 */
	protected boolean mServerTextSearchEnabled = true;
	protected boolean mLocalTextSearchEnabled = true;

	/**
	 * Validates eagerly: the constructor and each set...Class method throw
	 * IllegalArgumentException at once if the class is null, missing from the manifest or declared
	 * in another process, so a bad manifest fails at setup rather than when a pdf is opened.
	 */
	public static class Initializer {
		// PdfReaderActivity (or it's subclass) and PdfArticleViewActivity (or it's subclass) MUST run
		// in the processName for PdfReader to work
		protected String mPackageName;
		protected Context mAppContext;
		protected Class<? extends PdfReaderActivity> mPdfReaderActivityClass = null;
		protected Class<? extends PdfArticleViewActivity> mArticleViewActivityClass = null;
		protected Class<? extends PdfIndexActivity> mPdfIndexActivity = null;
		protected Class<? extends PdfHTML5Activity> mHTML5ActivityClass = null;

		protected boolean mServerTextSearchEnabled = true;
		protected boolean mLocalTextSearchEnabled = true;

		public Initializer(Context context, Class<? extends PdfReaderActivity> pdfReaderActivityClass) {
			super();
			// Keeps only the application context, so a builder made from an Activity does not hold
			// on to that Activity.
			mAppContext = context.getApplicationContext();
			if(pdfReaderActivityClass==null){
				throw new IllegalArgumentException("NULL PdfReaderActivity");
			}
			mPackageName = mAppContext.getPackageName();
			ComponentName componentName = new ComponentName(mAppContext, pdfReaderActivityClass);
			// Every failure inside this try is caught and rethrown as one IllegalArgumentException
			// that starts with the manifest prefix, including a NameNotFoundException for an
			// undeclared class and the mismatch thrown below; for package com.example the activity
			// must declare processName com.example.pdfreader.
			try {
				ActivityInfo activityInfo = mAppContext.getPackageManager().getActivityInfo(componentName,
						PackageManager.GET_META_DATA);
				final String needProcessName = mPackageName + ".pdfreader";
				if (!activityInfo.processName.equals(needProcessName)) {
					throw new IllegalArgumentException("processName IS:" + activityInfo.processName
							+ " SHOULD BE: " + needProcessName);
				}
			} catch (Throwable t) {
				final String prefix = "PdfReaderActivity (or it's subclass) not properly defined in Manifest!\nERRMSG: ";
				throw new IllegalArgumentException(prefix + t.getMessage());
			}
			mPdfReaderActivityClass = pdfReaderActivityClass;
			// PdfPPDService must be declared in AndroidManifest.xml
			// AND MUST RUN IN the app's main process
			if (C.USES_PAGE_BY_PAGE_PDF) {
				ComponentName componentNameService = new ComponentName(mAppContext, PdfPPDService.class);
				try {
					ServiceInfo serviceInfo = mAppContext.getPackageManager().getServiceInfo(
							componentNameService, PackageManager.GET_META_DATA);
					final String needProcessName = mPackageName;
					if (!serviceInfo.processName.equals(needProcessName)) {
						throw new IllegalArgumentException("processName IS:" + serviceInfo.processName
								+ " SHOULD BE: " + needProcessName);
					}
				} catch (Throwable t) {
					final String prefix = "PdfPPDService not properly defined in Manifest!\nERRMSG: ";
					throw new IllegalArgumentException(prefix + t.getMessage());
				}
			}
		}


		/**
		 * Runs the same manifest check as the constructor, and the class is stored only after it
		 * passes, so a failed call leaves any earlier value in place.
		 */
		public Initializer setHtml5ActivityClass(
				Class<? extends PdfHTML5Activity> PdfHTML5Activity) {
			if(PdfHTML5Activity==null){
				throw new IllegalArgumentException("NULL PdfHTML5Activity");
			}
			mPackageName = mAppContext.getPackageName();
			ComponentName componentName = new ComponentName(mAppContext, PdfHTML5Activity);
			try {
				ActivityInfo activityInfo = mAppContext.getPackageManager().getActivityInfo(componentName,
						PackageManager.GET_META_DATA);
				final String needProcessName = mPackageName + ".pdfreader";
				if (!activityInfo.processName.equals(needProcessName)) {
					throw new IllegalArgumentException("processName IS:" + activityInfo.processName
							+ " SHOULD BE: " + needProcessName);
				}
			} catch (Throwable t) {
				final String prefix = "PdfArticleViewActivity (or it's subclass) not properly defined in Manifest!\nERRMSG: ";
				throw new IllegalArgumentException(prefix + t.getMessage());
			}
			mHTML5ActivityClass = PdfHTML5Activity;
			return this;
		}

		/**
		 * Same check-then-store order as the other setters; returns this so calls can be chained
		 * before init().
		 */
		public Initializer setPdfArticleViewActivityClass(
				Class<? extends PdfArticleViewActivity> pdfArticleViewActivityClass) {
			if(pdfArticleViewActivityClass==null){
				throw new IllegalArgumentException("NULL PdfArticleViewActivity");
			}
			mPackageName = mAppContext.getPackageName();
			ComponentName componentName = new ComponentName(mAppContext, pdfArticleViewActivityClass);
			try {
				ActivityInfo activityInfo = mAppContext.getPackageManager().getActivityInfo(componentName,
						PackageManager.GET_META_DATA);
				final String needProcessName = mPackageName + ".pdfreader";
				if (!activityInfo.processName.equals(needProcessName)) {
					throw new IllegalArgumentException("processName IS:" + activityInfo.processName
							+ " SHOULD BE: " + needProcessName);
				}
			} catch (Throwable t) {
				final String prefix = "PdfArticleViewActivity (or it's subclass) not properly defined in Manifest!\nERRMSG: ";
				throw new IllegalArgumentException(prefix + t.getMessage());
			}
			mArticleViewActivityClass = pdfArticleViewActivityClass;
			return this;
		}

		/**
		 * Same manifest rule as the activities above, failing with a PdfIndexActivity-specific
		 * message.
		 */
		public Initializer setPdfIndexActivityClass(
				Class<? extends PdfIndexActivity> PdfIndexActivity) {
			if(PdfIndexActivity==null){
				throw new IllegalArgumentException("NULL PdfIndexActivity");
			}
			mPackageName = mAppContext.getPackageName();
			ComponentName componentName = new ComponentName(mAppContext, PdfIndexActivity);
			try {
				ActivityInfo activityInfo = mAppContext.getPackageManager().getActivityInfo(componentName,
						PackageManager.GET_META_DATA);
				final String needProcessName = mPackageName + ".pdfreader";
				if (!activityInfo.processName.equals(needProcessName)) {
					throw new IllegalArgumentException("processName IS:" + activityInfo.processName
							+ " SHOULD BE: " + needProcessName);
				}
			} catch (Throwable t) {
				final String prefix = "PdfIndexActivity (or it's subclass) not properly defined in Manifest!\nERRMSG: ";
				throw new IllegalArgumentException(prefix + t.getMessage());
			}
			mPdfIndexActivity = PdfIndexActivity;
			return this;
		}

		/**
		 * Only records the flags; they reach the reader when init() copies them, and each Opener
		 * can still override them with setTextSearchFlags.
		 */
		public Initializer setTextSearchOptions(boolean localSearch, boolean serverSearch){
			mLocalTextSearchEnabled = localSearch;
			mServerTextSearchEnabled = serverSearch;
			return this;
		}
		
		/**
		 * Call after all setters: it copies the builder's current values into a fresh PdfReader
		 * published as the singleton, so later setter calls on this builder do not change that
		 * reader.
		 */
		public void init() {
			PdfReader pdfReader = new PdfReader();
			singleton = pdfReader;
			pdfReader.mPdfReaderActivityClass = mPdfReaderActivityClass;
			pdfReader.mArticleViewActivityClass = mArticleViewActivityClass;
			pdfReader.mHTML5ActivityClass = mHTML5ActivityClass;
			pdfReader.mPdfIndexActivityClass = mPdfIndexActivity;
			pdfReader.mServerTextSearchEnabled = mServerTextSearchEnabled;
			pdfReader.mLocalTextSearchEnabled = mLocalTextSearchEnabled;
		}

	}
	
	/**
	 * Wraps one Intent aimed at the configured PdfReaderActivity subclass; setters return this for
	 * chaining, and the same intent can be read with getIntent or launched.
	 */
	public static class Opener {
		Intent intent;
		Context context;
		
		/**
		 * Seeds the intent with the pdf's absolute path, the reader-wide search defaults and
		 * C.get.COMPANY_ID, so a plain opener already carries these four extras.
		 */
		protected Opener(PdfReader reader, Context context, File pdfFile){
			super();
			this.context = context;
			this.intent = new Intent(context, reader.mPdfReaderActivityClass);
			intent.putExtra("PDF_FILE_PATH", pdfFile.getAbsolutePath());
			intent.putExtra("SERVER_TEXT_SEARCH_ENABLED", reader.mServerTextSearchEnabled);
			intent.putExtra("LOCAL_TEXT_SEARCH_ENABLED", reader.mLocalTextSearchEnabled);
			intent.putExtra("COMPANY_ID", C.get.COMPANY_ID);
		}

		protected Opener(PdfReader reader, Context context, String filePath){
			this(reader, context, new File(filePath));
		}

		public Intent getIntent(){
			return intent;
		}
		/**
		 * Returns false instead of throwing when startActivity fails, so callers must check the
		 * result to know whether the reader opened.
		 */
		public boolean open(){
			try{
				context.startActivity(intent);
				return true;
			}catch(Throwable t){
				return false;
			}
		}
		public boolean openForResult(Activity activity,int requestId) {
			try{
				activity.startActivityForResult(intent,requestId);
				return true;
			}catch(Throwable t){
				return false;
			}
		}
		/**
		 * putExtras merges the bundle into the stored intent, so its keys overwrite earlier extras
		 * with the same name and remain for any later launch of this Opener.
		 */
		public boolean openForResult(Activity activity,int requestId,Bundle extras) {
			try{
				intent.putExtras(extras);
				activity.startActivityForResult(intent,requestId);
				return true;
			}catch(Throwable t){
				return false;
			}
		}

		public Opener setPdfBookmarksPreffix(String value){
			if(value==null){
				intent.removeExtra("PDF_BOOKMARKS_PREFFIX");
			}
			intent.putExtra("PDF_BOOKMARKS_PREFFIX", value);
			return this;
		}
		
		public Opener setPdfHasMedia(boolean value){
			intent.putExtra("PDF_HAS_MEDIA", value);
			return this;
		}
		
		public Opener setPdfLandscape50Zoom(boolean value){
			intent.putExtra("pdfLandscape50zoom", value);
			return this;
		}
		
		public Opener setPdfPortrait50Zoom(boolean value){
			intent.putExtra("pdfPortrait50zoom", value);
			return this;
		}
		public Opener setPdfSendPageByEmail(boolean value){
			intent.putExtra("PDF_SEND_PAGE_BY_EMAIL", value);
			return this;
		}
		/**
		 * Writes 0 to PDF_PREVIEW_MAX_PAGES, the same key setPdfPreviewModeMaxPages uses, so
		 * whichever of the two is called last wins.
		 */
		public Opener setPdfPreviewModeFullPdf() {
			intent.putExtra("PDF_PREVIEW_MAX_PAGES", 0);
			return this;
		}
		public Opener setPdfPreviewModeMaxPages(int maxPages){
			intent.putExtra("PDF_PREVIEW_MAX_PAGES", maxPages);
			return this;
		}
		/**
		 * Logical and raw start indices use separate keys, so setting one does not clear the
		 * other.
		 */
		public Opener setPdfStartLogicalPageIdx(int startLogicalIdx){
			intent.putExtra("PDF_START_LOGICAL_PAGE_IDX", startLogicalIdx);
			return this;
		}
		public Opener setPdfStartRawPageIdx(int startRawIdx){
			intent.putExtra("PDF_START_RAW_PAGE_IDX", startRawIdx);
			return this;
		}
		public Opener setPdfDocument(PdfDocument pdfDocument){
			// currently has no effect
			return this;
		}
		public Opener setPdfTitle(String pdfTitle){
			intent.putExtra("PDF_TITLE", pdfTitle);
			return this;
		}
		
		/**
		 * Writes the same two keys as the constructor, overriding the reader-wide defaults for
		 * this intent only.
		 */
		public Opener setTextSearchFlags(boolean localSearchEnbaled, boolean serverSearchEnbaled) {
			intent.putExtra("SERVER_TEXT_SEARCH_ENABLED", serverSearchEnbaled);
			intent.putExtra("LOCAL_TEXT_SEARCH_ENABLED", localSearchEnbaled);
			return this;
		}
	}
	
	/**
	 * @param filePath path to the pdf
	 */
	public static Opener opener(Context context,String filePath){
		// Throws IllegalStateException until Initializer.init() has run; each call builds a new
		// Opener with its own intent.
		if(singleton==null){
			throw new IllegalStateException("PdfReader not initialized!");
		}
		return new Opener(singleton, context, filePath);
	}

	/**
	 * @param pdfFile pdf file
	 */
	public static Opener opener(Context context,File pdfFile){
		if(singleton==null){
			throw new IllegalStateException("PdfReader not initialized!");
		}
		return new Opener(singleton, context, pdfFile);
	}

	/**
	 * Deletes the first entry in the pdf file's folder whose name ends with ".thumbs".
	 */
	public static boolean deleteOldReaderCache(File pdfFile){
		// Lists the pdf's sibling entries; listFiles gives null when the folder is missing or
		// unreadable, which yields false. Listing order is not defined, so with several ".thumbs"
		// entries the one removed can vary.
		File[] cacheFiles = pdfFile.getParentFile().listFiles();
		if(cacheFiles==null){
			return false;
		}
		File cacheFolder = null;
		for(int i=0;i<cacheFiles.length;i++){
			if(cacheFiles[i].getName().endsWith(".thumbs")){
				cacheFolder = cacheFiles[i];
				break;
			}
		}
		if(cacheFolder!=null){
			// The result is whatever FilesUtil.deleteDir reports for that one entry.
			return FilesUtil.deleteDir(cacheFolder);
		}
		return false;
	}

	/**
	 * Returns null before init(), unlike opener(), which throws.
	 */
	public static PdfReader get(){
		return singleton;
	}

	public Class<? extends PdfArticleViewActivity> getArticleViewActivityClass() {
		return mArticleViewActivityClass;
	}
	public Class<? extends PdfHTML5Activity> getHTML5ActivityClass() {
		return mHTML5ActivityClass;
	}

	public Class<? extends PdfIndexActivity> getPdfIndexActivityClass() {
		return mPdfIndexActivityClass;
	}
	
	/**
	 * The key is the raw index as a decimal string (raw index 7 reads key "7"), and defaultValue
	 * comes back when nothing is stored. MODE_MULTI_PROCESS is used because the reader activities
	 * run in a process apart from the main app.
	 */
	public int getLastReadPageIdx(int pdfRawIdx,int defaultValue){
		SharedPreferences prefs = App.get().getSharedPreferences("pdfReaderLastReadPagePrefs", Context.MODE_MULTI_PROCESS);
		final String keyValue = Integer.toString(pdfRawIdx);
		return prefs.getInt(keyValue, defaultValue);
	}

	/**
	 * Writes only when C.USES_LOCAL_LAST_READ_PAGE is true; otherwise the call does nothing and
	 * getLastReadPageIdx keeps returning the earlier or default value. commit() writes
	 * synchronously on the calling thread.
	 */
	public void setLastReadPageIdx(int pdfRawIdx,int value) {
		if(C.USES_LOCAL_LAST_READ_PAGE){

			SharedPreferences prefs = App.get().getSharedPreferences("pdfReaderLastReadPagePrefs", Context.MODE_MULTI_PROCESS);

			final String keyValue = Integer.toString(pdfRawIdx);
			prefs.edit().putInt(keyValue, value).commit();
		}
	}
	/**
	 * Unlike the final limits beside them, these three are mutable statics, so any code can change
	 * them at runtime.
	 */
	public static int MAX_LARGE_TILE_SINGLE_PAGE_MEM_MB = 64;
	public static int MAX_LARGE_TILE_FRAGMENT_WIDTH = 512;
	public static final int MAX_MEM_PER_PPD_NATIVE_PDF_MB = 16;
	public static final int PPD_CORE_MAX_SINGLE_PDFS_LOADED = 4;
	public static int MAX_MEM_PER_NATIVE_PDF_MB = 64;
	public static final int MAX_MEM_PER_NATIVE_SELECTED_PAGE_CACHE_MB = 64;
	public static final int LAST_READ_PAGE = -1;

	/**
	 * Built once from App.get().getBaseStorageDir() and cached; only a File object is made here,
	 * and the folder is not created on disk.
	 */
	public static File getArticleViewHtmlTemplateDir(){
		if(articleViewHtmlTemplateDir==null){
			articleViewHtmlTemplateDir = new File(App.get().getBaseStorageDir(),"avHtmlTemplate");
		}
		return articleViewHtmlTemplateDir;
	}
	
	/**
	 * Gives a per-pdf folder name, e.g. index 3 maps to avHtmlTemplate-3 under the base storage
	 * dir. The File is cached, so repeat calls return the same object, and the folder is not
	 * created here.
	 */
	public static File getArticleViewHtmlTemplateDir(int pdfRawIdx){
		File dir = articleViewHtmlTemplateDirs.get(pdfRawIdx);
		if(dir==null) {
			final String placesKey = "avHtmlTemplate-" + pdfRawIdx;
			dir = new File(App.get().getBaseStorageDir(),placesKey);
			articleViewHtmlTemplateDirs.put(pdfRawIdx, dir);
		}
		return dir;
	}
}
