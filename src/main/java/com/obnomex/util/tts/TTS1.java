/*
 * Speaks one text through an Android TextToSpeech engine bound to the Google engine package, with
 * one synthetizer held at a time. init creates the engine with this object as its init listener,
 * and onInit sets the language from getLang and then calls EV.post with "evTtsInitDone" and either
 * this instance or null. newSynthetizer stops and drops the current TTS1Synthetizer before it
 * creates the next one. Its play queues the text, in chunks when the text has 3000 or more
 * characters, while the shared isPlaying flag and EV.post calls report start and stop. Pause,
 * navigation, progress and rate changes return fixed values.
 */
package com.obnomex.util.tts;

import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.obnomex.events.EV;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * OLD TTS <br>
 * - speaks the whole text at once, long texts are split into chunks at spaces
 * - uses the utteranceCompletedListener and the progressListener to relay events, both publish events to the event bus
 */
public class TTS1 extends TTS implements TextToSpeech.OnInitListener{
	
	public static final String TAG = TTS1.class.getSimpleName();
	public static final boolean DBG = false;
	
	
	
	// ---------------------------------------------------------------
		//	OBJECTS
	// ===============================================================
			
	protected TextToSpeech ttsEngine;
	/**
	 * Refers to this same object once init has run; onInit posts it as the success payload.
	 */
	protected TTS1 mTTS1;
	/**
	 * Lives on the outer object, so every synthetizer it creates shares it; play sets it, and stop
	 * and the listener callbacks clear it.
	 */
	protected boolean isPlaying = false;
		
			
	// ---------------------------------------------------------------
		//	CONSTRUCTORS
	// ===============================================================
		
	public TTS1(){
		super();
	}
	
	// ---------------------------------------------------------------
		//	INITS
	// ===============================================================	
	
	@SuppressWarnings("deprecation")
	@Override
	protected void init(){
		mTTS1 = this;
		// The engine reports readiness later through onInit, which is where the language gets set.
		ttsEngine = new TextToSpeech(mContext, this, "com.google.android.tts");
	}

	@Override
	public Synthetizer newSynthetizer(String text, String id){
		
		// Stopping the previous synthetizer also stops the shared engine and posts a stopped event
		// for it.
		if(mCurrentSynthetizer != null)
			releaseSynthetizer();
		
		mCurrentSynthetizer = new TTS1Synthetizer(id, text);
		return mCurrentSynthetizer;
	}
	
	@Override
	public boolean release() {
		// stop drops queued speech before shutdown frees the engine; init is the only place a new
		// engine is created.
		ttsEngine.stop();
        ttsEngine.shutdown();
        return true;
	}

	@Override
	public boolean releaseSynthetizer() {
		if(mCurrentSynthetizer == null)
			return false;
		
		mCurrentSynthetizer.stop();
		mCurrentSynthetizer = null;
		return true;
	}
	
	
	@SuppressWarnings("deprecation")
	@Override
	public void onInit(int status) {
		
		boolean success = false;
		
		// The language is applied only when the engine started; any other status leaves success
		// false and posts null.
		if(status == TextToSpeech.SUCCESS){
			int result = ttsEngine.setLanguage(new Locale(getLang()));
	        // Missing voice data opens the system install screen but still counts as failure, so
	        // the post below carries null.
	        if (result == TextToSpeech.LANG_MISSING_DATA) {
	            Intent installIntent = new Intent();
	            installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
	            mContext.startActivity(installIntent);
	        } else if (result == TextToSpeech.LANG_NOT_SUPPORTED) {
	        	success = false;
	        } else {
	        	success = true;
	        }
		}
		
		// Receivers tell success from failure by whether the payload is this instance or null.
		EV.post("evTtsInitDone", success? mTTS1 : null);
	}

	
	

	// ---------------------------------------------------------------
			//	INNER CLASS FOR SPEECH STATION
	// ===============================================================
			
	protected class TTS1Synthetizer extends Synthetizer {
		
		// Id of the last utterance queued by play(); only its completion ends playback.
		protected volatile String mLastUtteranceId;
		
		protected TTS1Synthetizer(String id, String text) {
			super(id, text);
		}
		
		// ---------------------------------------------------------------
			//	BUS LISTENERS
		// ===============================================================
		
		protected UtteranceProgressListener mProgressListener = new UtteranceProgressListener() {
			
			@Override
			public void onStart(String utteranceId) {
				// Runs for each queued chunk, so a chunked text posts the started event once per
				// chunk on top of the post in play.
				EV.post("evTtsSynthetizerPlaybackStarted", TTS1Synthetizer.this);
			}
			
			@Override
			public void onError(String utteranceId) {
				// An error in any chunk reports playback as ended at once, without the last-chunk
				// check that onDone makes.
				isPlaying = false;
				EV.post("evTtsSynthetizerPlaybackStopped", TTS1Synthetizer.this);
			}

			@Override
			public void onDone(String utteranceId) {
				// With chunked text onDone fires per chunk, so only the last queued chunk ends
				// playback.
				if(utteranceId == null || !utteranceId.equals(mLastUtteranceId))
					return;
				isPlaying = false;
				EV.post("evTtsSynthetizerPlaybackStopped", TTS1Synthetizer.this);
			}
		};
		
		/**
		 * Registered together with the progress listener in play; it posts stopped for any
		 * completed id and does not check for the last chunk.
		 */
		protected TextToSpeech.OnUtteranceCompletedListener mCompletedListener = 
				new TextToSpeech.OnUtteranceCompletedListener() {
			@Override
			public void onUtteranceCompleted(String utteranceId) {
				isPlaying = false;
				EV.post("evTtsSynthetizerPlaybackStopped", TTS1Synthetizer.this);
				
			}
		};
		
		
		@SuppressWarnings("deprecation")
		@Override
		public boolean play() {
			
		    ttsEngine.setOnUtteranceCompletedListener(mCompletedListener);
		    ttsEngine.setOnUtteranceProgressListener(mProgressListener);
			
			// split long texts at spaces into chunks of at least 3000 chars
			if(getText().length() >= 3000){//-------------
				int length = getText().length();
				
				ArrayList<String> part = new ArrayList<String>();
				// Loop count is length / 3000 rounded up, e.g. 7000 chars gives 2 + 1 = 3.
				int partSize = length/3000 + (length % 3000==0?0:1);
				int a=0;
				// The first cut is the first space at or after index 3000, or the end if there is
				// none. E.g. with spaces at 3005 and 6010 in 7000 chars the chunks are [0,3005),
				// [3005,6010) and [6010,7000), and each later chunk begins with the space it was
				// cut at.
				int lastindex = getText().indexOf(" ",3000);
				if(lastindex < 0)
					lastindex = length;
				
				
				for(int i = 1; i <=  partSize ; i++) {//for um den text zu teilen
					part.add(getText().substring(a, lastindex));
					
					// The next cut is searched 3000 chars past the current one; if that lies
					// beyond the text or no space follows, the chunk runs to the end.
					int searchFrom = lastindex + 3000;
					int nextindex;
					if(searchFrom >= length || (nextindex = getText().indexOf(" ", searchFrom)) < 0)
						nextindex = length;
					
					a=lastindex;
					lastindex = nextindex;
				}
				
				// Chunk ids run from id-0 to id-(n-1); onDone compares against this last one to
				// know when the whole text has been spoken.
				mLastUtteranceId = getId()+ "-"+(part.size()-1);
				for(int i = 0; i <  part.size(); ++i) {
						
					// QUEUE_ADD appends each chunk behind the previous one, which keeps them in
					// order.
					ttsEngine.speak(
						part.get(i), TextToSpeech.QUEUE_ADD, null, getId()+ "-"+i);
		
				}
			}else{//-------------
				mLastUtteranceId = getId();
				
				// QUEUE_FLUSH drops anything still queued on the engine before this text.
				ttsEngine.speak(
						getText(), TextToSpeech.QUEUE_FLUSH, null, getId());
				
			}
			
			// Set and posted right away, before the engine calls onStart.
			isPlaying = true;
			EV.post("evTtsSynthetizerPlaybackStarted", this);
			return true;
		}

		@Override
		public boolean stop() {
			ttsEngine.stop();
			isPlaying = false;
			EV.post("evTtsSynthetizerPlaybackStopped", this);
			return true;
		}

		@Override
		public boolean pause() {
			// Not supported; play always speaks the whole text again from its start.
			return false;
		}
		
		
		@Override
		public int getCurrentProgress() {
			return 0;
		}

		@Override
		public boolean isPlaying() {
			return isPlaying;
		}

		@Override
		public boolean previousUtterance() {
			return false;
		}

		@Override
		public boolean nextUtterance() {
			return false;
		}

		@Override
		public boolean setSpeechRate(float speed) {
			return false;
		}
		
		@Override
		public boolean restartCurrentUtterance() {
			return false;
		}


		@Override
		public float getSpeechRate() {
			return 1.0f;
		}


		
	}// INNER CLASS END


	@Override
	public Synthetizer newSynthetizer(String text, String id,
			List<String> utterances) {
		// The utterance list is ignored; play decides whether to speak the text whole or in
		// chunks.
		return newSynthetizer(text, id);
	}

}
