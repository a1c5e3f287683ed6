/*
 * Splits a text into utterances for speech and maps a speed setting to an engine speech rate,
 * through static helpers that share no state.
 */
package com.obnomex.util.tts;

import java.util.ArrayList;
import java.util.List;

public class TTSUtils {
	
	public static List<String> utterancesSeparetedByNewLinesAndDots(String text){
		
		if(text == null)
			return new ArrayList<String>();
		
		ArrayList<String> utteranceList = new ArrayList<String>();
		// Delimiters are dropped and inner empty pieces kept, e.g. "a..b" gives "a", "", "b",
		// while split removes trailing empty pieces.
		String[] split = text.split("\\n|\\.");
		
		for(int i = 0; i < split.length; i ++) {
			
			String utterance = split[i];
			
			// Pieces of up to 3000 chars stay whole; longer ones are cut at the first space at or
			// after each 3000-char step.
			if (utterance.length() <= 3000)
				utteranceList.add(utterance);
			else {
				int textlength = utterance.length();
				int quotient = textlength / 3000;
				int rest = textlength % 3000;
				// Loop count is length / 3000 rounded up, e.g. 6500 gives 2 + 1 = 3.
				int utterancelength = quotient + (rest == 0 ? 0 : 1);
				
				int a = 0;
				int lastindex = utterance.indexOf(" ", 3000);
				if (lastindex < 0)
					lastindex = textlength;
				
				//for um den text zu teilen
				for (int j = 1; j <= utterancelength; j++) {
					utteranceList.add(utterance.substring(a, lastindex));
					
					int searchFrom = lastindex + 3000;
					int nextindex;
					if (searchFrom >= textlength || (nextindex = utterance.indexOf(" ", searchFrom)) < 0)
						nextindex = textlength;
					
					a = lastindex;
					lastindex = nextindex;
				}
			}
		}
		
		return utteranceList;
	}
	
	
	/**
	 * Maps a speed value to a speech rate: values of 50 and above give speed / 50,
	 * lower values give speed / 100 + 0.5.
	 */
	public static float calculateDefaultSpeechRate(int speed){
		// E.g. 100 gives 2.0, 50 gives 1.0, 49 gives 0.99 and 0 gives 0.5.
		return speed >= 50 ? (float)(speed * 0.01 * 2) : (float) (speed * 0.01 + 0.5);
	}
}
