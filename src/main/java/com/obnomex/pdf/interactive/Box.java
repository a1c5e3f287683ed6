package com.obnomex.pdf.interactive;

/**
 * A rectangle on a page image. Coordinates are kept in the pixels of the page image the object was
 * found on (its page size); the scaled values map them onto the page as it is drawn now, after
 * {@link #setupScale(int, int)}.
 */
public class Box {

	/**
	 * Size of the page image the rectangle was measured on. Zero means unknown and keeps the scale
	 * at 1.
	 */
	protected int mPageWidth;
	protected int mPageHeight;

	protected int mLeft;
	protected int mTop;
	protected int mRight;
	protected int mBottom;

	/**
	 * Drawn size over page image size, per axis. It stays 1 until setupScale, so the scaled values
	 * equal the raw ones.
	 */
	protected float mScaleX = 1f;
	protected float mScaleY = 1f;

	/**
	 * @param pageWidth  width of the page image the coordinates refer to
	 * @param pageHeight height of the page image the coordinates refer to
	 */
	public void setupPageAndRect(int pageWidth, int pageHeight, int left, int top, int right, int bottom) {
		mPageWidth = pageWidth;
		mPageHeight = pageHeight;
		mLeft = left;
		mTop = top;
		mRight = right;
		mBottom = bottom;
	}

	/**
	 * Sets the size the page is drawn at; a page without a known size keeps the scale 1.
	 */
	public void setupScale(int drawnPageWidth, int drawnPageHeight) {
		// Example: a page image 1000 wide drawn at 500 gives scale 0.5, so left 200 becomes
		// scaledLeft 100.
		mScaleX = mPageWidth > 0 ? (float) drawnPageWidth / (float) mPageWidth : 1f;
		mScaleY = mPageHeight > 0 ? (float) drawnPageHeight / (float) mPageHeight : 1f;
	}

	public int left() { return mLeft; }
	public int top() { return mTop; }
	public int right() { return mRight; }
	public int bottom() { return mBottom; }

	/**
	 * Each edge is rounded on its own, so scaledWidth may differ by one from a rounded scaled
	 * width.
	 */
	public int scaledLeft() { return Math.round(mScaleX * mLeft); }
	public int scaledTop() { return Math.round(mScaleY * mTop); }
	public int scaledRight() { return Math.round(mScaleX * mRight); }
	public int scaledBottom() { return Math.round(mScaleY * mBottom); }

	public int scaledWidth() { return scaledRight() - scaledLeft(); }
	public int scaledHeight() { return scaledBottom() - scaledTop(); }

	/**
	 * The shift halves the sum, rounding toward negative infinity.
	 */
	public int scaledCenterX() { return (scaledLeft() + scaledRight()) >> 1; }
	public int scaledCenterY() { return (scaledTop() + scaledBottom()) >> 1; }

	/**
	 * Width of the whole page as drawn now.
	 */
	public int scaledPageWidth() { return Math.round(mScaleX * mPageWidth); }

	/**
	 * @param onSecondPage true when the coordinates are relative to a two-page spread and this
	 *                     object lies on its right page; x is then moved left by one page width
	 */
	public boolean containsScaledCoords(float scaledX, float scaledY, boolean onSecondPage) {
		// Example: with a page drawn 500 wide, a touch at x 620 on the spread is x 120 on the
		// right page.
		if (onSecondPage) {
			scaledX -= scaledPageWidth();
		}
		// All four edges are inclusive.
		return scaledX >= scaledLeft() && scaledX <= scaledRight()
				&& scaledY >= scaledTop() && scaledY <= scaledBottom();
	}
}
