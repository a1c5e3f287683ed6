/*
 * A download manager that does nothing: starting or cancelling has no effect and every cancel or
 * remove call returns false, so no file is fetched or deleted.
 */
package com.obnomex.audio.content;

import android.content.Context;

import com.obnomex.audio.media.PlayableItem;

import java.util.List;

public class DisabledContentDownloadManager extends ContentDownloadManager {

	public DisabledContentDownloadManager(Context ctx, ContentManager manager) {
		super(ctx, manager);
	}

	@Override
	public void startDownload(PlayableItem item) {
	}

	@Override
	public void cancelDownload(PlayableItem item) {
	}

	@Override
	public void cancelDownloads() {
	}

	/**
	 * Returns false even for a non-empty list, because nothing is ever cancelled.
	 */
	@Override
	public boolean cancelDownloadeds(List<? extends PlayableItem> items) {
		return false;
	}

	@Override
	public boolean removeDownloadedItem(PlayableItem remItem) {
		return false;
	}

	@Override
	public boolean removeDownloadedItems(List<? extends PlayableItem> remItems) {
		return false;
	}
}
