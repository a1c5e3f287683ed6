package com.obnomex.html;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.bookmarks.BookmarksManager;
import com.obnomex.p4p.model.PdfDocument;

import java.io.File;

/**
 * Until Initializer.init() has run, get() returns null and opener() throws IllegalStateException.
 */
public class HtmlReader {

	public static final boolean DBG = false;
	public static final String TAG = "HtmlReader";
	public static final int LAST_READ_PAGE = -1;
	
	protected static HtmlReader singleton;

	protected Class<? extends HtmlBookmark> mHtmlBookmarkClass;
	protected Class<? extends HtmlReaderActivity> mHtmlReaderActivityClass;
		
	public static HtmlReader get() {
		return singleton;
	}
	
	public static class Opener {
		Context context;
		Intent intent;
		
		/**
		 * Builds an explicit intent to the activity class chosen at init, carrying the file's
		 * absolute path.
		 */
		protected Opener(HtmlReader provider, Context context, File file) {
			this.context = context;
			this.intent = new Intent(context, provider.mHtmlReaderActivityClass);
			this.intent.putExtra("HTML_INDEX_FILE_PATH", file.getAbsolutePath());
		}
		
		protected Opener(HtmlReader provider, Context context, String filePath) {
			this(provider, context, new File(filePath));
		}
		
		public Intent getIntent() {
			return intent;
		}
		
		/**
		 * Any failure, such as no matching activity, is swallowed and reported as false.
		 */
		public boolean open() {
			try {
				context.startActivity(intent);
				return true;
			} catch (Throwable t) {
			}
			return false;
		}
		
		public boolean openForResult(Activity activity, int requestCode, Bundle extras) {
			try {
				// Extras are merged into this Opener's intent, so they stay for later opens
				// through it.
				intent.putExtras(extras);
				activity.startActivityForResult(intent, requestCode);
				return true;
			} catch (Throwable t) {
			}
			return false;
		}
		
		public boolean openForResult(Activity activity, int requestCode) {
			try {
				activity.startActivityForResult(intent, requestCode);
				return true;
			} catch (Throwable t) {
			}
			return false;
		}
		
		public Opener setHtmlBookmarksPreffix(String preffix) {
			if (preffix == null) {
				intent.removeExtra("HTML_BOOKMARKS_PREFFIX");
			}
			intent.putExtra("HTML_BOOKMARKS_PREFFIX", preffix);
			return this;			
		}
		
		public Opener setHtmlPreviewModeMaxPages(int pagesCount) {
			intent.putExtra("HTML_PREVIEW_MAX_PAGES", pagesCount);
			return this;
		}
		
		/**
		 * Writes 0 under the same key as setHtmlPreviewModeMaxPages, so whichever is called last
		 * wins.
		 */
		public Opener setHtmlPreviewModeFullHtml() {
			intent.putExtra("HTML_PREVIEW_MAX_PAGES", 0);
			return this;
		}
		
		public Opener setHtmlStartPageIdx(int pageIdx) {
			intent.putExtra("HTML_START_PAGE_IDX", pageIdx);
			return this;
		}
		
		public Opener setHtmlTitle(String newTitle) {
			intent.putExtra("HTML_TITLE", newTitle);
			return this;
		}
		
		public Opener setPdfDocument(PdfDocument pdfDocument) {
			return this;
		}
	}
	
	public static Opener opener(Context context, File file) {
		if (singleton == null)
			throw new IllegalStateException("HtmlReader not initialized!");
		return new Opener(singleton, context, file);
	}
	
	public static Opener opener(Context context, String filePath) {
		if (singleton == null)
			throw new IllegalStateException("HtmlReader not initialized!");
		return new Opener(singleton, context, filePath);
	}
	
	public static class Initializer {
		
		protected String mPackageName;
		protected Context mAppContext;
		protected Class<? extends HtmlReaderActivity> mHtmlReaderActivityClass = null;
		protected Class<? extends HtmlBookmark> mHtmlBookmarkClass = null;
		
		public Initializer(Context context, Class<? extends HtmlReaderActivity> htmlReaderActivityClass) {
			// Only the application context is kept, so no Activity is held by the singleton.
			this.mAppContext = context.getApplicationContext();
			if (htmlReaderActivityClass == null)
				throw new IllegalArgumentException("NULL HtmlReaderActivity");
			this.mPackageName = mAppContext.getPackageName();
			this.mHtmlReaderActivityClass = htmlReaderActivityClass;
		}
		
		public Initializer setHtmlBookmarkClass(Class<? extends HtmlBookmark> htmlBookmarkClass) {
			// This registers with BookmarksManager right away, even if init() is never called.
			BookmarksManager.addCustomBookmarkSupport(',', htmlBookmarkClass);
			this.mHtmlBookmarkClass = htmlBookmarkClass;
			return this;
		}
		
		/**
		 * Each call replaces the singleton. Openers made earlier keep the activity class of the
		 * previous provider.
		 */
		public void init() {
			HtmlReader provider = new HtmlReader();
			provider.mHtmlReaderActivityClass = this.mHtmlReaderActivityClass;
			provider.mHtmlBookmarkClass = this.mHtmlBookmarkClass;
			singleton = provider;
		}
	}

    /**
     * Returns the stored 'last read page' index for the given id, or defaultValue if none is stored.
     */
    public int getLastReadPageIdx(int htmlPdfId, int defaultValue) {
        // The key is the id in decimal, e.g. 42 becomes "42". Reading happens whatever
        // C.USES_LOCAL_LAST_READ_PAGE is set to.
        return App.get().getSharedPreferences("htmlReaderLastReadPagePrefs", Context.MODE_MULTI_PROCESS).getInt(Integer.toString(htmlPdfId), defaultValue);
    }

    /**
     * Stores the 'last read page' index for the given id; only done when C.USES_LOCAL_LAST_READ_PAGE is set.
     */
    public void setLastReadPageIdx(int htmlPdfId, int value) {
        if (C.USES_LOCAL_LAST_READ_PAGE) {
            // commit() writes synchronously, so the caller blocks until the value is stored.
            App.get().getSharedPreferences("htmlReaderLastReadPagePrefs", Context.MODE_MULTI_PROCESS).edit()
                    .putInt(Integer.toString(htmlPdfId), value)
                    .commit();
        }
    }


}
