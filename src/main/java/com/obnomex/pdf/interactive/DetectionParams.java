package com.obnomex.pdf.interactive;

import java.util.HashMap;

/**
 * Named tuning values of the interactive object detection. Sizes are fractions of the page image
 * width, coverages fractions of a sampled area (0..1), tolerances gray levels (0..255).
 */
public class DetectionParams {

	/**
	 * A value keeps the boxed type it was put with. getInt truncates, so reading 0.035 as an int
	 * yields 0.
	 */
	protected final HashMap<String, Number> mValues = new HashMap<String, Number>();

	/**
	 * Protected: instances come from defaults() or a subclass.
	 */
	protected DetectionParams() {
	}

	public static DetectionParams defaults() {
		DetectionParams p = new DetectionParams();
		// scan grid: rows x columns of points the detection starts from, processed in "divide"
		// interleaved groups of rows
		p.mValues.put("numScanPointsVertical", 24);
		p.mValues.put("numScanPointsHorizontal", 24);
		p.mValues.put("divide", 2);
		// half the side of the first sampled square, and the smallest cell side
		p.mValues.put("scanRadius", 0.035);
		// For a page image 1000 pixels wide, the scan radius is 35 px (a 70 px first square) and
		// the smallest cell side is 8 px.
		p.mValues.put("minBoxWidth", 0.008);
		// start cell: the square around a scan point must be mostly one light color
		p.mValues.put("startCellMinBgMainColorCoverage", 0.35);
		p.mValues.put("startCellMinBgColorTotalCoverage", 0.5);
		p.mValues.put("startCellMainBgColorTolerance", 48);
		p.mValues.put("startCellMinTotalBgCoverage", 0.9);
		p.mValues.put("startCellMinStepBgCoverage", 0.75);
		// neighbour cells
		p.mValues.put("nextCellMinBgMainColorCoverage", 0.5);
		p.mValues.put("nextCellMinBgColorTotalCoverage", 0.7);
		p.mValues.put("nextCellMainBgColorTolerance", 48);
		p.mValues.put("nextCellMinTotalBgCoverage", 0.9);
		p.mValues.put("nextCellMinStepBgCoverage", 0.75);
		return p;
	}

	protected Number get(String key) {
		Number n = mValues.get(key);
		// An unknown key throws instead of falling back to some default.
		if (n == null) {
			throw new IllegalArgumentException("unknown detection parameter: " + key);
		}
		return n;
	}

	public double getDouble(String key) {
		return get(key).doubleValue();
	}

	public int getInt(String key) {
		return get(key).intValue();
	}
}
