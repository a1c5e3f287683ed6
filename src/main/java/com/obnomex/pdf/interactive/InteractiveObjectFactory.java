package com.obnomex.pdf.interactive;

import com.obnomex.pdf.interactive.crosswords.Crossword;
import com.obnomex.pdf.interactive.crosswords.CrosswordDetector;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates interactive objects, either by detecting them on a page image or from their JSON.
 */
public class InteractiveObjectFactory {

	protected final CrosswordDetector mCrosswordDetector;

	public InteractiveObjectFactory(CrosswordDetector crosswordDetector) {
		mCrosswordDetector = crosswordDetector;
	}

	/**
	 * @param grayscaleImage page image as [y][x] gray levels 0..255
	 * @return the detected objects (possibly none), or null when the detection failed
	 */
	public List<InteractiveObject> detectObjects(int[][] grayscaleImage) {
		// Each call passes a new, empty list. Callers must tell null (failure) apart from an empty
		// list (nothing found).
		return mCrosswordDetector.detectObjects(grayscaleImage, new ArrayList<InteractiveObject>());
	}

	/**
	 * @throws JSONException for malformed JSON or an unknown object type
	 */
	public InteractiveObject createFromJson(JSONObject jo) throws JSONException {
		// A missing type key throws from getString. An unknown one maps to INVALID and reaches the
		// exception below.
		InteractiveObject.TYPE type = InteractiveObject.typeFromStr(jo.getString(InteractiveObject.K_TYPE));
		if (type == InteractiveObject.TYPE.CROSSWORD) {
			return new Crossword(jo);
		}
		throw new JSONException("unknown interactive object type: " + jo.getString(InteractiveObject.K_TYPE));
	}
}
