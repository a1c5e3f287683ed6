package com.obnomex.pdf.interactive.crosswords;

import com.obnomex.pdf.interactive.DetectionParams;
import com.obnomex.pdf.interactive.InteractiveObject;

import java.util.List;

/**
 * Finds crosswords on a grayscale page image. Implementations differ in how they scan; the tuning
 * values come from {@link #params}.
 */
public abstract class CrosswordDetector {

	/**
	 * Subclasses read their tuning values from here. The constructor stores the reference as
	 * given, so a null only fails once a subclass reads it.
	 */
	protected final DetectionParams params;

	public CrosswordDetector(DetectionParams params) {
		this.params = params;
	}

	/**
	 * @param image           page image as [y][x] gray levels 0..255
	 * @param existingObjects objects already known for the page; they are kept in the result
	 * @return existing plus detected objects, or null when the detection failed
	 */
	public abstract List<InteractiveObject> detectObjects(int[][] image, List<InteractiveObject> existingObjects);

	/**
	 * The points the scan starts from, as [row][column][x, y] fractions of the image size.
	 */
	public abstract float[][][] getScanPoints();
}
