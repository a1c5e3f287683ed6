/*
 * Forwards search-result broadcasts to a weakly held callback, choosing the interim or final
 * method by the action's suffix. It suppresses a broadcast whose result list equals the previous
 * one. The last delivered list is kept in the receiver, so the comparison covers every broadcast
 * this instance gets.
 */
package com.obnomex.audio.content.search;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Receiver for audio search results.
 * */
public class AudioSearchResultReceiver extends BroadcastReceiver {
	public static final String AUDIO_SEARCH_RESULT_RECEIVED = ".audio.SEARCH_RESULT_RECEIVED";
	public static final String AUDIO_FINAL_SEARCH_RESULT_RECEIVED = ".audio.FINAL_SEARCH_RESULT_RECEIVED";
	public static final String EXTRAS_AUDIO_SEARCH_GUIDS = "audio.search.results";
	/**
	 * Weak, so the receiver does not keep the callback alive; it stays null when the constructor
	 * receives null.
	 */
	protected WeakReference<AudioSearchResultReceived> mCallback;

	public AudioSearchResultReceiver(AudioSearchResultReceived callback) {
		if(callback != null) {
			mCallback = new WeakReference<>(callback);
		}
	}

	public interface AudioSearchResultReceived {
		void onSearchResultsReceived(List<String> guids);
		void onFinalSearchResultsReceived(List<String> guids);

	}

	private ArrayList<String> lastResults = null;
	@Override
	public void onReceive(Context context, Intent intent) {
		// Matching by suffix accepts any action prefix. The final action does not end with the
		// interim suffix, because the character before SEARCH in it is an underscore.
		if(intent.getAction().endsWith(AUDIO_SEARCH_RESULT_RECEIVED) 
				|| intent.getAction().endsWith(AUDIO_FINAL_SEARCH_RESULT_RECEIVED)) {
			Bundle extras = intent.getExtras();
			final ArrayList<String> guids = extras.getStringArrayList(EXTRAS_AUDIO_SEARCH_GUIDS);
			
			//only callback if there are differences
			if(lastResults == null && guids == null) {
				return;
			}else if(lastResults != null && guids != null && lastResults.equals(guids)) {
				//unchanged results are still passed on if it is the final search
				//and there are no results.
				if(!intent.getAction().endsWith(AUDIO_FINAL_SEARCH_RESULT_RECEIVED) 
						|| guids.size() != 0) {
					return;
				}
			}
			
			try {
				if(mCallback.get() != null) {
					if(intent.getAction().endsWith(AUDIO_SEARCH_RESULT_RECEIVED)) {
						mCallback.get().onSearchResultsReceived(guids);
					}else {
						mCallback.get().onFinalSearchResultsReceived(guids);
					}
				}
			}catch(Throwable t) {
				
			}
			
			// Updated even when the callback is gone or throws, because exceptions are swallowed
			// above.
			lastResults = guids;
		}
	}

}
