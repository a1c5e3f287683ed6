/*
 * Keeps the app's saved bookmarks, both plain page bookmarks and article bookmarks, on top of the
 * shared bookmark store. Each article bookmark is an article serialized into a dot-prefixed file
 * whose name encodes group, document, time, page and article id, and createBookmark checks that
 * name against the file content when the store is reloaded. Every add or remove is also recorded
 * in "itemsToAdd"/"itemsToRemove" queues in the "Merkzettels" shared preferences, which
 * loadPlatformItems merges into the stored "platformItems" list. Background work (platform sync,
 * article data cleanup, thumbnail downloads) runs as AsyncTasks on one shared single-thread
 * executor. Downloaded thumbnails are reported to weakly held listeners on the UI thread.
 */
package de.brimenex.android.xmlfeatures;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.Platform;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.bookmarks.Bookmark;
import com.obnomex.p4p.bookmarks.BookmarksManager;
import com.obnomex.p4p.bookmarks.DocBookmarks;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.util.HttpHelper;

import de.brimenex.android.GA;
import de.brimenex.android.R;
import de.brimenex.android.RHPApp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint( "NewApi" )
public class MerkzettelManager extends BookmarksManager {

	public static final boolean DBG = false;
	/**
	 * Set by init(Context) and used by every shared-preferences read and write, so init(Context)
	 * must run before any queue method.
	 */
	private static Context appContext;
	
	public static final String EV_UPDATE_DONE = "EvMerkzettelUpdated";
	public static final String EV_UPDATE_FAILED = "EvMerkzettelUpdateFailed";

	public interface MerkzetelManagerListener {
		void bookmarkUpdated(Bookmark bookmark);
	}
	
	/**
	 * Bookmarks removed since the last save(); save() hands them to an ArticleCleanupTask and then
	 * empties this list.
	 */
	private List<Bookmark> pendingRemovals = new ArrayList<Bookmark>();
	
	/**
	 * A single worker thread, so sync, cleanup and download tasks run one at a time in the order
	 * they were submitted.
	 */
	private static Executor executor = Executors.newSingleThreadExecutor();
	
	AbstractPlatformTask platformTask = null;
	
	/**
	 * Weak keys, so a listener that nothing else references can be dropped without removeListener;
	 * registrants must keep their own reference.
	 */
	private WeakHashMap<MerkzetelManagerListener, Void> listeners = new WeakHashMap<MerkzetelManagerListener, Void>();

	protected MerkzettelManager() {
		super();
	}

	/**
	 * The context is stored before the store is created because loading goes through loadData,
	 * which reads shared preferences through appContext.
	 */
	public static boolean init(Context context) {
		MerkzettelManager.appContext = context;

		return MerkzettelManager.init(context.getExternalFilesDir(null), ".bookmarks", 204800);
	}
	
	static String getPlatformKey() {
		return null;
	}
	
	static void handlePlatformResult(MerkzettelManager manager, boolean success) {
		if (manager == null) throw new NullPointerException();
	}
	
	/**
	 * Listeners are copied into a list before they are called, so a listener that adds or removes
	 * listeners on the same thread only changes the map and not the loop. The monitor is
	 * reentrant, so such calls do not block.
	 */
	static void notifyBookmarkUpdated(MerkzettelManager manager, Bookmark bookmark) {
		synchronized ( manager.listeners ) {
			ArrayList<MerkzetelManagerListener> listeners = new ArrayList<MerkzetelManagerListener>();
			for ( MerkzetelManagerListener l : manager.listeners.keySet() ) {
				listeners.add(l);
			}
			for ( MerkzetelManagerListener l : listeners ) {
				l.bookmarkUpdated(bookmark);
			}
		}
	}
	
	public synchronized void addListener(MerkzetelManagerListener listener) {
		synchronized ( listeners ) {
			listeners.put(listener, null);
		}
	}
	
	public void removeListener(MerkzetelManagerListener listener) {
		synchronized ( listeners ) {
			if ( listeners.keySet().contains(listener) ) {
				listeners.remove(listener);
			}
		}
	}

	/**
	 * If UTF-8 is unsupported the input comes back unchanged. A malformed percent escape makes
	 * URLDecoder throw IllegalArgumentException, which is not caught here.
	 */
	public static String decodeStringWithFallback(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}
	
	private void syncBookmarkToPlatform(Bookmark bookmark) {
		new BookmarkSyncTask(bookmark).executeOnExecutor(executor);
	}
	
	/**
	 * The queue entry identifies a bookmark by document, page and article id. A bookmark that is
	 * not an ArticleBookmark gets the article "-1". Any exception while building makes the result
	 * null.
	 */
	private static JSONObject bookmarkToJson(Bookmark bookmark) {
		
		JSONObject result = new JSONObject();
		try {
			result.put("document", bookmark.getIssueId());
			result.put("page", bookmark.getPageIdx());
			if ( bookmark instanceof ArticleBookmark ) {
				String s = ((ArticleBookmark)bookmark).getArticleId();
				result.put("article", s);
			} else {
				result.put("article", "-1");
			}
		} catch (Throwable th) {
			result = null;
		}
		
		return result;
	}
	
	/**
	 * When no "platformItems" string is stored, an empty array is returned and the add/remove
	 * queues are not applied. A stored string that does not parse counts as an empty list, to
	 * which the queues are then applied: additions first, then removals.
	 */
	private synchronized JSONArray loadPlatformItems() {
		
		JSONArray result = new JSONArray();
		SharedPreferences sp = MerkzettelManager.appContext.getSharedPreferences("Merkzettels", Context.MODE_MULTI_PROCESS);
		String store = sp.getString("platformItems", null);
		
		if ( store != null ) {
			try {
				result = new JSONArray(store);
			} catch (JSONException e) {
				result = new JSONArray();
			}
			
			JSONArray itemsToAdd = loadItemsToAdd();
			JSONArray itemsToRemove = loadItemsToRemove();
			
			result = MerkzettelManager.mergeItems(result, itemsToAdd);
			result = MerkzettelManager.subtractItems(result, itemsToRemove);
		}
		
		return result;
	}

	/**
	 * Each number is written in base 36 and the article id is URL-encoded. Example: groupId 10,
	 * document 35, time 36, page 1, article "x y" gives ".a_z_10_1_x+y". If encoding fails, the
	 * raw id is used.
	 */
	public static String genFileName(int groupId, int pdfDocumentId, long time, int page, String articleId) {
		try {
			articleId = URLEncoder.encode(articleId, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}

		return String.format(".%1$s_%2$s_%3$s_%4$s_%5$s", Integer.toString(groupId, 36),
				Integer.toString(pdfDocumentId, 36), Long.toString(time, 36), Integer.toString(page, 36), articleId);
	}

	/**
	 * Returns whatever the base class singleton holds, cast. After init(File, String, int) that is
	 * a MerkzettelManager.
	 */
	public static MerkzettelManager get() {
		return (MerkzettelManager) BookmarksManager.singleton;
	}

	/**
	 * A missing key gives an empty array, and so does an unparsable stored value.
	 */
	private static synchronized JSONArray loadItemsToAdd() {
		
		JSONArray result = new JSONArray();
		SharedPreferences sp = MerkzettelManager.appContext.getSharedPreferences("Merkzettels", Context.MODE_MULTI_PROCESS);
		String store = sp.getString("itemsToAdd", null);
		if ( store != null ) {
			try {
				result = new JSONArray(store);
			} catch (JSONException e) {
				result = new JSONArray();
			}
		}
		return result;
	}
	
	private static synchronized JSONArray loadItemsToRemove() {
		
		JSONArray result = new JSONArray();
		SharedPreferences sp = MerkzettelManager.appContext.getSharedPreferences("Merkzettels", Context.MODE_MULTI_PROCESS);
		String store = sp.getString("itemsToRemove", null);
		if ( store != null ) {
			try {
				result = new JSONArray(store);
			} catch (JSONException e) {
				result = new JSONArray();
			}
		}
		return result;
	}
	
	/**
	 * Keeps the two queues consistent for one bookmark, matching entries on document, page and
	 * article. Adding appends the item to the add queue unless it is already there, and blanks any
	 * matching remove entry. Removing does the mirror image. For example, removing a bookmark that
	 * is still queued for adding queues it for removal and clears its add entry. Blanked slots
	 * read as no object and are dropped when the arrays are rewritten. Only changed queues are
	 * written, and commit() writes synchronously.
	 */
	public static void addBookmarkToPlatformPending(Bookmark bookmark, boolean add) {
		
		JSONArray itemsToAdd = loadItemsToAdd();
		JSONArray itemsToRemove = loadItemsToRemove();
		JSONObject item = MerkzettelManager.bookmarkToJson(bookmark);
		
		boolean add2changed = false;
		boolean remove2changed = false;
		
		// check for existing entries
		int iadd = -1;
		for ( int i = 0 ; i < itemsToAdd.length() ; i++ ) {
			JSONObject obj = itemsToAdd.optJSONObject(i);
			if (obj == null) continue;
			if ( obj.optInt("document") == item.optInt("document")
				&& obj.optInt("page") == item.optInt("page")
				&& obj.optString("article").equals(item.optString("article")) ) {
				iadd = i;
				break;
			}
		}
		
		int irem = -1;
		for ( int i = 0 ; i < itemsToRemove.length() ; i++ ) {
			JSONObject obj = itemsToRemove.optJSONObject(i);
			if (obj == null) continue;
			if ( obj.optInt("document") == item.optInt("document")
				&& obj.optInt("page") == item.optInt("page")
				&& obj.optString("article").equals(item.optString("article")) ) {
				irem = i;
				break;
			}
		}
		
		// now remove or add it
		try {
			if ( add ) {
				if ( iadd == -1 ) {
					itemsToAdd.put(item);
					add2changed = true;
				}
				if ( irem != -1 ) {
					// Putting null leaves a hole in the array instead of shifting the indices
					// found above.
					itemsToRemove.put(irem, null);
					remove2changed = true;
				}
			} else {
				if ( irem == -1 ) {
					itemsToRemove.put(item);
					remove2changed = true;
				}
				if ( iadd != -1 ) {
					itemsToAdd.put(iadd, null);
					add2changed = true;
				}
			}
		} catch (JSONException e) {
		}
		
		if ( add2changed || remove2changed ) {
			SharedPreferences sp = MerkzettelManager.appContext.getSharedPreferences("Merkzettels", Context.MODE_MULTI_PROCESS);
			SharedPreferences.Editor edit = sp.edit();
			if ( add2changed == true ) {
				JSONArray array = new JSONArray();
				for ( int i = 0 ; i < itemsToAdd.length() ; i++ ) {
					JSONObject obj = itemsToAdd.optJSONObject(i);
					if ( obj != null ) {
						array.put(obj);
					}
				}
				edit.putString("itemsToAdd", array.toString());
			}
			if ( remove2changed == true ) {
				JSONArray array = new JSONArray();
				for ( int i = 0 ; i < itemsToRemove.length() ; i++ ) {
					JSONObject obj = itemsToRemove.optJSONObject(i);
					if ( obj != null ) {
						array.put(obj);
					}
				}
				edit.putString("itemsToRemove", array.toString());
			}
			edit.commit();
		}
	}
	
	/**
	 * Starts with every object in items and appends each merge entry that has no match in items. A
	 * match needs equal document, page and "articleStr" values. Non-object slots in either array
	 * are skipped.
	 */
	private static JSONArray mergeItems(JSONArray items, JSONArray merge) {
		JSONArray result = new JSONArray();
		
		for ( int i = 0 ; i < items.length() ; i++ ) {
			JSONObject obj = items.optJSONObject(i);
			if ( obj != null ) {
				result.put(obj);
			}
		}
		
		for ( int i = 0 ; i < merge.length() ; i++ ) {
			JSONObject item = merge.optJSONObject(i);
			if (item == null) continue;
			boolean contained = false;
			for ( int k = 0 ; k < items.length() ; k++ ) {
				JSONObject item2 = items.optJSONObject(k);
				if ( item2 == null ) continue;
				if ( item.optInt("document") == item2.optInt("document")
					&& item.optInt("page") == item2.optInt("page")
					&& item.optString("articleStr").equals(item2.optString("articleStr")) ) {
					contained = true;
					break;
				}
			}
			if ( !contained ) {
				result.put(item);
			}
		}
		
		return result;
	}
	
	/**
	 * Keeps each object in items that has no match in subtract, using the same document, page and
	 * "articleStr" comparison as mergeItems.
	 */
	private static JSONArray subtractItems(JSONArray items, JSONArray subtract) {
		JSONArray result = new JSONArray();
		
		for ( int i = 0 ; i < items.length() ; i++ ) {
			JSONObject item = items.optJSONObject(i);
			if ( item == null ) continue;
			boolean contained = false;
			for ( int k = 0 ; k < subtract.length() ; k++ ) {
				JSONObject item2 = subtract.optJSONObject(k);
				if (item2 == null ) continue;
				if ( item.optInt("document") == item2.optInt("document")
					&& item.optInt("page") == item2.optInt("page")
					&& item.optString("articleStr").equals(item2.optString("articleStr")) ) {
					contained = true;
					break;
				}
			}
			if ( !contained ) {
				result.put(item);
			}
		}
		
		return result;
	}

	/**
	 * Its doInBackground throws AbstractMethodError, so executing this class itself fails on the
	 * worker thread.
	 */
	private class AbstractPlatformTask extends AsyncTask<Void, Void, Platform.PlatformResult<Boolean>> {

		@Override
		protected Platform.PlatformResult<Boolean> doInBackground(Void... params) {
			throw new AbstractMethodError();
		}
		
	}

	private class BookmarkSyncTask extends AsyncTask<Void, Void, Platform.PlatformResult<Boolean>> {
		
		private Bookmark bookmark;
		
		public BookmarkSyncTask(Bookmark bookmark) {
			this.bookmark = bookmark;
		}

		@Override
		protected Platform.PlatformResult<Boolean> doInBackground(Void... params) {
			
			if ( (Settings.get() != null) ) {
				
				String key = MerkzettelManager.getPlatformKey();
				String appId = Settings.get().getAppId();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Platform.PlatformResult<Boolean> result) {
			super.onPostExecute(result);
			boolean err = (result == null || result.result == null || result.result == false);
			MerkzettelManager.handlePlatformResult(MerkzettelManager.this, !err);
		}
		
	}

	private class ArticleCleanupTask extends AsyncTask<Void, Void, Platform.PlatformResult<Boolean>> {
		
		private List<Bookmark> bookmarks = new ArrayList<Bookmark>();
		
		/**
		 * The given bookmarks are copied into the task's own list, so the caller may clear its
		 * collection afterwards. Null or empty input leaves the list empty.
		 */
		public ArticleCleanupTask(Collection<Bookmark> bookmarks) {
			if ( bookmarks != null && bookmarks.size() > 0 ) {
				this.bookmarks.addAll(bookmarks);
			}
		}
		
		@Override
		protected Platform.PlatformResult<Boolean> doInBackground(Void... params) {
			
			if ( (Settings.get() != null) ) {
				
				String key = MerkzettelManager.getPlatformKey();
				String appId = Settings.get().getAppId();
				
				return null;
			} else {
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(Platform.PlatformResult<Boolean> result) {
			super.onPostExecute(result);
			boolean err = (result == null || result.result == null || result.result == false);
			MerkzettelManager.handlePlatformResult(MerkzettelManager.this, !err);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			for ( Bookmark bookmark : this.bookmarks ) {
				if ( bookmark instanceof ArticleBookmark ) {
					ArticleBookmark artBook = (ArticleBookmark) bookmark;
					ArticleManager.get().removeArticleData(artBook.getArticle());
				}
			}
		}
		
	}
	
	/**
	 * Each entry maps a thumbnail URL to the bookmark whose file receives it. Entries are handled
	 * one after another on the executor thread.
	 */
	private class ThumbnailDownloadTask extends AsyncTask<Void, Bookmark, Void> {
		
		private Collection<Map.Entry<String, Bookmark>> entries;
		
		public ThumbnailDownloadTask(Collection<Map.Entry<String, Bookmark>> entries) {
			this.entries = entries;
		}
		
		@Override
		protected Void doInBackground(Void ... voids) {
			
			if ( this.entries == null || this.entries.size() == 0 ) {
				return null;
			}
			
			Iterator<Map.Entry<String, Bookmark>> it = this.entries.iterator();
			while ( it.hasNext() ) {
				
				Map.Entry<String, Bookmark> e = it.next();
				Bookmark b = e.getValue();
				boolean ok = false;
				
				File bmf = b.getBookmarkFile();
				try {
					if ( HttpHelper.downloadFile(e.getKey(), bmf).commStatusOk() ) {
						
						Bitmap bmO = BitmapFactory.decodeFile(bmf.getAbsolutePath());
						
						// The height is fixed by the resource and the width follows the image's
						// aspect ratio. Example: a 600x800 download with a height of 200 gives a
						// width of 600*200/800 = 150. If either side is 0, the resource width is
						// kept.
						int h = App.get().getResources().getDimensionPixelSize(R.dimen.pdfBookmarkPageHeight);
						int w = App.get().getResources().getDimensionPixelSize(R.dimen.pdfBookmarkPageWidth);
						
						if ( bmO.getHeight() > 0 && bmO.getWidth() > 0 ) {
							w = bmO.getWidth() * h / bmO.getHeight();
						}
						
						Bitmap bmSc = Bitmap.createScaledBitmap(bmO, w, h, true);
						
						// The scaled PNG overwrites the downloaded file in place.
						FileOutputStream fos = new FileOutputStream(bmf);
						bmSc.compress(Bitmap.CompressFormat.PNG, 100, fos);
						fos.flush();
						fos.close();
						
						bmO.recycle();
						bmSc.recycle();
						
						ok = true;
					} else {
						
						if ( bmf.exists() ) {
							bmf.delete();
						}
						
						// A failed download leaves an empty file. isValid and
						// updateBookmarksContent treat a zero-length file as missing, so a later
						// call can try again.
						bmf.createNewFile();
						
						ok = false;
					}
				} catch (Exception e1) {
					
					ok = false;
					
					try {
						
						// Any exception, including a bitmap that cannot be decoded, ends the same
						// way: an empty file and no progress report.
						if ( bmf.exists() ) {
							bmf.delete();
						}
						
						bmf.createNewFile();
					} catch (IOException ex) {
						
					}
				}
				
				if ( ok == true ) {
					publishProgress(b);
				}
			}
			
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Bookmark ... bookmarks) {
			super.onProgressUpdate(bookmarks);
			if ( bookmarks != null && bookmarks.length > 0 ) {
				for ( Bookmark b : bookmarks ) {
					MerkzettelManager.notifyBookmarkUpdated(MerkzettelManager.this, b);
				}
			}
		}
		
	}

	/**
	 * Replaces any existing singleton with a new instance before it loads the directory.
	 */
	public static boolean init(final File dir, final String extension, int cacheSize) {
		singleton = new MerkzettelManager();
		return singleton.initInternal(dir, extension, cacheSize);
		
	}

	/**
	 * Only article bookmarks are compared. A null articleId never matches, because equals(null) is
	 * false.
	 */
	public boolean hasMerkzettel(int pdfDocumentId, int page, String articleId) {
		if ( mBookmarks == null ) {
			return false;
		}
		
		synchronized ( mBookmarks ) {
			for ( Bookmark obj : mBookmarks ) {
				if ( obj instanceof ArticleBookmark ) {
					final ArticleBookmark obj2 = (ArticleBookmark) obj;
					if ( obj2.getIssueId() == pdfDocumentId && obj2.getPageIdx() == page
						&& obj2.getArticleId().equals(articleId) ) {
						return true;
					}
				}
			}

			return false;
		}
	}

	public boolean hasMerkzettel(Article article) {
		if ( article == null || mBookmarks == null ) {
			return false;
		}

		final int pdfDocumentId = article.getPdfDocumentId();

		synchronized ( mBookmarks ) {
			for ( Bookmark obj : mBookmarks ) {
				if ( obj instanceof ArticleBookmark ) {
					final ArticleBookmark obj2 = (ArticleBookmark) obj;
					if ( obj2.getIssueId() == pdfDocumentId && obj2.getPageIdx() == article.getPage()
						&& obj2.getArticleId().equals(article.getArticleId()) ) {
						return true;
					}
				}
			}

			return false;
		}
	}

	/**
	 * Article bookmarks are checked through ArticleManager, and any exception counts as invalid.
	 * Other bookmarks are valid when their file exists and is not empty. With force, a missing or
	 * empty file starts a reload, but this call still returns false.
	 */
	public boolean isValid(Bookmark bookmark, boolean force) {
		if ( bookmark instanceof ArticleBookmark ) {
			ArticleBookmark artBook = (ArticleBookmark) bookmark;
			try {
				return ArticleManager.get().isArticleValid(artBook.getArticle(), force);
			} catch (Throwable th) {
				return false;
			}
		}

		File file = bookmark.getBookmarkFile();
		if ( file != null && file.exists() && file.length() != 0L ) {
			return true;
		}

		// missing or empty thumbnail: try to reload its content
		if ( force ) {
			ArrayList<Bookmark> list = new ArrayList<Bookmark>();
			list.add(bookmark);
			this.updateBookmarksContent(list, force);
		}

		return false;
	}

	/**
	 * The new bookmark goes to the front of the list. If writing the article file fails, no
	 * bookmark is added or queued for the platform, the other steps still run, and null is returned.
	 */
	public Merkzettel addMerkzettel(Article article, int volumeId, Date created) {
		// created must not be null, because its time goes into the file name.
		if ( article == null || mBookmarks == null ) {
			return null;
		}

		final Integer pdfDocumentId = article.getPdfDocumentId();
		DocBookmarks bookmarks = null;
		if ( mBookmarksByDoc.containsKey(pdfDocumentId) ) {
			bookmarks = mBookmarksByDoc.get(pdfDocumentId);
		} else {
			bookmarks = new DocBookmarks(this, volumeId, article.getPdfDocumentId(), created);
			mBookmarksByDoc.put(article.getPdfDocumentId(), bookmarks);
		}

		final String fileName = genFileName(volumeId, article.getPdfDocumentId(), created.getTime(), article.getPage(),
			article.getArticleId());
		File dest = new File(mDir, fileName);
		FileOutputStream fos = null;
		DataOutputStream dos = null;
		try {
			fos = new FileOutputStream(dest);
			dos = new DataOutputStream(fos);

			article.save(dos);
		} catch (Throwable th) {
			// A null dest marks the write as failed for the steps below.
			dest = null;
		} finally {
			try {
				fos.close();
				dos.close();
			} catch (Throwable th) {
			}
		}

		ArticleBookmark result = null;
		if ( dest != null ) {
			result = new ArticleBookmark(dest, this);
			bookmarks.addBookmark(result);

			synchronized ( mBookmarks ) {
				mBookmarks.add(0, result);
			}
		}
		
		// The article content is stored even when the bookmark file could not be written.
		ArticleManager.get().storeArticleContent(article, article.getJSONObject());
		
		save();
		
		if ( result != null ) {
			MerkzettelManager.addBookmarkToPlatformPending(result, true);
		}
		
		syncBookmarkToPlatform(result);

		try {
			final PdfDocument pdfDocument = article.getPdfDocument();
			// Tracking errors, such as a document without a group, are ignored so that they cannot
			// affect the returned bookmark.
			GA.legacyTrackEvent("Favoriten setzen", "pdf-edition", pdfDocument.getGroup().getName());
		} catch (Throwable th) {
		}

		return result;
	}

	/**
	 * Returns the first matching bookmark found, or null when none matches.
	 */
	public Merkzettel removeMerkzettel(Article article) {
		if ( article == null || mBookmarks == null ) {
			return null;
		}

		Merkzettel result = null;
		final Integer pdfDocumentId = article.getPdfDocumentId();

		final DocBookmarks bookmarks = mBookmarksByDoc.containsKey(pdfDocumentId) ? mBookmarksByDoc.get(pdfDocumentId)
			: null;

		if ( bookmarks != null ) {
			// The per-document list is already limited to this document, so article id and page
			// are enough to match here.
			for ( Iterator<Bookmark> it = bookmarks.getBookmarks().iterator(); it.hasNext(); ) {
				final Bookmark next = it.next();
				if ( next instanceof ArticleBookmark ) {
					final ArticleBookmark next2 = (ArticleBookmark) next;

					if ( next2.getArticleId().equals(article.getArticleId()) && next2.getPageIdx() == article.getPage() ) {
						it.remove();

						if ( result == null ) {
							result = next2;
						}
					}
				}
			}
		}

		synchronized ( mBookmarks ) {
			for ( Iterator<Bookmark> it = mBookmarks.iterator(); it.hasNext(); ) {
				final Bookmark next = it.next();
				if ( next instanceof ArticleBookmark ) {
					final ArticleBookmark next2 = (ArticleBookmark) next;

					// The global list holds every document, so the issue id is compared too.
					// removeBookmark then queues the platform removal and the article data
					// cleanup.
					if ( next2.getArticleId().equals(article.getArticleId()) && next2.getPageIdx() == article.getPage()
						&& next2.getIssueId() == article.getPdfDocumentId() ) {
						it.remove();
						
						removeBookmark(next2);

						if ( result == null ) {
							result = next2;
						}
					}
				}
			}
		}
		
		// save() starts the cleanup task for the bookmarks removed above.
		save();
		
		return result;
	}

	@Override
	public boolean removeBookmarksForDoc(int pdfDocumentId) {
		boolean result = false;

		if ( mBookmarks == null ) {
			return false;
		}

		synchronized ( mBookmarks ) {
			for ( Iterator<Bookmark> it = mBookmarks.iterator(); it.hasNext(); ) {
				final Bookmark next = it.next();
				if ( next instanceof ArticleBookmark ) {
					final ArticleBookmark next2 = (ArticleBookmark) next;

					if ( next2.getIssueId() == pdfDocumentId ) {
						it.remove();
						removeBookmark(next2);

						result = true;
					}
				}
			}

			return result;
		}
	}

	@Override
	public boolean loadData(AppState state) {
		boolean result = super.loadData(state);
		
		if ( result == true ) {
			
			JSONArray platformItems = loadPlatformItems();
			ArrayList<Bookmark> removeBookmarks = new ArrayList<Bookmark>();
			ArrayList<Bookmark> updateBookmarks = new ArrayList<Bookmark>();
			
			if ( removeBookmarks.size() > 0 ) {
				for ( Bookmark bookmark : removeBookmarks ) {
					this.removeBookmark(bookmark);
				}
				save();
			}
			
			if ( updateBookmarks.size() > 0 ) {
				this.updateBookmarksContent(updateBookmarks, false);
			}
		}
		
		return result;
	}
	
	@Override
	public Bookmark putBookmark(Bitmap bitmap, String fileName) {
		// The new bookmark is queued for adding only when the base class created it.
		Bookmark result = super.putBookmark(bitmap, fileName);
		
		if ( result != null ) {
			MerkzettelManager.addBookmarkToPlatformPending(result, true);
		}
		
		syncBookmarkToPlatform(result);
		
		return result;
	}
	
	@Override
	public boolean removeBookmark(Bookmark bookmark) {
		boolean result = super.removeBookmark(bookmark);
		
		MerkzettelManager.addBookmarkToPlatformPending(bookmark, false);
		
		pendingRemovals.add(bookmark);
		
		return result;
	}
	
	/**
	 * Always returns true, whatever the individual removals returned. update() runs once after all
	 * removals, not once per bookmark.
	 */
	public boolean removeBookmarks(List<Bookmark> bookmarks) {
		boolean result = true;
		
		for ( Bookmark b : bookmarks ) {
			this.removeBookmark(b);
		}
		
		this.update();
		
		return result;
	}

	@Override
	public void save() {
		super.save();

		if ( pendingRemovals.size() > 0 ) {
			List<Bookmark> removed = pendingRemovals;
			// Safe to clear right away, because ArticleCleanupTask copied the list in its
			// constructor.
			new ArticleCleanupTask(removed).executeOnExecutor(executor);
			pendingRemovals.clear();
		}

		// drop historical documents that no bookmark refers to anymore
		if ( RHPApp.get() != null && RHPApp.get().getState() != null && RHPApp.get().getState().getPdfPlaces() != null ) {
			ArrayList<PdfDocument> unusedDocuments = new ArrayList<PdfDocument>();
			HistoricalRestoreManager historicalRestore = RHPApp.get().getHistoricalRestore();

			// Looks at each top-level group and its direct subgroups, not at deeper levels. A
			// historical document is unused when no bookmark has its id as issue id, and all
			// unused ones are cleared in one call.
			for ( PdfGroup group : RHPApp.get().getState().getPdfPlaces().getGroups() ) {
				List<PdfDocument> documents = historicalRestore.getHistorialDocuments(group);
				if ( documents != null ) {
					for ( PdfDocument document : documents ) {
						synchronized ( mBookmarks ) {
							boolean used = false;
							for ( Bookmark bookmark : mBookmarks ) {
								if ( bookmark.getIssueId() == document.getId() ) {
									used = true;
								}
							}
							if ( !used ) {
								unusedDocuments.add(document);
							}
						}
					}
				}

				if ( group.getSubGroups() != null && group.getSubGroups().size() > 0 ) {
					for ( PdfGroup subGroup : group.getSubGroups() ) {
						List<PdfDocument> subDocuments = historicalRestore.getHistorialDocuments(subGroup);
						if ( subDocuments != null ) {
							for ( PdfDocument document : subDocuments ) {
								synchronized ( mBookmarks ) {
									boolean used = false;
									for ( Bookmark bookmark : mBookmarks ) {
										if ( bookmark.getIssueId() == document.getId() ) {
											used = true;
										}
									}
									if ( !used ) {
										unusedDocuments.add(document);
									}
								}
							}
						}
					}
				}
			}

			if ( unusedDocuments.size() > 0 ) {
				historicalRestore.clearUnusedDocuments(unusedDocuments);
			}
		}
	}
	
	@Override
	protected Bookmark createBookmark(File file) {
		
		boolean ok = false;
		
		// verify bookmark file
		
		String[] elms = file.getName().substring(1).split("_");
		
		if ( elms != null && elms.length == 5 ) {
			
			FileInputStream fis = null;
			DataInputStream dis = null;
			
			try {
				
				fis = new FileInputStream(file);
				dis = new DataInputStream(fis);
				
				int articleId1 = -1;
				try {
					// An id that is not base-36 parseable, such as "x+y", leaves -1, so only the
					// string format can match.
					articleId1 = Integer.parseInt(elms[4], 36);
				} catch (Throwable th) {
					
				}
				
				int articleId2 = dis.readInt();
				
				if ( articleId2 == articleId1 && dis.available() == 0 ) {
					ok = true;
				} else if ( articleId2 == 1 ) {
					
					int articleId3 = dis.readInt();
					
					if ( articleId3 == articleId1 ) {
						ok = true;
					}
				} else if ( articleId2 == 2 || articleId2 == 3 ) {
					
					String articleId1_ = MerkzettelManager.decodeStringWithFallback(elms[4]);
					
					String articleId2_ = dis.readUTF();
					
					if ( articleId2_.equals(articleId1_) ) {
						ok = true;
					}
					
				}
				
			} catch (Throwable th) {
				
			} finally {
				try {
					fis.close();
				} catch (Throwable e) {
				}
				try {
					dis.close();
				} catch (Throwable e) {
				}
			}
		}
		
		if ( ok ) {
			return new ArticleBookmark(file, this);
		} else {
			return super.createBookmark(file);
		}
	}
	
	/**
	 * Each non-empty queue starts one task. The tasks receive no bookmark, and the queues are not
	 * cleared here.
	 */
	public void update() {
		// start async task to sync the stuff with the platform API
		
		JSONArray itemsToAdd = loadItemsToAdd();
		JSONArray itemsToRemove = loadItemsToRemove();
		
		if ( itemsToAdd.length() > 0 ) {
			syncBookmarkToPlatform(null);
		}
		
		if ( itemsToRemove.length() > 0 ) {
			new ArticleCleanupTask(null).executeOnExecutor(executor);
		}
		
		if ( itemsToAdd.length() > 0 || itemsToRemove.length() > 0 ) {
			
		}
	}
	
	/**
	 * Article bookmarks are refreshed through ArticleManager. Page bookmarks are refreshed only
	 * when their thumbnail file is missing or empty.
	 */
	public void updateBookmarksContent(Collection<Bookmark> bookmarks, boolean force) {
		
		ArrayList<Article> articles = new ArrayList<Article>();
		ArrayList<Bookmark> others = new ArrayList<Bookmark>();
		
		for ( Bookmark bookmark : bookmarks ) {
			
			if ( bookmark instanceof ArticleBookmark ) {
				articles.add(((ArticleBookmark)bookmark).getArticle());
			} else {
				others.add(bookmark);
			}
		}
		
		if ( articles.size() > 0 ) {
			ArticleManager.get().updateArticles(articles, force);
		}
		
		if ( others.size() > 0 ) {
			
			HashMap<String, Bookmark> candidates = new HashMap<String, Bookmark>();
			
			JSONArray platformItems = this.loadPlatformItems();
			
			for ( Bookmark bm : others ) {
				
				File file = bm.getBookmarkFile();
				boolean ready = (file != null && file.exists() && file.length() > 0);
				
				if ( ready ) continue;
				
				int document = bm.getIssueId();
				int page = bm.getPageIdx();
				
				for ( int i = 0 ; i < platformItems.length() ; i++ ) {
					JSONObject obj = platformItems.optJSONObject(i);
					if ( obj == null ) continue;
					
					// find item for article
					String article = obj.optString("articleStr");
					int document_ = obj.optInt("document");
					int page_ = obj.optInt("page");
					
					// A page bookmark matches a platform item with the same document and page and
					// an empty "articleStr". The first such item with a non-empty "thumb" is
					// taken.
					if ( document_ == document && article.equals("") && page_ == page ) {
						
						// find image url
						String thumb = obj.optString("thumb", null);
						
						if ( thumb != null && thumb.length() > 0 ) {
							// Keyed by URL, so when two bookmarks share a thumbnail URL, only the
							// last one keeps the entry.
							candidates.put(thumb, bm);
							break;
						}
					}
				}
			}
			
			if ( candidates.size() > 0 ) {
				new ThumbnailDownloadTask(candidates.entrySet()).executeOnExecutor(executor);
			}
		}
	}

}
