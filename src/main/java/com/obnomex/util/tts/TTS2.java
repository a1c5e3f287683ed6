/*
 * Speaks a text as a list of utterances through an Android TextToSpeech engine bound to the Google
 * engine package, so playback can resume, skip or restart at utterance boundaries. newSynthetizer
 * keeps the current TTS2Synthetizer when the id matches; otherwise it stops that one and builds a
 * new one, splitting the text with TTSUtils unless a list is passed in. play queues every
 * utterance from lastStartedIndex onward, tagged id-index, and the progress listener reads the
 * index back with parseUtteranceIndex to track lastStartedIndex and lastEndedIndex. Skipping,
 * restarting and rate changes set restartPending and stop the engine, and the stop callback then
 * calls play again from the updated index.
 */
package com.obnomex.util.tts;

import android.content.Intent;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.obnomex.events.EV;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * TTS that speaks the text utterance by utterance
 * - uses the progress listener to relay events, publishing them to the event bus
 * - supports navigating between utterances, restarting and changing the speech rate
 */
public class TTS2 extends TTS implements TextToSpeech.OnInitListener{
	
	public static final String TAG = TTS2.class.getSimpleName();
	public static final boolean DBG = false;
	
	
	
	// ---------------------------------------------------------------
		//	OBJECTS
	// ===============================================================
			
	protected TextToSpeech ttsEngine;
	/**
	 * Refers to this same object once init has run; onInit posts it as the success payload.
	 */
	protected TTS2 mTTS2;
	/**
	 * Lives on the outer object, so all synthetizers share it; play and onStart set it, and stop,
	 * pause, error, interruption and the last onDone clear it.
	 */
	protected boolean isPlaying = false;
	/**
	 * Last rate given to the engine by setSpeechRate; it lives on the outer object and therefore
	 * outlasts any one synthetizer.
	 */
	protected float speedRate = 1.0f;
	
	
		
			
	// ---------------------------------------------------------------
		//	CONSTRUCTORS
	// ===============================================================
		
	public TTS2(){
		super();
	}
	
	// ---------------------------------------------------------------
		//	INITS
	// ===============================================================	
	
	@SuppressWarnings("deprecation")
	@Override
	protected void init(){
		mTTS2 = this;
		// uses the Google TTS engine
		ttsEngine = new TextToSpeech(mContext, this, "com.google.android.tts");
	}

	@Override
	public Synthetizer newSynthetizer(String text, String id){
		
		// reuse the current synthetizer for the same id, else release it
		if(mCurrentSynthetizer != null && !mCurrentSynthetizer.getId().equals(id))
			releaseSynthetizer();
		else if(mCurrentSynthetizer != null && mCurrentSynthetizer.getId().equals(id)){
			// For the same id the existing object comes back with its indices and text unchanged,
			// even when the new text differs.
			return mCurrentSynthetizer;
		} 
		
		// create
		mCurrentSynthetizer = new TTS2Synthetizer(id, text, TTSUtils.utterancesSeparetedByNewLinesAndDots(text));
		return mCurrentSynthetizer;
	}
	
	@Override
	public boolean release() {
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
		
		if(status == TextToSpeech.SUCCESS){
			int result = ttsEngine.setLanguage(new Locale(getLang()));
	        // Missing voice data opens the install screen and still leaves success false, so null
	        // is posted.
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
		
		EV.post("evTtsInitDone", success? mTTS2 : null);
	}

	
	

	// ---------------------------------------------------------------
			//	INNER CLASS FOR SPEECH STATION
	// ===============================================================
			
	protected class TTS2Synthetizer extends Synthetizer {
		
		/**
		 * Index of the utterance the engine last started, or -1 before any; play resumes here and
		 * the navigation methods move it.
		 */
		protected int lastStartedIndex = -1;
		/**
		 * Index of the last finished utterance, or -1; getCurrentProgress uses it to detect start
		 * and finish.
		 */
		protected int lastEndedIndex = -1;
		/**
		 * Set just before a deliberate ttsEngine.stop, so that the stop callback replays from
		 * lastStartedIndex instead of ending playback.
		 */
		boolean restartPending = false;
		
		
		protected TTS2Synthetizer(String id, String text, List<String> utterancesList) {
			super(id, text, utterancesList);
			
		}
		
		
		
		
		// ---------------------------------------------------------------
			//	BUS LISTENERS
		// ===============================================================
		
		protected UtteranceProgressListener mProgressListener = new UtteranceProgressListener() {
			
		    
			@Override
			public void onStart(String utteranceId) {
				isPlaying = true;
				
				
				// START playing this utterance
				int index = parseUtteranceIndex(TTS2.this, utteranceId);
				if(index == -1);
					// no index in the utterance id, keep the last one
				else
					lastStartedIndex = index;
				
				EV.post("evTtsSynthetizerPlaybackStarted", TTS2Synthetizer.this);
			}
			
			@Override
			public void onError(String utteranceId) {
				isPlaying = false;
				EV.post("evTtsSynthetizerPlaybackStopped", TTS2Synthetizer.this);
			}

			@Override
			public void onDone(String utteranceId) {
				int index = parseUtteranceIndex(TTS2.this, utteranceId);
				if(index == -1);
				else 
					lastEndedIndex = index;
				
				EV.post("evTtsSynthetizerPlaybackFinishedUtterance", TTS2Synthetizer.this);
				// Only completion of the final utterance ends playback; earlier ones post only the
				// finished-utterance event.
				if(index == mUtterancesList.size()-1){
					// LAST FINISHED
					isPlaying = false;
					EV.post("evTtsSynthetizerPlaybackStopped", TTS2Synthetizer.this);
				}
				
				// RESTART PLAYING AFTER STOPPED ON LAST UTTERANCE
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M && restartPending){
					restartPending = false;
					play();
				}
			}

			@Override
			public void onStop(String utteranceId, boolean interrupted) {
				// E.g. while index 4 plays, previousUtterance sets lastStartedIndex to 3 and stops
				// the engine; this callback sees the interruption and queues 3 through the end.
				if(restartPending && interrupted){
					// stopped to restart at another utterance
					EV.post("evTtsSynthetizerPlaybackFinishedUtterance", TTS2Synthetizer.this);
					restartPending = false;
					play();
				}
				else if(interrupted){
					// An interruption with no restart pending, as from pause or stop, ends
					// playback.
					isPlaying = false;
					EV.post("evTtsSynthetizerPlaybackStopped", TTS2Synthetizer.this);
				}
			}
		};
		
		/**
		 * Registered together with the progress listener in play; it posts stopped for any
		 * completed id without the last-index check that onDone makes.
		 */
		protected TextToSpeech.OnUtteranceCompletedListener mCompletedListener = 
				new TextToSpeech.OnUtteranceCompletedListener() {
			
			@Override
			public void onUtteranceCompleted(String utteranceId) {
				isPlaying = false;
				EV.post("evTtsSynthetizerPlaybackStopped", TTS2Synthetizer.this);
			}	
		};
		
		
		@SuppressWarnings("deprecation")
		@Override
		public boolean play() {
			
		    ttsEngine.setOnUtteranceCompletedListener(mCompletedListener);
		    ttsEngine.setOnUtteranceProgressListener(mProgressListener);
			
			if(mUtterancesList.size() > 0){
				
				// resume from the last started utterance
				int startIx = 0;
				// pause keeps lastStartedIndex, so play resumes at the cut-off utterance; stop
				// resets it to -1, so play starts at 0.
				if(lastStartedIndex >= 0)
					startIx = lastStartedIndex;
				
				for(int i = startIx; i <  mUtterancesList.size(); i++) {
						
					// Ids have the form id-index, e.g. id "book7" and index 2 give "book7-2",
					// which parseUtteranceIndex turns back into 2.
					ttsEngine.speak(
						mUtterancesList.get(i), TextToSpeech.QUEUE_ADD, null, getId()+ "-"+i);
		
				}
			}else{
				// Reached only with an empty list, so there is nothing to speak.
				return false;
			}
			
			// Set before the engine calls onStart, which sets it again.
			isPlaying = true;
			
			EV.post("evTtsSynthetizerPlaybackStarted", this);
			return true;
		}

		
		@Override
		public boolean stop() {
			// Resetting both indices makes the next play start at the first utterance and the
			// progress read 0.
			lastStartedIndex = -1;
			lastEndedIndex = -1;
			ttsEngine.stop();
			isPlaying = false;
			EV.post("evTtsSynthetizerPlaybackStopped", this);
			return true;
		}

		
		@Override
		public boolean pause() {
			// Unlike stop, this keeps the indices, so the next play restarts the interrupted
			// utterance from its beginning.
			ttsEngine.stop();
			isPlaying = false;
			EV.post("evTtsSynthetizerPlaybackStopped", this);
			return true;
		}
		
		
		@Override
		public int getCurrentProgress() {
			
			// finished
			if(lastEndedIndex == mUtterancesList.size() - 1)
				return 100;
			
			// not started at all or just lets assume that..
			if(lastEndedIndex == -1)
				return 0;
			
			
			// Counts the characters of utterances 0 through lastStartedIndex, including the one in
			// progress, against all characters. E.g. lengths 10, 20, 30 with lastStartedIndex 1
			// give 30 / 60 = 50. An empty list already returned 100 above.
			int calc = 0;
			int total = 0;
			for(int i = 0; i < mUtterancesList.size(); i ++){
				if(i <= lastStartedIndex)
					calc += mUtterancesList.get(i).length();
				total += mUtterancesList.get(i).length();	
			}
			
			
			float progress = ((float)calc / total) * 100f;
			
			// If every utterance is empty, 0 / 0 gives NaN, and the int cast turns that into 0.
			return (int) progress;
		}

		
		@Override
		public boolean isPlaying() {
			return isPlaying;
		}

		
		@Override
		public boolean previousUtterance() {
			
			// Navigation works only during playback, because it relies on the stop callback to
			// start play again.
			if(!isPlaying())
				return false;
			
			// At the first utterance the index stays 0, so the call just restarts it.
			if(lastStartedIndex > 0)
				--lastStartedIndex;
			if(lastEndedIndex >= 0)
				--lastEndedIndex;
			
			restartPending = true;
			ttsEngine.stop();
			
			return true;
		}

		
		@Override
		public boolean nextUtterance() {
			
			if(!isPlaying())
				return false;
			
			// On the last utterance there is nothing to skip to, so playback pauses with its
			// position kept and the method still returns true.
			if(lastStartedIndex + 1 >= mUtterancesList.size())
				pause();
			else{
				++lastStartedIndex;
				++lastEndedIndex;
				
				restartPending = true;
				ttsEngine.stop();
			}
			
			return true;
		}

		
		@Override
		public boolean restartCurrentUtterance() {
			
			if(!isPlaying())
				return false;
			
			// lastStartedIndex is unchanged, so the replay starts the current utterance again from
			// its beginning.
			restartPending = true;
			ttsEngine.stop();
			
			return true;
		}

		
		@Override
		public boolean setSpeechRate(float speed) {
			// An unchanged rate does nothing and still reports success.
			if(speedRate == speed)
				return true;
			else {
				if(isPlaying()){
					// While playing, the current utterance is stopped and replayed from its start
					// at the new rate.
					restartPending = true;
					ttsEngine.setSpeechRate(speed);
					ttsEngine.stop();
				}
				else 
					ttsEngine.setSpeechRate(speed);
				
				speedRate =  speed;
				return true;
			}
		}

		
		@Override
		public float getSpeechRate() {
			return speedRate;
		}
	}// INNER CLASS END


	@Override
	public Synthetizer newSynthetizer(String text, String id,
			List<String> utterances) {
		
		// A null list falls back to splitting the text.
		if(utterances == null)
			return newSynthetizer(text, id);
		
		// reuse the current synthetizer for the same id, else release it
		if(mCurrentSynthetizer != null && !mCurrentSynthetizer.getId().equals(id))
			releaseSynthetizer();
		else if(mCurrentSynthetizer != null && mCurrentSynthetizer.getId().equals(id)){
			// An existing synthetizer with this id is kept, and the passed list is ignored.
			return mCurrentSynthetizer;
		} 
		
		// create
		mCurrentSynthetizer = new TTS2Synthetizer(id, text, utterances);
		return mCurrentSynthetizer;
	}
	
	
	
	/**
	 * Returns the last run of digits in the id as an int, or -1 if there is none; e.g. "book7-12"
	 * gives 12.
	 */
	static int parseUtteranceIndex(TTS2 tts, final String queueMarkId) {
		
		String num = null;
		int ret = -1;
		
		// The lookahead accepts only a digit run with no digit after it, so this finds at most one
		// match, the last run; a run past int range would make Integer.valueOf throw
		// NumberFormatException.
		Pattern p = Pattern.compile("(\\d+)(?!.*\\d)");
		Matcher m = p.matcher(queueMarkId);
		
		// is always the last number 
		while (m.find()) {
		    num=m.group(0);
		}
		
		if(num != null)
			ret = Integer.valueOf(num);
		
		return ret;
	}

}
