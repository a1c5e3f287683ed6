/*
 * Downloads playable items into a ".zips" folder on the primary storage and tracks each item in a
 * DownloadTask. startDownload queues a request with the download library that writes to
 * "<filename>.temp". Its listener finds the task by download id, reports progress, and on success
 * renames the temp file to the final name and marks the item as downloaded in the ContentManager.
 * Status and list changes are broadcast as multi-process EV events. Most methods that touch the
 * task list synchronize on this instance, which is also the lock findTaskById takes from the
 * listener callbacks.
 */
package com.obnomex.audio.content;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.v4.media.session.MediaControllerCompat;

import com.obnomex.audio.media.PlayableItem;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PStorageManager;
import com.thin.downloadmanager.DefaultRetryPolicy;
import com.thin.downloadmanager.DownloadManager;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListenerV1;
import com.thin.downloadmanager.ThinDownloadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class P4PAudioContentDownloadManager extends ContentDownloadManager implements EvReceiver{

	/**
	 * Single-thread scheduler shared by every instance and returned by getDownloadTaskExecutor, so
	 * work submitted to it runs one job at a time.
	 */
	private static ScheduledExecutorService downloadExecutor = Executors.newSingleThreadScheduledExecutor();

	private DownloadManager downloadManager;
	/**
	 * Holds one task per item, matched by equals(). findOrCreateTask adds entries lazily; removal,
	 * cancelDownloads and a storage change drop them.
	 */
	private List<DownloadTask> downloadTasks;
	/**
	 * Holds both final and temp files; uiEvent recomputes it when the primary storage changes.
	 */
	private File zipsDir;

	private class DownloadTask {
		/**
		 * Example with 50 steps and a 10,000,000-byte file: going from 199,999 bytes (step 0) to
		 * 200,000 bytes (step 1) posts one event, while smaller moves within a step post none.
		 */
		private static final int FRACTION = 50; // number of progress steps that trigger a status event

		PlayableItem item;
		File file;
		int status;
		long totalBytes;
		long downloadedBytes;
		int downloadId;

		/**
		 * Starts with status -1 and no download id, so refreshStatus falls through to the
		 * file-system check and posts an initial event.
		 */
		DownloadTask(PlayableItem item) {
			this.item = item;
			this.status = -1;
			this.totalBytes = 0;
			this.downloadedBytes = 0;
			this.downloadId = -1;
			refreshStatus(); // init status
		}

		/**
		 * Caches the File only once it exists, so a missing file is looked up again on each call.
		 * Returns null if no URI can be built.
		 */
		private File getLocalFile() {
			if (file != null) {
				return file;
			}
			Uri downloadUri = getDownloadUri(item);
			if (downloadUri == null) {
				return null;
			}
			if (downloadUri.getPath() != null) {
				File f = new File(downloadUri.getPath());
				if (f.exists()) {
					file = f;
				}
			}
			return file;
		}

		/**
		 * Deletes the final file and, if asked, the temp file, cancels any running download, and
		 * leaves status 64 with zero bytes. Passing false keeps the partial temp file.
		 */
		void clear(final boolean removeTempDownload) {
			// remove file
			File file = getLocalFile();
			if (file != null && file.exists()) {
				file.delete();
			}

			if (removeTempDownload) {
				// remove temp download
				Uri tmpDownloadUri = getTempDownloadUri(item);
				if (tmpDownloadUri != null && tmpDownloadUri.getPath() != null) {
					File tmpFile = new File(tmpDownloadUri.getPath());
					if (tmpFile.exists())
						tmpFile.delete();
				}
			}

			// cancel running download
			if (downloadId != -1) {
				downloadManager.cancel(downloadId);
			}

			downloadId = -1;
			status = 64;
			totalBytes = 0;
			downloadedBytes = 0;

			EV.postMultiProcess(ContentDownloadManager.EV_DOWNLOAD_STATUS_CHANGED, item.getGuid());
		}

		public PlayableItem getItem() {
			return item;
		}

		/**
		 * Scales downloaded/total to the given number of steps with integer division, and returns
		 * 0 while the total is unknown. Example: 3,000,000 of 10,000,000 bytes at 50 steps gives
		 * 15.
		 */
		int getProgress(int fraction) {
			if (totalBytes <= 0) {
				return 0;
			}
			return (int) (downloadedBytes * fraction / totalBytes);
		}

		/**
		 * Status values 1, 2, 4 and 8 count as active. startDownload and cancelDownload use this
		 * to avoid restarting or cancelling idle tasks.
		 */
		boolean isActive() {
			return status == 1
					|| status == 2
					|| status == 4
					|| status == 8;
		}

		/**
		 * Runs after the library reports success. It removes any old final file, renames the
		 * readable temp file onto the final path, then resets status to -1 so refreshStatus
		 * re-reads the file system. The result is 16 for a non-empty file and 64 otherwise.
		 */
		void complete() {
			File localFile = null;

			// Delete local file if it already exists
			Uri uri = getDownloadUri(item);
			if (uri != null && uri.getPath() != null) {
				localFile = new File(uri.getPath());
				if (localFile.exists()) {
					localFile.delete();
				}
			}

			// Move downloaded file to its location
			File tempFile = null;
			Uri downloadUri = getTempDownloadUri(item);
			if (downloadUri != null && downloadUri.getPath() != null) {
				tempFile = new File(downloadUri.getPath());
				if (!tempFile.exists() || !tempFile.canRead()) {
					tempFile = null;
				}
			}
			if (localFile != null && tempFile != null) {
				tempFile.renameTo(localFile);
			}

			// Reset task info
			downloadId = -1;
			status = -1;
			totalBytes = 0;
			downloadedBytes = 0;
			refreshStatus();
		}

		/**
		 * Stores the id the library returned and immediately queries its status, which also posts
		 * a status event.
		 */
		void setDownloadId(int id) {
			downloadId = id;
			refreshStatus();
		}

		/**
		 * Repeated identical reports are ignored. On a change the status is re-queried, but an
		 * event fires only when the FRACTION step changes.
		 */
		void updateProgress(long downloadedBytes, long totalBytes) {
			if (this.totalBytes != totalBytes || this.downloadedBytes != downloadedBytes) {
				int oldProgress = getProgress(FRACTION);
				this.totalBytes = totalBytes;
				this.downloadedBytes = downloadedBytes;
				int progress = getProgress(FRACTION);
				if (downloadId != -1) {
					this.status = downloadManager.query(downloadId);
				}
				if (oldProgress != progress) {
					EV.postMultiProcess(ContentDownloadManager.EV_DOWNLOAD_STATUS_CHANGED, item.getGuid());
				}
			}
		}

		/**
		 * A live download id wins and always posts an event. Otherwise any status other than -1 is
		 * kept without an event, and only -1 falls back to checking the local file.
		 */
		void refreshStatus() {
			if (downloadId != -1) {
				status = downloadManager.query(downloadId);
				EV.postMultiProcess(ContentDownloadManager.EV_DOWNLOAD_STATUS_CHANGED, item.getGuid());
				return;
			}
			if (status != -1) {
				return;
			}
			// Status not available -> get from file system
			File file = getLocalFile();
			// A readable, non-empty final file counts as finished (16), with both byte counts set
			// to its length.
			if(file != null && file.exists() && file.canRead() && file.length()>0){
				status = 16;
				totalBytes = file.length();
				downloadedBytes = file.length();
			} else {
				status = 64;
				totalBytes = 0;
				downloadedBytes = 0;
			}
			EV.postMultiProcess(ContentDownloadManager.EV_DOWNLOAD_STATUS_CHANGED, item.getGuid());
		}

		@Override
		public String toString() {
			return super.toString();
		}
	}

	/**
	 * Static lookup called from the listener callbacks. It locks the manager so it reads the same
	 * list the synchronized methods change. It returns null for an unknown id, for example once
	 * the task has been removed.
	 */
	static DownloadTask findTaskById(P4PAudioContentDownloadManager dlm, int downloadId) {
		synchronized (dlm) {
			for (DownloadTask t : dlm.downloadTasks) {
				if (downloadId == t.downloadId) {
					return t;
				}
			}
		}
		return null;
	}

	protected P4PAudioContentDownloadManager(Context ctx, ContentManager manager) {
		super(ctx, manager);

		downloadTasks = new ArrayList<DownloadTask>();

		// Create the download directory if non existent
		P4PStorageManager.Storage primaryStorage = P4PStorageManager.get().getPrimaryStorage(true);
		zipsDir = new File(primaryStorage.getRootDir(), ".zips");
		if(!zipsDir.exists()) zipsDir.mkdirs();

		EV.register("evP4PStoragePrimaryStorageChanged", this);
		EV.register("evP4PStoragePrimaryStorageWillChange", this);

		// Create the download manager
		downloadManager = new ThinDownloadManager(1);
	}

	/**
	 * Searches the list by equals(). If nothing matches, it builds a new task, which checks the
	 * disk for an existing file, and keeps it. A null item gives null.
	 */
	private synchronized DownloadTask findOrCreateTask(PlayableItem item) {
		if(item == null) return null;

		for (DownloadTask t : downloadTasks) {
			if (item.equals(t.getItem())) {
				return t;
			}
		}
		// construct new download task
		DownloadTask downloadTask = new DownloadTask(item);
		downloadTasks.add(downloadTask);
		return downloadTask;
	}
	
	public static ScheduledExecutorService getDownloadTaskExecutor () {
		return downloadExecutor;
	}
	
	/**
	 * The lookup may create a task for an item that was never downloaded. Such a task is inactive,
	 * so nothing gets cancelled.
	 */
	public synchronized void cancelDownload(PlayableItem item) {
		if(item == null) return;

		DownloadTask task = findOrCreateTask(item);
		if (task == null) {
			return;
		}

		// Only cancel the download if it is started
		if (task.isActive()) {
			downloadManager.cancel(task.downloadId);
			task.refreshStatus();
		}
	}

	/**
	 * Returns false only for a null or empty list; otherwise it cancels each item and returns
	 * true.
	 */
	public synchronized boolean cancelDownloadeds(List<? extends PlayableItem> downloadeds) {
		if(downloadeds == null || downloadeds.size() == 0) return false;

		for(PlayableItem i : downloadeds) {
			cancelDownload(i);
		}

		return true;
	}

	/**
	 * Pauses and then cancels every request in the library and forgets all tasks. Files on disk
	 * are left in place.
	 */
	public void cancelDownloads () {
		downloadManager.pauseAll();
		downloadManager.cancelAll();
		downloadTasks.clear();
	}

	Uri getDownloadUri(PlayableItem item) {
		File extractedDir = new File(zipsDir, item.getFilename());
		return Uri.parse("file://" + extractedDir.getAbsolutePath());
	}

	Uri getTempDownloadUri(PlayableItem item) {
		File extractedDir = new File(zipsDir, item.getFilename() + ".temp");
		return Uri.parse("file://" + extractedDir.getAbsolutePath());
	}

	@Override
	public synchronized boolean removeDownloadedItem(PlayableItem remItem) {
		// A null item yields no task and returns false. Otherwise the files are deleted, the task
		// is dropped, and the item is marked not downloaded with autosave on.
		DownloadTask task = findOrCreateTask(remItem);
		if (task == null) {
			return false;
		}
		task.clear(true);
		downloadTasks.remove(task);
		mContentManager.markItemAsDownloaded(task.getItem(), false, true);

		EV.postMultiProcess(ContentDownloadManager.EV_DOWNLOADS_CHANGED, remItem.getGuid());
		return true;
	}

	@Override
	public synchronized boolean removeDownloadedItems(List<? extends PlayableItem> remItems) {
		if(remItems == null || remItems.size() == 0) return false;

		ArrayList<PlayableItem> removed = new ArrayList<PlayableItem>();
		boolean hasRem = false;
		for(PlayableItem remItem : remItems) {
			DownloadTask task = findOrCreateTask(remItem);
			if (task == null) {
				continue;
			}
			task.clear(true);
			downloadTasks.remove(task);
			mContentManager.markItemAsDownloaded(task.getItem(), false, false);
			EV.postMultiProcess(ContentDownloadManager.EV_DOWNLOADS_CHANGED, task.getItem().getGuid());
			hasRem = true;
			removed.add(remItem);
		}

		if(hasRem) {
			mContentManager.save();
			mContentManager.onItemsRemoved(removed);
		}

		return true;
	}

	public synchronized void startDownload(PlayableItem item) {
		if(item == null) return;

		// An item already downloaded is fetched again only when isUpdated() is true.
		if(item.isDownloaded() && !item.isUpdated()) return;
		DownloadTask task = findOrCreateTask(item);
		if (task == null) {
			return;
		}

		// Don't restart the download if it already is started
		if (task.isActive()) {
			return;
		}

		Uri downloadUri = item.getContentUrl();
		Uri destinationUri = getTempDownloadUri(item);

		// Writes to the temp URI with resume enabled, so a later request can continue a kept temp
		// file. Each callback resolves the task by id again, since the task may have been removed
		// in the meantime.
		DownloadRequest downloadRequest = new DownloadRequest(downloadUri)
				.setRetryPolicy(new DefaultRetryPolicy())
				.setDestinationURI(destinationUri)
				.setPriority(DownloadRequest.Priority.NORMAL)
				.setDownloadContext(item)
				.setDeleteDestinationFileOnFailure(true)
				.setDownloadResumable(true)
				.setStatusListener(new DownloadStatusListenerV1() {
					@Override
					public void onDownloadComplete(DownloadRequest downloadRequest) {
						DownloadTask task = findTaskById(P4PAudioContentDownloadManager.this, downloadRequest.getDownloadId());
						if (task != null) {
							task.complete();
							mContentManager.markItemAsDownloaded(task.getItem(), true, true);
							EV.postMultiProcess(ContentDownloadManager.EV_DOWNLOADS_CHANGED, task.getItem().getGuid());
						}
					}

					@Override
					public void onDownloadFailed(DownloadRequest downloadRequest, int errorCode, String errorMessage) {
						DownloadTask task = findTaskById(P4PAudioContentDownloadManager.this, downloadRequest.getDownloadId());
						if (task != null) {
							// Error code 1008 keeps the temp file; any other failure deletes it
							// along with the final file.
							task.clear(errorCode != 1008);
							EV.postMultiProcess(ContentDownloadManager.EV_DOWNLOADS_CHANGED, task.getItem().getGuid());
						}
					}

					@Override
					public void onProgress(DownloadRequest downloadRequest, long totalBytes, long downloadedBytes, int progress) {
						DownloadTask task = findTaskById(P4PAudioContentDownloadManager.this, downloadRequest.getDownloadId());
						if (task != null) {
							task.updateProgress(downloadedBytes, totalBytes);
						}
					}
				});

		// add() returns the id that later callbacks report; storing it lets findTaskById route
		// them to this task.
		task.setDownloadId(downloadManager.add(downloadRequest));
		EV.postMultiProcess(ContentDownloadManager.EV_DOWNLOADS_CHANGED, item.getGuid());
	}
	
	@Override
	public boolean uiEvent(String evId, Object o) {
		// Before the storage changes, this cancels active downloads and forgets every task,
		// leaving temp files in place. It also stops playback through the current activity's media
		// controller, if there is one.
		if(evId != null && evId.equals("evP4PStoragePrimaryStorageWillChange")){
			// primary storage will change, cancel any active downloads and drop existing ones (keep tmp downloads)
			for(DownloadTask t : downloadTasks){
				if(t.isActive()){
					cancelDownload(t.item);
				}
			}
			downloadTasks.clear();
			
			//kill streaming or playing file on storage
			Activity currActivity = App.get().getCurrActivity();
			MediaControllerCompat mcc = currActivity != null ? MediaControllerCompat.getMediaController(currActivity) : null;
			if (mcc != null) {
				mcc.getTransportControls().stop();
			}
		}else if(evId != null && evId.equals("evP4PStoragePrimaryStorageChanged")){
			// After the change, zipsDir points at the new storage and a list-change event is
			// broadcast with no item guid.
			P4PStorageManager.Storage primaryStorage = P4PStorageManager.get().getPrimaryStorage(true);
			zipsDir = new File(primaryStorage.getRootDir(), ".zips");
			if(!zipsDir.exists()) zipsDir.mkdirs();
			EV.postMultiProcess(ContentDownloadManager.EV_DOWNLOADS_CHANGED, null);
		}
		return true;
	}
}
