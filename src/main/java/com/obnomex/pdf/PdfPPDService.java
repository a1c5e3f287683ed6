/*
 * Runs a background service that brings each page of a paged PDF issue to disk. Requests arrive as
 * intents built by the static helpers, and onStartCommand turns them into PPDTask objects in a
 * shared list. One TaskWorker thread takes tasks in sorted order until the list is empty, and then
 * the service stops itself. A verification task loads the pages map and queues a download task for
 * each page that fails verifyAndPreparePage; a download task fetches that page's part zip over
 * HTTP, unpacks it into the pdf directory, possibly in two levels, and re-verifies the page. After
 * each task, a broadcast keyed by the directory's name sends the available-page flags to any
 * PPDBroadcastReceiver.
 */
package com.obnomex.pdf;

import com.obnomex.util.download.zip.ZipDir;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.PowerManager;

import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.Settings;
import com.obnomex.pdf.engine.PPDPagesMap;
import com.obnomex.pdf.engine.PPDPagesMap.PPDPage;
import com.obnomex.util.FilesUtil;
import com.obnomex.util.HttpHelper;
import com.obnomex.util.download.zip.ZipDlManager;
import com.obnomex.util.download.zip.ZipDownload;
import com.obnomex.util.download.zip.ZipDownloadCompletedListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import okhttp3.Request;
import okhttp3.Response;

public class PdfPPDService extends Service {

	public static final boolean DBG = false;
	public static final boolean FLOG = false;
	
	public static final String TAG = PdfPPDService.class.getSimpleName();
	
	/**
	 * Intent extra keys shared by the static request helpers and onStartCommand; the
	 * page-available and available-pages keys travel the other way, in the broadcasts read by
	 * PPDBroadcastReceiver.
	 */
	public static final String PPD_PDF_DIR_PATH_EXTRA = "ppdPdfDirPath";
	public static final String PPD_NETWORK_ACTIVE_EXTRA = "ppdNetworkActive";
	public static final String PPD_FLAG_IS_OPENED_EXTRA = "ppdFlagIsOpened";
	public static final String PPD_FLAG_CANCEL_EXTRA = "ppdFlagCancel";
	public static final String PPD_CURRENT_PAGES_EXTRA = "ppdCurrentPages";
	public static final String PPD_URL_TEMPLATE_EXTRA = "ppdUrlTemplate";
	public static final String PPD_URL_SECURE_DOWNLOAD = "ppdSecureDownload";
	public static final String PPD_AKAMAI_URL_TEMPLATE_EXTRA = "ppdAkamaiUrlTemplate";
	public static final String PPD_PAGE_AVAILABLE_EXTRA = "ppdNewPageAvailable";
	public static final String PPD_AVAILABLE_PAGES_EXTRA = "ppdAvailablePages";
	public static final String PPD_PAGE_COUNT_EXTRA = "ppdPageCount";
	
	public static final String PAGES_MAP_FILE = "PagesMap.json";
	
	/**
	 * Base order for pages named in requestDownloadCurrentPages: the n-th valid page gets -10000 +
	 * n, so within one pdf dir these pages sort ahead of the verification task's order of -1.
	 */
	public static final int PPD_CURRENT_PAGE_ORDER = -10000;
	
	/**
	 * Shared by every instance and replaceable through setCustomPagesMapFactory; loadPagesMap
	 * answers null while it is null.
	 */
	private static PdfPPDPagesMapFactory pagesMapFactory = new PdfPPDPagesMapFactory();
	
	/**
	 * Directory of the issue marked as opened; compareTo puts its tasks ahead of other
	 * directories' tasks, and it is cleared whenever the list drains.
	 */
	private File currentPdfDir; 
	/**
	 * Non-null while a worker is expected to be taking tasks; it is set and cleared only under the
	 * service monitor, so putTask starts a new thread once getNextTask or a cancel has dropped the
	 * old one.
	 */
	private TaskWorker workerThread = null;
	/**
	 * Pending tasks, changed only inside methods or blocks synchronized on this service;
	 * getNextTask sorts the list before each removal.
	 */
	private List<PPDTask> tasks = new LinkedList<PPDTask>();
	protected PowerManager.WakeLock mWakeLock;

	/* *********************************************************************************************************************************
	 * PARTS ZIPS DOWNLOAD
	 ********************************************************************************************************************************* */
	
	/**
	 * Network download completed. Dispatch unzipping and page by page PDF build 
	 */
	public static class PPDPartsDownload implements ZipDownloadCompletedListener {
		
		/**
		 * Request arguments kept until the zip download finishes, then passed unchanged to the
		 * verification request.
		 */
		private File pdfDir;
		private String urlTemplate;
		private String akamaiUrlTemplate;
		private boolean secureDownload;
		private boolean opened;
		
		public PPDPartsDownload(File pdfDir, String akamaiUrlTemplate, String urlTemplate, boolean secureDownload, boolean opened) {
			this.pdfDir = pdfDir;
			this.urlTemplate = urlTemplate;
			this.akamaiUrlTemplate = akamaiUrlTemplate;
			this.secureDownload = secureDownload;
			this.opened = opened;
		}

		@Override
		public void onZipDownloadCompleted(ZipDownload download) {
			// Only a zip directory whose status is STATUS_READY starts a verification pass, sent
			// with the application context; any other status queues nothing.
			if (download.getZipDir().getStatus() == ZipDir.STATUS_READY) {
				PdfPPDService.requestVerifyAndDownloadPagePdfs(App.get(), pdfDir, akamaiUrlTemplate, urlTemplate, secureDownload, opened);
			}
		}
		
	}

	/* *********************************************************************************************************************************
	 * SERVICE API
	 ********************************************************************************************************************************* */

	/**
	 * Cancels ppd tasks for particular pdf
	 * @param context
	 * @param pdfDir
	 */
	public static void cancelRequests(Context context, File pdfDir) {
		// Routes the cancel through onStartCommand so it runs on the service instance that owns
		// the queue; any failure, such as a null pdfDir, is swallowed.
		try {
			Intent i = new Intent(context.getApplicationContext(), PdfPPDService.class);
			i.putExtra(PdfPPDService.PPD_PDF_DIR_PATH_EXTRA, pdfDir.getAbsolutePath());
			i.putExtra(PdfPPDService.PPD_FLAG_CANCEL_EXTRA, true);
			context.startService(i);
		} catch (Throwable e) {}
	}

	/**
	 * Returns file used to store part zip file for particular page
	 * @param pdfDir
	 * @param pageNo
	 * @return
	 */
	public static File getPartZipFile(File pdfDir, int pageNo) {
		// Part zips are named by page number inside the pdf directory, so page 12 becomes 12.zip;
		// downloadPage appends to this file and deletes it after unpacking or on failure.
		return new File(pdfDir, pageNo + ".zip");
	}

	/**
	 * Returns file used to store temp pdf file for particular page
	 * @param pdfDir
	 * @param pageNo
	 * @return
	 */
	public static File getTmpPartPdfFile(File pdfDir, int pageNo) {
		return new File(pdfDir, pageNo + ".tmppdf");
	}

	/**
	 * Returns PagesMap for particular pdf
	 * @param pdfDir
	 * @return
	 */
	public static PPDPagesMap loadPagesMap(File pdfDir) {
		return pagesMapFactory == null ? null : pagesMapFactory.loadPagesMap(pdfDir);
	}
	
	/**
	 * Listener interface
	 *
	 */
	public static interface PPDListener {
		/**
		 * index is pageNo minus one; a verification broadcast carries no page number, so pageNo is
		 * -1 and index is -2.
		 */
		public void ppdPagePdfReady(int pageNo, int index, boolean[] pages);
	}
	
	private static String getTaskActionName(Context context, File pdfDir) {
		// The action is the package name plus the directory's last path segment, so receivers
		// match tasks by directory name only, not by full path.
		return context.getPackageName() + ".PPDaction." + pdfDir.getName();
	}
	
	public static class PPDBroadcastReceiver extends BroadcastReceiver {
		/**
		 * Held weakly so that a registered receiver does not keep the listener alive; once the
		 * listener is collected, the next broadcast unregisters the receiver.
		 */
		WeakReference<PPDListener> listenerRef = null;
		
		public PPDBroadcastReceiver(PPDListener listener) {
			if (listener != null) {
				listenerRef = new WeakReference<PPDListener>(listener);
			}
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			int pageNo = intent.getIntExtra(PPD_PAGE_AVAILABLE_EXTRA, -1);
			int index = pageNo - 1;
			boolean pages[] = intent.getBooleanArrayExtra(PPD_AVAILABLE_PAGES_EXTRA);
			if (listenerRef != null && listenerRef.get() != null) {
				try {
					// A listener that throws also makes the receiver unregister itself, so it gets
					// no further page updates.
					listenerRef.get().ppdPagePdfReady(pageNo, index, pages);
				} catch (Throwable e) {
					try {
						context.unregisterReceiver(this);
					} catch (Throwable e2) {}
				}
			} else {
				try {
					context.unregisterReceiver(this);
				} catch (Throwable e) {}
			}
		}
	}
	
	public static PPDBroadcastReceiver registerPPDBroadcastReciever (Context context, File pdfDir, PPDListener listener) {
		PPDBroadcastReceiver receiver = new PPDBroadcastReceiver(listener);
		context.registerReceiver(receiver, new IntentFilter(getTaskActionName(context, pdfDir)));
		return receiver;
	}
	
	public static void requestCancelAllTasks(Context context) {
		try {
			Intent i = new Intent(context.getApplicationContext(), PdfPPDService.class);
			// This sentinel path is matched in onStartCommand before any File is built, so no
			// directory is made from it.
			i.putExtra(PPD_PDF_DIR_PATH_EXTRA, "CANCEL_ALL_TASKS");
			i.putExtra(PPD_FLAG_CANCEL_EXTRA, true);
			context.startService(i);
		} catch (Throwable e) {}
	}
	
	public static void requestVerifyAndDownloadPagePdfs(Context context, File pdfDir, String akamaiUrlTemplate, String pageUrlTemplate, boolean secureDownload, boolean isCurrentIssue) {
		try {
			Intent i = new Intent(context.getApplicationContext(), PdfPPDService.class);
			i.putExtra(PPD_PDF_DIR_PATH_EXTRA, pdfDir.getAbsolutePath());
			i.putExtra(PPD_URL_TEMPLATE_EXTRA, pageUrlTemplate);
			i.putExtra(PPD_URL_SECURE_DOWNLOAD, secureDownload);
			// The alternate template is optional; when it is absent, the task reads null and
			// downloadPage tries only the main template.
			if (akamaiUrlTemplate != null) {
				i.putExtra(PPD_AKAMAI_URL_TEMPLATE_EXTRA, akamaiUrlTemplate);
			}
			// Marking the request as the opened issue makes onStartCommand set currentPdfDir,
			// which moves this directory's tasks to the front of the queue.
			i.putExtra(PPD_FLAG_IS_OPENED_EXTRA, isCurrentIssue);
			i.putExtra(PPD_FLAG_CANCEL_EXTRA, false);
			context.startService(i);
		} catch (Throwable e) {}
	}
	
	public static void requestDownloadCurrentPages(Context context, File pdfDir, String akamaiUrlTemplate, String pageUrlTemplate, boolean secureDownload, int[] currentPages) {
		// A null page list would otherwise turn the intent into a full verification request in
		// onStartCommand.
		if (currentPages == null || currentPages.length == 0) return;
		try {
			Intent i = new Intent(context.getApplicationContext(), PdfPPDService.class);
			i.putExtra(PPD_PDF_DIR_PATH_EXTRA, pdfDir.getAbsolutePath());
			i.putExtra(PPD_URL_TEMPLATE_EXTRA, pageUrlTemplate);
			i.putExtra(PPD_URL_SECURE_DOWNLOAD, secureDownload);
			if (akamaiUrlTemplate != null) {
				i.putExtra(PPD_AKAMAI_URL_TEMPLATE_EXTRA, akamaiUrlTemplate);
			}
			i.putExtra(PPD_FLAG_IS_OPENED_EXTRA, true);
			i.putExtra(PPD_FLAG_CANCEL_EXTRA, false);
			i.putExtra(PPD_CURRENT_PAGES_EXTRA, currentPages);
			context.startService(i);

		} catch (Throwable e) {}
	}
	/**
	 * Sets the factory for the pages maps, one per application or library
	 * @param factory
	 */
	public static void setCustomPagesMapFactory(PdfPPDPagesMapFactory factory) {
		// Takes effect on every later loadPagesMap call, including queued tasks whose map is not
		// loaded yet.
		pagesMapFactory = factory;
	}


	/* *********************************************************************************************************************************
	 * SERVICE IMPLEMENTATION
	 ********************************************************************************************************************************* */

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			// The directory path doubles as the command, and the cancel-all sentinel is checked
			// first; a missing extra throws here, and the intent is dropped with START_NOT_STICKY.
			String pdfPath = intent.getStringExtra(PdfPPDService.PPD_PDF_DIR_PATH_EXTRA);
			if (pdfPath.equals("CANCEL_ALL_TASKS")) {
				cancelAllTasks();
				return Service.START_NOT_STICKY;
			}
						
			File pdfDir = new File(pdfPath);
			boolean currentIssue = intent.getBooleanExtra(PdfPPDService.PPD_FLAG_IS_OPENED_EXTRA, false);
			if (currentIssue) {
				currentPdfDir = pdfDir;
			}
			// Three outcomes: a cancel flag wins; otherwise an explicit page list queues download
			// tasks; otherwise one verification task is queued for the directory.
			int[] pagesToTask = intent.getIntArrayExtra(PdfPPDService.PPD_CURRENT_PAGES_EXTRA);
			if (intent.getBooleanExtra(PdfPPDService.PPD_FLAG_CANCEL_EXTRA, false)) {
				cancelTasks(pdfDir);
			} else if (pagesToTask != null) {
				PPDTask template = null;
				// Reusing the first queued task for the same directory as a template carries over
				// its URL templates and any pages map it has already loaded.
				synchronized (this) {
					for(PPDTask task : tasks) {
						if (task.pdfDir != null && task.pdfDir.equals(pdfDir)) {
							template = task;
							break;
						}
					}
				}
				if (template == null) {
					template = new PPDTask(pdfDir, 
					intent.getStringExtra(PdfPPDService.PPD_URL_TEMPLATE_EXTRA),
					intent.getStringExtra(PdfPPDService.PPD_AKAMAI_URL_TEMPLATE_EXTRA),
					intent.getBooleanExtra(PPD_URL_SECURE_DOWNLOAD, false));
				}
				int index = 0;
				// Negative page numbers are skipped without using up an order slot; e.g. {5, -1,
				// 7} queues page 5 at -10000 and page 7 at -9999.
				for(int pn : pagesToTask) {
					if (pn > -1) {
						PPDTask task = new PPDTask(template, pn, index + PPD_CURRENT_PAGE_ORDER);
						putTask(task);
						index++;
					}
				}
			} else {
				putTask (new PPDTask(pdfDir, 
						intent.getStringExtra(PdfPPDService.PPD_URL_TEMPLATE_EXTRA),
						intent.getStringExtra(PdfPPDService.PPD_AKAMAI_URL_TEMPLATE_EXTRA),
						intent.getBooleanExtra(PPD_URL_SECURE_DOWNLOAD, false))
					);
			}
			// Each accepted request renews the wake lock; START_STICKY asks the system to recreate
			// the service if it is killed while work is queued.
			requestWakeLock();
			return Service.START_STICKY;
		} catch (Throwable e) {}
		return Service.START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	synchronized public void cancelTasks(File pdfDir) {
		if (pdfDir == null) return;
		// Iterating a copy lets matching tasks be removed from the live list; a task the worker
		// has already taken runs to its end.
		ArrayList<PPDTask> tasksCopy = new ArrayList<PPDTask>(tasks);
		for(PPDTask task : tasksCopy) {
			if (task.pdfDir != null && pdfDir.equals(task.pdfDir)) {
				tasks.remove(task);
			}
		}
		// An empty list means no work is left, so the worker reference and current issue are reset
		// and the service stops itself; a later putTask starts a new worker.
		if (tasks.isEmpty()) {
			workerThread = null;
			currentPdfDir = null;
			stopSelf();
		}
	}
	synchronized public void cancelAllTasks() {
		ArrayList<PPDTask> tasksCopy = new ArrayList<PPDTask>(tasks);
		for(PPDTask task : tasksCopy) {
			tasks.remove(task);
		}
		if (tasks.isEmpty()) {
			workerThread = null;
			currentPdfDir = null;
			stopSelf();
		}
	}

	synchronized public PPDTask getNextTask() {
		// Clearing workerThread under the same lock that putTask uses means a task added after
		// this point starts a new worker instead of waiting with none.
		if (tasks.isEmpty()) {
			workerThread = null;
			currentPdfDir = null;
			stopSelf();
			return null;
		} else {
			// The list is sorted on each fetch because new tasks and a changed currentPdfDir can
			// change the order; the head is the task that runs next.
			if (tasks.size() > 1) {
				Collections.sort(tasks);
			}
			return tasks.remove(0);
		}
	}

	synchronized public void putTask (PPDTask task) {
		// Duplicates by equals (same service, kind, directory, page and order) are dropped; a task
		// that re-queues itself after the worker removed it is accepted again.
		if (!tasks.contains(task)) {
			tasks.add(task);
		}
		if (workerThread == null && !tasks.isEmpty()) {
			workerThread = new TaskWorker();
		}
	}

	private class TaskWorker extends Thread {

		public TaskWorker() {
			super();
			// The thread starts itself from the constructor, so creating a TaskWorker is enough to
			// begin draining the queue.
			this.start();
		}

		@Override
		public void run() {
			while (true) {
				try {
					// The loop ends only when getNextTask finds the list empty; a Throwable from a
					// task is swallowed and the next task is taken.
					PPDTask task = getNextTask();
					if (task == null) {
						return;
					} else {
						System.currentTimeMillis();
						task.processTask();
					}
				} catch (Throwable e) {}
			}
		}
	}


	private class PPDTask implements Comparable {
		
		boolean isDownloadTask = false;
		/**
		 * One budget for both download and unpack failures of this task object; each failure
		 * decrements it and re-queues the task while it stays positive, so at most five attempts
		 * are made.
		 */
		int trialsLeft = 5;
		
		File pdfDir;
		String urlTemplate;
		String akamaiUrlTemplate;
		int pageNo;
		int order;
		boolean secureDownload;
		
		/**
		 * Loaded by the verification task and handed to each download task it creates, so they
		 * share one map; a download task without a map loads one lazily.
		 */
		PPDPagesMap pagesMap;
		
		/**
		 * Request verification 
		 * @param pdfDir
		 * @param urlTemplate
		 */
		protected PPDTask(File pdfDir, String urlTemplate, String akamaiTemplate, boolean secureDownload) {
			isDownloadTask = false;
			this.pdfDir = pdfDir;
			this.urlTemplate = urlTemplate;
			this.akamaiUrlTemplate = akamaiTemplate;
			this.pageNo = -1;
			this.order = -1;
			this.secureDownload = secureDownload;
		}
		
		/**
		 * Request page downloading
		 * @param t
		 * @param pageNo
		 * @param order
		 */
		protected PPDTask(PPDTask t, int pageNo, int order) {
			isDownloadTask = true;
			this.pdfDir = t.pdfDir;
			this.urlTemplate = t.urlTemplate;
			this.akamaiUrlTemplate = t.akamaiUrlTemplate;
			this.secureDownload = t.secureDownload;
			this.pageNo = pageNo;
			this.order = order;
			this.pagesMap = t.pagesMap;
		}
		
		protected boolean processTask() {
			try {
				boolean result;
				if (isDownloadTask) {
					result = downloadPage();
				} else {
					// Each page that fails verifyAndPreparePage gets its own download task,
					// ordered by that page's own order value.
					pagesMap = loadPagesMap(this.pdfDir);
					if (pagesMap == null) return false;
					
					for(int i = 0; i < pagesMap.getPageCount(); i++) {
						PPDPage page = pagesMap.getPageAt(i);
						if (!page.verifyAndPreparePage()) {
							putTask(new PPDTask(this, page.getPageNo(), page.getOrder()));
						}
					}
					result = true;
				}
				// Listeners are notified after every task that got a pages map, whether or not the
				// page became ready.
				notifyPageReady();
				return result;
			} catch (Throwable e) {}
			return false;
		}

		protected void notifyPageReady() {
			Intent broadcastIntent = new Intent(PdfPPDService.getTaskActionName(getApplicationContext(), pdfDir));
			// Setting the package limits delivery to this app's receivers.
			broadcastIntent.setPackage(getPackageName());
			if (isDownloadTask)
				broadcastIntent.putExtra(PPD_PAGE_AVAILABLE_EXTRA,  pageNo);
			broadcastIntent.putExtra(PPD_AVAILABLE_PAGES_EXTRA, pagesMap.getPagesAvailable());
			getApplicationContext().sendBroadcast(broadcastIntent);
		}
		
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			PPDTask other = (PPDTask) obj;
			// Tasks belong to one service instance, so a task from another instance never equals
			// this one.
			if (!(PdfPPDService.this.equals(other.outerService()))) {
				return false;
			}
			if (isDownloadTask != other.isDownloadTask) {
				return false;
			}
			if (pdfDir == null) {
				if (other.pdfDir != null)
					return false;
			} else if (!pdfDir.equals(other.pdfDir))
				return false;
			if (pageNo != other.pageNo) {
				return false;
			}
			if (order != other.order) {
				return false;
			}
			return true;
		}

		private PdfPPDService outerService() {
			return PdfPPDService.this;
		}

		/**
		 * Mixes the same fields as equals except order, which equal tasks share anyway; 1231 and
		 * 1237 are the values Boolean.hashCode uses.
		 */
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + PdfPPDService.this.hashCode();
			result = prime * result + (isDownloadTask ? 1231 : 1237);
			result = prime * result + ((pdfDir == null) ? 0 : pdfDir.hashCode());
			result = prime * result + pageNo;
			return result;
		}
		
		/**
		 * Tasks should be ordered by pdf dir: firstly related to the opened issue, secondly other issues
		 * pages in each issue should be ordered - first of all current requested pages
		 */
		@Override
		public int compareTo(Object another) {
			PPDTask anotherTask = (PPDTask) another;
			int result = 0;
			// Within one dir tasks sort by order, lowest first; across dirs the current issue
			// comes first and other pairs are ordered by their pdf dir.
			if (this.pdfDir.equals(anotherTask.pdfDir)) {
				// e.g. a current page at -10000 compared with a page at order 3 gives -10003, so
				// the current page comes first.
				result = this.order - anotherTask.order;
			} else {
				boolean thisCurrent = this.pdfDir.equals(currentPdfDir); 
				boolean anotherCurrent = anotherTask.pdfDir.equals(currentPdfDir);
				if (thisCurrent && (!anotherCurrent)) {
					result = -1;
				} else if (anotherCurrent && (!thisCurrent)) {
					result = 1;
				} else {
					// Two directories that are not the current issue fall back to File.compareTo,
					// which orders them by path.
					result = this.pdfDir.compareTo(anotherTask.pdfDir);
				}
			}
			return result;
		}
		/**
		 * Downloads the part zip of the requested page and unpacks it into the pdf dir
		 * @return
		 */
		private boolean downloadPage() {
			if (pagesMap == null) {
				// A download task queued without a map, as from requestDownloadCurrentPages, loads
				// the map here and first runs verifyAndPreparePage on every page.
				pagesMap = PdfPPDService.loadPagesMap(pdfDir);
				if (pagesMap == null) return false;
				for(int i = 0; i < pagesMap.getPageCount(); i++) {
					PPDPage page = pagesMap.getPageAt(i);
					page.verifyAndPreparePage();
				}
			}
			PPDPage page = pagesMap.getPage(pageNo);
			if (page == null) {
				return false;
			}
			// A page that is already in place counts as success without any network request.
			if (page.isPdfDataReady()) return true;
			boolean downloadCompleted = false;
			FileOutputStream zos = null;
			InputStream streamIn = null;
			File partZip = null;
			byte [] buff = new byte[1024 * 128];
			try {
				partZip = getPartZipFile(pdfDir, pageNo);
				List<String> urlsToTry = new ArrayList<String>();
				// The optional alternate template is tried first and the main template second;
				// String.format puts the page number into each.
				if (akamaiUrlTemplate != null) {
					urlsToTry.add(String.format(akamaiUrlTemplate, pageNo));
				}
				urlsToTry.add(String.format(urlTemplate, pageNo));
				
				// set once a server answered with an HTTP error
				boolean akamaiFailed = false;
				// The first URL that answers below 400 and streams to the end wins; an exception
				// deletes the partial file, so the next URL starts from zero.
				for(String tryUrl : urlsToTry) {
					try {
						// The length is read on each attempt; a leftover file from an earlier run
						// gives a non-zero size and a Range request, and the stream opens in
						// append mode to add to it.
						long fileSizeDownloaded = partZip.length();
						if(!partZip.exists()) {
							partZip.createNewFile();
						}
						zos = new FileOutputStream(partZip, true);
						Request request = null;
						if (secureDownload) {
							// Secure mode switches to https and adds the device, app and sign-on
							// ids; the separator depends on the query, so a/b gets ?UDID=, a/b?x=1
							// gets &UDID=, and a/b? gets UDID= directly.
							String https = tryUrl.replace("http://", "https://");
							String udid = Settings.get().getUDID();
							String appId = Settings.get().getAppId();
							String sso = Settings.get().getP4PSsoId();
							String httpsl;
							if (!https.contains("?")) {
								httpsl = https +  "?UDID=" + udid;
							} else if (!(https.endsWith("?") || https.endsWith("&"))) {
								httpsl = https + "&UDID=" + udid;
							} else {
								httpsl = https + "UDID=" + udid;
							}
							httpsl += "&APPID=" + appId;
							httpsl += "&SSOID=" + (sso == null ? "" : sso);
							tryUrl = httpsl;
							// The flag tells the next server that an earlier URL answered with an
							// HTTP error; it is added only in secure mode, and a connection
							// exception does not set it.
							if (akamaiFailed) {
								tryUrl += "&AKAMAIFAILED=1";
							}
						}
						Request.Builder reqb = new Request.Builder().url(tryUrl);
						reqb.header("User-Agent", C.get.getHttpUserAgent());
						if (fileSizeDownloaded > 0) {
							if (ZipDlManager.DBG)
								partZip.getParentFile().getName();
							reqb.header("Range", "bytes=" + fileSizeDownloaded + "-");
						} else {
							if (ZipDlManager.DBG)
								partZip.getParentFile().getName();
						}
						request = reqb.build();
						Response response = HttpHelper.getAuthorizedHttpClient(C.get.HTTP_USERNAME, C.get.HTTP_PASSWORD).newCall(request).execute();
						int httpStatus = response.code();
						// Any status below 400 counts as success, including a 206 answer to the
						// Range request.
						if (httpStatus < 400) {
							streamIn = response.body().byteStream();
							int bytesRead = streamIn.read(buff);
							while (bytesRead > 0) {
								zos.write(buff, 0, bytesRead);
								try {
									Thread.sleep(5);
								} catch (Exception e) {}
								// The loop stops on a count of zero or less; chunks pass through
								// the 128 KB buffer.
								bytesRead = FilesUtil.readStreamToFillBuffer(streamIn, buff);
							}
							downloadCompleted = true;
							break;
						} else {
							// Marking the failure before throwing lets the next URL carry the
							// flag; the catch below deletes the file.
							akamaiFailed = true;
							throw new Exception("Bad HTTP response-" + httpStatus + " " + response.message());
						} 
					} catch (Exception e) {
						partZip.delete();
					}  finally {
						try {
							zos.close();
						} catch (Exception e) {}
						try {
							streamIn.close();
						} catch (Exception e) {
						}
					}
				}
				boolean readyToUnpack = false;
				if (downloadCompleted) {
					readyToUnpack = true;
				} else {
					// If every failure is a download failure, the task re-queues itself after each
					// of the first four and reports the fifth to tracking.
					if (--trialsLeft > 0) {
						putTask(this);
					} else {
						try {
							App.get().p4pTracking().trackPageByPageDownloadFail(pdfDir, pageNo, "DOWNLOAD FAILED");
						} catch (Throwable e) {}
					}
				}
				
				if (readyToUnpack) {
					
					Vector<String> zipsToExtract= null;
					boolean zipOpened = false;
					boolean unpackFailed = false;
					try {
						// The first pass only collects the names of inner .zip entries; the second
						// pass extracts every entry, so inner zips are on disk before they are
						// opened.
						ZipFile zipFile = new ZipFile(partZip);
						Enumeration<? extends ZipEntry> entries = zipFile.entries();
						zipOpened = true;
						//проверяем, множественный ли zip
						while (entries.hasMoreElements()) {
							ZipEntry zipEntry = entries.nextElement();
							if (!zipEntry.isDirectory()) {
								if (zipEntry.getName().endsWith(".zip")) {
									if (zipsToExtract == null) {
										zipsToExtract = new Vector<String>(5);
									}
									zipsToExtract.add(zipEntry.getName());
								}
								zipEntry.getSize();
							}
						}
						entries = zipFile.entries();
						while (entries.hasMoreElements()) {
							ZipEntry currentEntry = entries.nextElement();
							if (!currentEntry.isDirectory()) {
								
								File destFile = new File(pdfDir, currentEntry.getName());
								// An entry whose canonical path is not inside the pdf directory
								// aborts the whole unpack with SecurityException, which counts as
								// an unpack failure.
								if (!destFile.getCanonicalPath().startsWith(pdfDir.getCanonicalPath() + File.separator)) {
									throw new SecurityException("zt");
								}

								File destinationParent = destFile.getParentFile();
								// create the parent directory structure if needed
								destinationParent.mkdirs();
								FileOutputStream fos = new FileOutputStream(destFile);
								InputStream ei = zipFile.getInputStream(currentEntry);
								int n = ei.read(buff);
								while (n > 0) {
									fos.write(buff, 0, n);
									n = ei.read(buff);
								}
								fos.close();
							}
						}
						zipFile.close();
						// A part without inner zips is complete after one level: the part file is
						// removed and the page is re-verified.
						if (zipsToExtract == null || zipsToExtract.isEmpty()) {
							partZip.delete();
							return pagesMap.getPage(pageNo).verifyAndPreparePage();
						}
						// All inner zips are opened before any is extracted, so one that cannot be
						// opened fails the unpack before any inner content is written.
						Vector<ZipFile> zipsFiles = new Vector<ZipFile>(5);
						for(String multiZipFileName : zipsToExtract) {
							File mzf = new File(pdfDir, multiZipFileName);
							ZipFile multiZipFile = new ZipFile(mzf);
							zipsFiles.add(multiZipFile);
							Enumeration<? extends ZipEntry> multiEntries = multiZipFile.entries();
							while (multiEntries.hasMoreElements()) {
								ZipEntry zipEntry = multiEntries.nextElement();
								if (!zipEntry.isDirectory()) {
									zipEntry.getSize();
								}
							}
						}
						for(ZipFile multiZip : zipsFiles) {
							Enumeration<? extends ZipEntry> entriesi = multiZip.entries();
							while (entriesi.hasMoreElements()) {
								ZipEntry currentEntry = entriesi.nextElement();
								if (!currentEntry.isDirectory()) {
									File destFile = new File(pdfDir, currentEntry.getName());
									if (!destFile.getCanonicalPath().startsWith(pdfDir.getCanonicalPath() + File.separator)) {
										throw new SecurityException("zt");
									}

									File destinationParent = destFile.getParentFile();
									// create the parent directory structure if needed
									destinationParent.mkdirs();
									FileOutputStream fos = new FileOutputStream(destFile);
									InputStream ei = multiZip.getInputStream(currentEntry);
									int n = ei.read(buff);
									while (n > 0) {
										fos.write(buff, 0, n);
										n = ei.read(buff);
									}
									fos.close();
									// An extracted file that is itself a zip is unpacked into a
									// directory named with its dots turned to underscores, e.g.
									// img.zip into img_zip.
									if (destFile.getName().endsWith(".zip")) {
										File srcZipToUnpack = destFile;
										File destDirForZipUnpack = new File(pdfDir, destFile.getName().replace('.', '_'));
										FilesUtil.zipFileUnpack(srcZipToUnpack, destDirForZipUnpack, true);
									}
								}
							}
							multiZip.close();
						}
						// Inner zip files are removed only after every one has been extracted; the
						// part zip is removed below.
						for(String multiZipFileName : zipsToExtract) {
							(new File(pdfDir, multiZipFileName)).delete();
						}
					} catch (Throwable e) {
						unpackFailed = true;
					}
					// An unpack failure deletes the part so that the retry downloads it again; the
					// tracking label tells whether the part could be opened at all.
					if (unpackFailed) {
						partZip.delete();
						if (--trialsLeft < 1) {
							try {
								App.get().p4pTracking().trackPageByPageDownloadFail(pdfDir, pageNo, zipOpened ? "UNZIP FILE" : "OPEN ZIP FILE");
							} catch (Throwable e) {}
						} else {
							putTask(this);
						}
						return false;
					}
					partZip.delete();

					// Success is decided by re-verifying the page, not by the unpack itself.
					return pagesMap.getPage(pageNo).verifyAndPreparePage();
				}
				
			} catch (Throwable t) {}

			return false;
		}

		@Override
		public String toString() {
			return "Task{" +
					"mIsDownloadTask=" + isDownloadTask +
					", mDownloadTrialsLeft=" + trialsLeft +
					", mPdfDir=" + pdfDir +
					", mPPDUrlTemplate='" + urlTemplate + '\'' +
					", mPPDAkamaiUrlTemplate='" + akamaiUrlTemplate + '\'' +
					", mRequestedPageNo=" + pageNo +
					", mOrder=" + order +
					'}';
		}
	}
	
	protected void requestWakeLock() {
		try {
			PowerManager powerManager = (PowerManager) getSystemService(Service.POWER_SERVICE);
			// Created once and not reference-counted, so each request renews the same lock for 30
			// minutes (30 × 60 × 1000 = 1,800,000 ms) and one release ends it.
			if (mWakeLock == null) {
				mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
				mWakeLock.setReferenceCounted(false);
			}
			mWakeLock.acquire(30 * 60 * 1000L);
		} catch (Throwable e) {}
	}
	
	protected void releaseWakeLock() {
		try {
			// Releasing when no lock was ever created throws, and that is swallowed.
			mWakeLock.release();
		} catch (Throwable t) {}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The service is destroyed after stopSelf once the queue drains, and the wake lock ends
		// with it.
		releaseWakeLock();
	}
}
