package com.obnomex.audio.content;

import android.content.Context;

import com.obnomex.audio.media.PlayableItem;

import java.util.List;

/**
 * Base for per-item download handling; subclasses receive the ContentManager so they can mark
 * items downloaded or removed. The Context argument is not kept here.
 */
public abstract class ContentDownloadManager {

    /**
     * Both event ids carry the item guid as payload, except a storage change, which posts null.
     */
    public static final String EV_DOWNLOADS_CHANGED = "ev_downloads_changed"; // dispatched via EV to multiple processes
    public static final String EV_DOWNLOAD_STATUS_CHANGED = "ev_download_status_changed"; // dispatched via EV to multiple processes

    /**
     * The Context is accepted for subclasses and ignored by this constructor.
     */
    protected ContentDownloadManager(Context ctx, ContentManager manager) {
        mContentManager = manager;
    }

    protected ContentManager mContentManager;

    /**
     * Starts the process of download.
     * @param item  the item to be downloaded
     */
    public abstract void startDownload(PlayableItem item);

    /**
     * Cancels the download process if it is running.
     * If there is no download in progress, does nothing.
     * @param item	the item which is being downloaded
     */
    public abstract void cancelDownload(PlayableItem item);

    /**
     * Cancels and discards the downloads of all items that are being downloaded.
     */
    public abstract void cancelDownloads();

    /**
     * Cancels a list of downloads
     * @param items	the items to have their downloads cancelled
     */
    public abstract boolean cancelDownloadeds(List<? extends PlayableItem> items);

    /**
     * Removes the item completely. This includes playing file and metadata.
     * @param remItem the item to remove
     * @return true if successful, false otherwise
     */
    public abstract boolean removeDownloadedItem(PlayableItem remItem);

    /**
     * Removes all of the listed items completely.
     * @param remItems the items to remove
     * @return true if successful, false otherwise
     */
    public abstract boolean removeDownloadedItems(List<? extends PlayableItem> remItems);
}
