/*
 * Persists each document's playlist in its own private preferences file and rebuilds the order on
 * load. Each entry is stored as a key whose int value is its position. getPlaylist remembers the
 * loaded document, so shouldLoadPlaylistFor returns false for it until onPlaylistReset runs or
 * another document is loaded.
 */
package com.obnomex.audio.content.playliststorage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * SharedPreferences based playlist storage. {@link #shouldLoadPlaylistFor(int)} respects {@link #onPlaylistReset()}
  */
public class SharedPreferencesPlaylistStorage implements PlaylistStorage {
	
	private final Context context;
	private Integer loadedDocumentId;
	
	public SharedPreferencesPlaylistStorage(Context context) {
		this.context = context;
	}

	private SharedPreferences getPlaylistPreferences(int documentId) {
		return context.getSharedPreferences("playlistStorageSpBased_" + documentId, Context.MODE_PRIVATE);
	}
	
	@Override
	public List<String> getPlaylist(int documentId) {
		List<String> playlist = new ArrayList<>();
		Map<String, ?> map = getPlaylistPreferences(documentId).getAll();
		// Example: saving [a, b, a] stores a=2 and b=1, because the repeated key keeps its last
		// index. Loading places these into [null, b, a], and removing the nulls yields [b, a].
		// Values that are not Integer are skipped.
		for(int i = 0; i < map.size(); i++) {
			playlist.add(null);
		}
		for(Map.Entry<String, ?> entry : map.entrySet()) {
			if(entry.getValue() instanceof Integer) {
				int index = (int)entry.getValue();
				while(playlist.size() <= index) {
					playlist.add(null);
				}
				playlist.set(index, entry.getKey());
			}
		}
		playlist.removeAll(Collections.singleton(null));
		loadedDocumentId = documentId;
		return playlist;
	}

	@Override
	public void onPlaylistReset() {
		loadedDocumentId = null;
	}

	@Override
	public void savePlaylist(int documentId, List<String> playlist) {
		final SharedPreferences.Editor preferencesEditor = getPlaylistPreferences(documentId).edit();
		// Clearing first removes entries left from a previous, longer or different playlist.
		preferencesEditor.clear();
		for(int i = 0; i < playlist.size(); i++) {
			preferencesEditor.putInt(playlist.get(i), i);
		}
		preferencesEditor.apply();
	}

	@Override
	public boolean shouldLoadPlaylistFor(int documentId) {
		return loadedDocumentId == null || loadedDocumentId != documentId;
	}
}
