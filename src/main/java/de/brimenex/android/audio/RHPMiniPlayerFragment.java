/*
 * Mini player whose full-screen and playlist actions both open the full player activity; the
 * playlist action adds a flag extra so that screen shows the playlist.
 */
package de.brimenex.android.audio;

import android.content.Intent;

import com.obnomex.audio.gui.MiniPlayerFragment;

public class RHPMiniPlayerFragment extends MiniPlayerFragment{
	@Override
	public void openFullScreenPlayer() {
		Intent intent = new Intent( getContext(), RHPFullPlayerActivity.class );
		getActivity().startActivity( intent );
	}

	@Override
	public void openPlaylist() {
		Intent intent = new Intent( getContext(), RHPFullPlayerActivity.class );
		intent.putExtra( "EXTRA_SHOW_PLAYLIST", true );
		getActivity().startActivity( intent );
	}
}
