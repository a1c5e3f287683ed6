/*
 * Keeps the interactive objects (crosswords) of one issue's pages, shared through a lazily built
 * singleton. A page is loaded on a single-thread executor, either from its per-page JSON file or,
 * if that is missing or unreadable, by detection from a grayscale copy of the page bitmap. Each
 * result is cached, newly detected objects are written back to JSON, saved per-object state is
 * restored, and an event carries the page to listeners. Drawing goes to the renderers, and the
 * manager tracks the cell being edited so a crossword's state is saved when editing leaves it.
 * State saves run on the same executor, so they run in order with the loads.
 */
package com.obnomex.pdf.interactive.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.PdfTileListener;
import com.obnomex.pdf.engine.PdfTileManager;
import com.obnomex.pdf.engine.PdfView;
import com.obnomex.pdf.interactive.DetectionParams;
import com.obnomex.pdf.interactive.InteractiveObject;
import com.obnomex.pdf.interactive.InteractiveObjectFactory;
import com.obnomex.pdf.interactive.InteractiveObjectIO;
import com.obnomex.pdf.interactive.crosswords.Crossword;
import com.obnomex.pdf.interactive.crosswords.v1.CrosswordDetectorImplV1;

import java.io.File;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Manages interactive objects - detection, rendering, handling/responding to user-input (i.e. touch events) - for all PdfView instances of a single issue
 */
public class InteractiveObjectsManager implements PdfTileListener {

	/***************************************************************************
	 * Constants
	 ***************************************************************************/

	public static final String TAG = "Interactive";
	/**
	 * The data directory sits under the issue's PDF directory and holds one JSON file per page
	 * plus this index file covering every detected page.
	 */
	public static final String INTERACTIVE_OBJECTS_DATA_DIR_NAME = "interactiveObjects";
	public static final String INTERACTIVE_OBJECTS_FILE_NAME = "interactiveObjects.json";

	/**
	 * The state directory sits under the app's base storage rather than the PDF directory; state
	 * file names carry the issue id, so one directory can hold state for several issues.
	 */
	public static final String INTERACTIVE_OBJECTS_STATE_DATA_DIR_NAME = "interactiveObjectsState";
	/**
	 * Posted through EV with the freshly cached InteractivePage once its objects and saved state
	 * are in place.
	 */
	public static final String EV_INTERACTIVE_PAGE_LOADED = "interactiveObjsLoadedForPage";

	/***************************************************************************
	 * InteractiveObjectsManager
	 ***************************************************************************/
	private static InteractiveObjectsManager sharedInstance;

	/**
	 * A single worker thread, so load and save tasks run one at a time in the order they were
	 * queued.
	 */
	protected ExecutorService mExecutor = null;
	protected File mIODataDir;
	protected File mIOStateDataDir;
	protected int mIssueId;
	protected File mPdfDir;

	protected InteractiveObjectFactory mIOFactory;
	/**
	 * Keyed by the 0-based raw page index; writes happen under this object's own lock.
	 */
	protected SparseArray<InteractivePage> mCache;
	/**
	 * Keyed by the 1-based page number and written whole into the index file each time a page is
	 * detected, so it holds every page cached so far.
	 */
	protected HashMap<Integer, List<InteractiveObject>> mCacheForSave;

	/**
	 * The first call builds everything and reads the PDF directory and issue id from
	 * PdfReaderActivity at that moment, so PdfReaderActivity.get() must already return the reader;
	 * later calls return the same instance with those values unchanged.
	 */
	public static InteractiveObjectsManager get() {
		if (sharedInstance == null) {
			sharedInstance = new InteractiveObjectsManager();
			sharedInstance.mExecutor = Executors.newSingleThreadExecutor();

			File pdfDir = PdfReaderActivity.get().getPdfDir();
			sharedInstance.mPdfDir = pdfDir;
			sharedInstance.mIssueId = PdfReaderActivity.get().getPdfIssueId();
			sharedInstance.mIODataDir = new File(pdfDir, INTERACTIVE_OBJECTS_DATA_DIR_NAME);
			sharedInstance.mIOStateDataDir = new File(App.get().getBaseStorageDir(), INTERACTIVE_OBJECTS_STATE_DATA_DIR_NAME);
			// mkdir creates only the last directory level, so this relies on the PDF directory
			// already existing.
			if (!sharedInstance.mIODataDir.exists()) {
				sharedInstance.mIODataDir.mkdir();
			}

			DetectionParams detectionParams = DetectionParams.defaults();
			// NOTE: by default uses version V1 of crossword detection:
			sharedInstance.mIOFactory = new InteractiveObjectFactory(new CrosswordDetectorImplV1(detectionParams));

			sharedInstance.mCache = new SparseArray<InteractivePage>();
			sharedInstance.mCacheForSave = new HashMap<Integer, List<InteractiveObject>>();
			sharedInstance.mDbgRenderer = new DbgRenderer();
			sharedInstance.mRenderer = new InteractiveObjectsRenderer(App.get());
		}
		return sharedInstance;
	}

	/**
	 * File names are 1-based page numbers: raw index 0 maps to "1.json", index 4 to "5.json".
	 */
	protected File getFileForPage(int rawPageIdx) {
		return new File(mIODataDir, (rawPageIdx + 1) + ".json");
	}

	/**
	 * Averages the three low bytes of each packed pixel, ignoring the top (alpha) byte, and stores
	 * the result at [y][x]; bytes 30, 60 and 90 give (30+60+90)/3 = 60.
	 */
	public static int[][] bitmapToGrayscale(Bitmap bitmap) {
		int height = bitmap.getHeight();
		int width = bitmap.getWidth();
		int[][] pixelData = new int[height][width];

		for (int y = 0; y < pixelData.length; y++) {
			for (int x = 0; x < pixelData[y].length; x++) {
				int color = bitmap.getPixel(x, y);
				int red = color & 0xff;
				int green = (color >> 8) & 0xff;
				int blue = (color >> 16) & 0xff;
				int grayScale = (red + green + blue) / 3;
				grayScale &= 0xff;
				pixelData[y][x] = grayScale;
			}
		}

		return pixelData;
	}

	/**
	 * Returns the cached page, or null while it is not loaded; a miss queues a task with no
	 * bitmap, which can only read an existing JSON file, and the result arrives later through
	 * EV_INTERACTIVE_PAGE_LOADED. Each miss queues another task.
	 */
	public InteractivePage getInteractivePage(int rawPageIdx) {
		InteractivePage ret;
		synchronized (mCache) {
			ret = mCache.get(rawPageIdx);
		}
		if (ret == null) {
			mExecutor.execute(new InteractiveObjectsLoadTask(null, rawPageIdx));
		}
		return ret;
	}

	/**
	 * Unlike getInteractivePage, this hands the task the bitmap so detection can run when no JSON
	 * file exists; the early return skips pages already cached.
	 */
	public void processPageImage(Bitmap bmp, int rawPageIdx) {
		if (mCache.get(rawPageIdx) != null) {
			return;
		}

		// The toast is posted through runOnUiThread so this method can be called from a thread
		// other than the UI thread.
		PdfReaderActivity.get().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(PdfReaderActivity.get(), "WAIT - detecting/loading interactive objects...",
						Toast.LENGTH_LONG).show();
			}
		});
		mExecutor.execute(new InteractiveObjectsLoadTask(bmp, rawPageIdx));
	}

	// state file name: <hash>-<issueId>-<page>.json inside the state dir
	static File getStateFile(InteractiveObjectsManager mgr, InteractiveObject interactiveObject) {
		// The cast depends on the InteractivePage constructor having set itself as owner; a hash
		// "abc" on issue 7, raw page 2 gives "abc-7-3.json".
		InteractivePage parent = (InteractivePage) interactiveObject.getOwner();
		StringBuilder sb = new StringBuilder(interactiveObject.getHashString())
				.append('-')
				.append(parent.issueId)
				.append('-')
				.append(parent.rawPageIdx + 1)
				.append(".json");
		File f = new File(mgr.mIOStateDataDir, sb.toString());

		// The state directory is created lazily here, with any missing parents, before a caller
		// writes into it.
		if (!mgr.mIOStateDataDir.exists() || !mgr.mIOStateDataDir.isDirectory()) {
			mgr.mIOStateDataDir.mkdirs();
		}

		return f;
	}

	protected void saveInteractiveObjectState(InteractiveObject ob) {
		mExecutor.execute(new InteractiveObjectStateSaveTask(ob));
	}

	protected void saveInteractivePageState(InteractivePage page) {
		mExecutor.execute(new InteractivePageStateSaveTask(page, false));
	}

	/**
	 * Returns false when no cell is being edited, leaving exit to the caller; otherwise it queues
	 * a save of the edited crossword's whole page, and that task ends the process after writing.
	 */
	public boolean saveOnExit() {
		if (mCurrEditedCell == null) {
			return false;
		}

		InteractivePage page = (InteractivePage) mCurrEditedCell.getParentCrossword().getOwner();
		mExecutor.execute(new InteractivePageStateSaveTask(page, true));
		return true;
	}

	/***************************************************************************
	 * InteractiveObjectsManager - Classes
	 ***************************************************************************/
	public class InteractivePage {

		public final int issueId;
		public final int rawPageIdx;
		public final List<InteractiveObject> objects;

		/**
		 * Setting the owner on each object is what lets getStateFile find the issue id and page
		 * number for that object.
		 */
		protected InteractivePage(int issueId, int rawPageIdx, List<InteractiveObject> objects) {
			this.issueId = issueId;
			this.rawPageIdx = rawPageIdx;
			this.objects = objects;
			for (InteractiveObject obj : objects) {
				obj.setOwner(this);
			}

		} // end of constructor

		/**
		 * Forwards the page size to each object so its scaled coordinates line up with the drawn
		 * page.
		 */
		public void setupScale(int pageWidth, int pageHeight) {
			for (InteractiveObject obj : objects) {
				obj.setupScale(pageWidth, pageHeight);
			}
		}

		/**
		 * Hit test that keeps only crossword objects; it returns an empty list when nothing
		 * matches.
		 */
		public List<InteractiveObject> objectsAtScaledCoords(float scaledX, float scaledY, boolean includeBorder) {
			ArrayList<InteractiveObject> ret = new ArrayList<InteractiveObject>();
			for (InteractiveObject obj : objects) {
				if (obj.containsScaledCoords(scaledX, scaledY, includeBorder)) {
					if (obj.getType() == InteractiveObject.TYPE.CROSSWORD) {
						ret.add(obj);
					}
				}
			}
			return ret;
		}

		/**
		 * Only the canvas and the object list are used; the debug overlay is drawn first so the
		 * normal rendering lands on top of it.
		 */
		public void draw(Canvas canvas, PdfView pdfView, boolean isShowMiniMap, boolean isZoomedIn,
				boolean debugMs) {
			if (mDbgEnabled) {
				mDbgRenderer.drawObjects(canvas, objects);
			}
			mRenderer.drawObjects(canvas, objects);
		}

	} // end of class InteractivePage

	public class InteractiveObjectsLoadTask implements Runnable {

		/**
		 * Null for loads started from getInteractivePage; set to null after use so the task stops
		 * holding the bitmap.
		 */
		protected Bitmap mBitmap;
		protected int mRawPageIdx;

		public InteractiveObjectsLoadTask(Bitmap bitmap, int rawPageIdx) {
			mBitmap = bitmap;
			mRawPageIdx = rawPageIdx;
		}

		private void handleLoadedObjects(List<InteractiveObject> objs, boolean savetofile) {
			// Runs on the executor thread. Cache writes and the read in getInteractivePage are
			// guarded by mCache's lock, but the read in processPageImage is not.
			InteractivePage ip = new InteractivePage(mIssueId, mRawPageIdx, objs);
			synchronized (mCache) {
				mCache.put(mRawPageIdx, ip);
				// Uses rawPageIdx + 1 so the index file's keys match the 1-based per-page file
				// names.
				mCacheForSave.put(ip.rawPageIdx + 1, ip.objects);
			}

			// Only freshly detected objects are written: the page's own file plus the whole index
			// rebuilt from mCacheForSave.
			if (savetofile) {
				InteractiveObjectIO.saveObjectsToJsonFile(getFileForPage(mRawPageIdx), objs);
				InteractiveObjectIO.saveInteractiveObjects(new File(mIODataDir, INTERACTIVE_OBJECTS_FILE_NAME),
						mCacheForSave);
			}

			// load obj state
			for (int i = 0; i < objs.size(); i++) {
				InteractiveObject obj = objs.get(i);
				File state = getStateFile(InteractiveObjectsManager.this, obj);
				// Objects without a readable state file keep the state they were loaded or
				// detected with.
				if (state.exists() && state.canRead()) {
					obj.stateFromJson(InteractiveObjectIO.loadJsonFile(state));
				}
			}

			mBitmap = null;
			EV.post(EV_INTERACTIVE_PAGE_LOADED, ip);
		}

		@Override
		public void run() {
			// An existing page file wins; detection runs only when the file is absent or failed to
			// parse.
			try {
				File file = getFileForPage(mRawPageIdx);
				if (file.exists()) {
					List<InteractiveObject> objs = InteractiveObjectIO.loadObjectsFromFile(file, mIOFactory);
					if (objs != null) {
						handleLoadedObjects(objs, false);
						return;
					} else {
						// A null result means the file could not be parsed; deleting it lets a
						// later task that has a bitmap detect the page again.
						file.delete(); // error - delete it
					}
				}

				// Tasks queued by getInteractivePage end here when no page file exists, so the
				// page stays uncached.
				if (mBitmap == null) {
					// no page image to detect from
					return;
				}

				// detect, save
				int[][] grayscale = bitmapToGrayscale(mBitmap);
				// The bitmap is released before detection, which only needs the grayscale array.
				mBitmap = null;
				List<InteractiveObject> objs = mIOFactory.detectObjects(grayscale);
				handleLoadedObjects(objs, true);
			} catch (Throwable t) {
				Log.e(TAG, "InteractiveObjectsLoadTask.run()", t);
			}
		}
	} // end of class InteractiveObjectsLoadTask

	public class InteractivePageStateSaveTask implements Runnable {
		protected InteractivePage mIPage;
		protected boolean mIsSaveOnExit = false;

		public InteractivePageStateSaveTask(InteractivePage ipage, boolean isSaveOnExit) {
			mIPage = ipage;
			mIsSaveOnExit = isSaveOnExit;
		}

		@Override
		public void run() {
			try {
				// Writes one state file per object on the page, named by getStateFile.
				for (int i = 0; i < mIPage.objects.size(); i++) {
					InteractiveObject ob = mIPage.objects.get(i);
					File target = InteractiveObjectsManager.getStateFile(InteractiveObjectsManager.this, ob);
					InteractiveObjectIO.saveObjectStateToJsonFile(target, ob);
				}
			} catch (Throwable th) {
				th.printStackTrace();
			}

			// Sits outside the try, so an exit-time save ends the process even when writing state
			// threw.
			if (mIsSaveOnExit)
				System.exit(0); // finish application after save on exit

		}
	}

	public class InteractiveObjectStateSaveTask implements Runnable {

		protected InteractiveObject[] mIObjs;

		/**
		 * Varargs, so one object or several can be saved in a single queued task.
		 */
		public InteractiveObjectStateSaveTask(InteractiveObject... obs) {
			mIObjs = obs;
		}

		@Override
		public void run() {
			try {
				for (int i = 0; i < mIObjs.length; i++) {
					InteractiveObject ob = mIObjs[i];
					File f = InteractiveObjectsManager.getStateFile(InteractiveObjectsManager.this, ob);
					InteractiveObjectIO.saveObjectStateToJsonFile(f, ob);
				}

			} catch (Throwable th) {
				th.printStackTrace();
			}
		}
	}

	/***************************************************************************
	 * InteractiveObjectsManager - Rendering
	 ***************************************************************************/
	protected DbgRenderer mDbgRenderer;
	/**
	 * When true, InteractivePage.draw adds the DbgRenderer overlay.
	 */
	protected boolean mDbgEnabled = false;
	protected InteractiveObjectsRenderer mRenderer;

	/**
	 * Types with no entry read as not highlighted.
	 */
	protected HashMap<InteractiveObject.TYPE, Boolean> mHighlightObjectsByType = new HashMap<InteractiveObject.TYPE, Boolean>();

	public boolean isIOTypeHighlighted(InteractiveObject.TYPE ioType) {
		if (mHighlightObjectsByType.containsKey(ioType)) {
			return mHighlightObjectsByType.get(ioType).booleanValue();
		}
		return false;
	}

	public void setIOTypeHighlighted(InteractiveObject.TYPE ioType, boolean highlight) {
		mHighlightObjectsByType.put(ioType, highlight);
	}

	public boolean isDebugEnabled() {
		return mDbgEnabled;
	}

	public void setDebugEnabled(boolean dbgEnabled) {
		mDbgEnabled = dbgEnabled;
	}

	/***************************************************************************
	 * InteractiveObjectsManager - Input Handling(Taps/Clicks...)
	 ***************************************************************************/
	protected Crossword.Cell mCurrEditedCell;
	protected Crossword.WORD_DIRECTION mCurrEditDirectionChangeArrow;

	/**
	 * Saves the previous cell's crossword when editing moves to another crossword or ends (cell
	 * null); moving within the same crossword saves nothing. The renderer gets the same cell and
	 * arrow for its next draw.
	 */
	public void markEditedCell(Crossword.Cell cell, Crossword.WORD_DIRECTION directionChangeArrow) {
		if (mCurrEditedCell != null) {
			boolean save = true;
			if (cell != null) {
				Crossword w1 = mCurrEditedCell.getParentCrossword();
				Crossword w2 = cell.getParentCrossword();
				if (w1 == w2) {
					save = false;
				}
			}
			if (save)
				saveInteractiveObjectState(mCurrEditedCell.getParentCrossword());
		}

		mCurrEditedCell = cell;
		mCurrEditDirectionChangeArrow = directionChangeArrow;
		mRenderer.markEditedCell(cell, directionChangeArrow);
	}

	@Override
	public void onTileAvailable(PdfTileManager.Tile tile, boolean isScaled) {

	}

}
