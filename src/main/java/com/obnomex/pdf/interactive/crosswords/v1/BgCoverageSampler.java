package com.obnomex.pdf.interactive.crosswords.v1;

/**
 * Learns the background color of a cell from a sample window and then measures how much of an
 * area has that color. The background is the most frequent gray level in the window; it counts
 * only when it is light (cells to write in are paper colored), covers at least the main color
 * share of the window, and together with the levels within the tolerance covers at least the
 * total share. A sampler whose window fails these tests reports no coverage anywhere.
 */
public class BgCoverageSampler {

	/**
	 * Darkest gray level accepted as a cell background.
	 */
	public static final int MIN_BG_LEVEL = 128;

	protected final int mTolerance;
	protected int mMainColor = -1;
	protected float mMainColorCoverage = 0f;
	protected float mTotalCoverage = 0f;
	protected boolean mValid = false;

	/**
	 * @param img                    image as [y][x] gray levels 0..255
	 * @param x                      left of the sample window (may lie outside the image)
	 * @param y                      top of the sample window
	 * @param minMainColorCoverage   share of the window the most frequent level must cover
	 * @param minColorTotalCoverage  share the levels within the tolerance of it must cover
	 * @param mainColorTolerance     largest difference of a level still counted as background
	 */
	public BgCoverageSampler(int[][] img, int x, int y, int w, int h,
							 double minMainColorCoverage, double minColorTotalCoverage, int mainColorTolerance) {
		mTolerance = mainColorTolerance;
		// An empty window leaves the sampler invalid with main color -1, so coverage() then
		// returns 0 for every non-empty area.
		if (w <= 0 || h <= 0) {
			return;
		}

		int[] histogram = new int[256];
		int imgHeight = img.length;
		int imgWidth = imgHeight > 0 ? img[0].length : 0;
		int x0 = Math.max(0, x), y0 = Math.max(0, y);
		int x1 = Math.min(imgWidth, x + w), y1 = Math.min(imgHeight, y + h);
		for (int iy = y0; iy < y1; iy++) {
			int[] row = img[iy];
			for (int ix = x0; ix < x1; ix++) {
				// Masking keeps the histogram index in 0..255. A value outside that range is
				// counted under its low byte.
				histogram[row[ix] & 0xff]++;
			}
		}

		// Ties go to the lowest level, because only a strictly larger count replaces main. A
		// window lying entirely outside the image yields main 0, which fails MIN_BG_LEVEL.
		int main = 0;
		for (int v = 1; v < 256; v++) {
			if (histogram[v] > histogram[main]) main = v;
		}
		// pixels outside the image count as not background
		float area = (float) w * (float) h;
		int inTolerance = 0;
		// The range is clamped to 0..255. For example, main 250 with tolerance 10 sums levels
		// 240..255.
		for (int v = Math.max(0, main - mTolerance); v <= Math.min(255, main + mTolerance); v++) {
			inTolerance += histogram[v];
		}

		mMainColor = main;
		mMainColorCoverage = histogram[main] / area;
		mTotalCoverage = inTolerance / area;
		// For example, a 10x10 window with 70 pixels at 240 and 20 more within tolerance gives
		// main coverage 0.7 and total coverage 0.9.
		mValid = main >= MIN_BG_LEVEL
				&& mMainColorCoverage >= minMainColorCoverage
				&& mTotalCoverage >= minColorTotalCoverage;
	}

	public boolean isValid() {
		return mValid;
	}

	public int getMainColor() {
		return mMainColor;
	}

	/**
	 * Share of the area (0..1) whose pixels have the background color; pixels outside the image
	 * count as not background. An empty area gives NaN, an invalid sampler 0.
	 */
	public float coverage(int[][] img, int x, int y, int w, int h) {
		if (w <= 0 || h <= 0) {
			return Float.NaN;
		}
		if (!mValid) {
			return 0f;
		}
		int imgHeight = img.length;
		int imgWidth = imgHeight > 0 ? img[0].length : 0;
		int x0 = Math.max(0, x), y0 = Math.max(0, y);
		int x1 = Math.min(imgWidth, x + w), y1 = Math.min(imgHeight, y + h);
		int lo = mMainColor - mTolerance, hi = mMainColor + mTolerance;
		int count = 0;
		for (int iy = y0; iy < y1; iy++) {
			int[] row = img[iy];
			for (int ix = x0; ix < x1; ix++) {
				int v = row[ix] & 0xff;
				if (v >= lo && v <= hi) count++;
			}
		}
		return count / ((float) w * (float) h);
	}
}
