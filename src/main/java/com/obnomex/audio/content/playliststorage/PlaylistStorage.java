/*
 * Per-document playlist persistence of string entries, with a load check that onPlaylistReset
 * clears.
 */
package com.obnomex.audio.content.playliststorage;

import java.util.List;

public interface PlaylistStorage {
	List<String> getPlaylist(int documentId);
	void onPlaylistReset(); //to clear cached values
	void savePlaylist(int documentId, List<String> playlist);
	boolean shouldLoadPlaylistFor(int documentId);
}
