/*
 * Grows a rectangular cell outward from a seed point and judges whether it is usable. The
 * constructor does all the work. It starts from a 3×3 box centred on the seed and tries one-pixel
 * strips on the right, bottom, left and top in turn, keeping each strip whose sampler coverage
 * reaches the step threshold. The isValid variants then test size, total coverage and optionally
 * centre drift, and cache the answer for isValid(). The caller sets the matrix coordinates.
 */
package com.obnomex.pdf.interactive.crosswords.v1;

public class CWCell {
	
	protected int 				mCellId;
	protected int 				mCellX;
	protected int 				mCellY;
	protected int 				mCellWidth;
	protected int 				mCellHeight;
	
	protected boolean			mValid;
	
	protected int 				mStartX;
	protected int 				mStartY;
	
	protected float				mBgCoverage = 0;
	
	protected int 				mMaxCellW;
	protected int 				mMaxCellH;
	
	protected int 				mMatrixX;
	protected int 				mMatrixY;


	protected float 			mMinTotalBgCoverage;
	protected float 			mMinStepBgCoverage;
	
	
	CWCell(int id, int[][] img, BgCoverageSampler s, int x, int y, int maxW, int maxH, double minBgCoverage, double minTotalBgCoverage){		
		mCellId = id;
		mMinTotalBgCoverage = (float) minTotalBgCoverage;
		
		if (mCellId==43) {
			mStartX = -1;
		}
		
		mStartX = x;
		mStartY = y;
		
		mMaxCellW = maxW;
		mMaxCellH = maxH;
		
		/* Check min coverage */
		// Check start coverage
		mCellX = mStartX-1;
		mCellY = mStartY-1;
		mCellWidth = 3;
		mCellHeight = 3;
		// Unless the 3×3 seed box reaches coverage 1, the cell keeps that box and that coverage,
		// and no growth is tried.
		mBgCoverage = s.coverage(img, mCellX, mCellY, mCellWidth, mCellHeight);
		if (mBgCoverage<1) {
			return;
		}
		
		int emptySteps = 0;
		float addBgCoverage = 0;
		
		int maxIter = ((mMaxCellW+mMaxCellH)*2); 
		
		/* Grow cell */
		for (int ix=0;ix<maxIter;ix++) {
			// Eight rejections in a row means every side failed twice running, so growth has
			// stalled.
			if (emptySteps>=8) { 
				break; 
				}
			
			// The side is chosen by ix % 4. With maxW = maxH = 20 there are at most 80 attempts,
			// 20 per side.
			int adir = (ix % 4);
			switch(adir) {
			case 0: addBgCoverage = s.coverage(img, mCellX+mCellWidth, mCellY, 1, mCellHeight); 
					if (addBgCoverage!=Float.NaN  && addBgCoverage>=minBgCoverage) {
						mCellWidth+=1; 
						emptySteps = 0;
					}
					else emptySteps++;
					break;
			case 1: addBgCoverage = s.coverage(img, mCellX, mCellY+mCellHeight, mCellWidth, 1); 
					if (addBgCoverage!=Float.NaN &&  addBgCoverage>=minBgCoverage) {
						mCellHeight+=1;
						emptySteps = 0;
					}
					else emptySteps++;
					break;
			case 2: addBgCoverage = s.coverage(img, mCellX-1, mCellY, 1, mCellHeight);
					if (addBgCoverage!=Float.NaN &&  addBgCoverage>=minBgCoverage) {
						mCellWidth+=1;
						// Growing left or up also moves the origin, so the box extends backwards
						// rather than shifting.
						mCellX-=1;
						emptySteps = 0;
					}
					else emptySteps++;
					break;
			case 3: addBgCoverage = s.coverage(img, mCellX, mCellY-1, mCellWidth, 1);
					if (addBgCoverage!=Float.NaN &&  addBgCoverage>=minBgCoverage) {
						mCellHeight+=1;
						mCellY-=1;
						emptySteps = 0;
					}
					else emptySteps++;
					break;	
			}
			
			// Check if too big
			if (mCellWidth>mMaxCellW || mCellHeight>mMaxCellH) {
				break;
			}
		}
		
		mBgCoverage = s.coverage(img, mCellX, mCellY, mCellWidth, mCellHeight);
		
		// Check if inner part empty
		int ix0 = mCellWidth/4; int iy0 = mCellHeight/4;
		if (mBgCoverage >= mMinTotalBgCoverage && s.coverage(img, getCellCenterX()-ix0, getCellCenterY()-iy0, ix0>>1,iy0>>1) < 0.99f) {
			mBgCoverage = 0.0f;
		}
	}
	
	public int bottom() {
		return mCellY+mCellHeight;
	}
	
	public int getCellCenterX() {
		return mCellX+(mCellWidth>>1);
	}

	public int getCellCenterY() {
		return mCellY+(mCellHeight>>1);
	}
	
	public int getCellHeight() {
		return mCellHeight;
	}
	
	public int getCellId() {
		return mCellId;
	}
	
	public int getCellWidth() {
		return mCellWidth;
	}
	
	public int getCellX() {
		return mCellX;
	}
	
	public int getCellY() {
		return mCellY;
	}
	
	/**
	 * Seed x 50, cell x 40 and width 16 give centre 48 and drift 2/16 = 0.125.
	 */
	public float getCenterXDrift() {
		return (float)Math.abs(mStartX-getCellCenterX())/(float)getCellWidth();
	}
	
	
	
	public float getCenterYDrift() {
		return (float)Math.abs(mStartY-getCellCenterY())/(float)getCellHeight();
	}
	
	
	
	
	
	
	public int getMatrixCoordX() {
		return mMatrixX;
	}
	
	public int getMatrixCoordY() {
		return mMatrixY;
	}
	
	/**
	 * Both sides must lie in [minW, max], total coverage must reach the minimum and drift must
	 * stay at most 0.15 on each axis.
	 */
	public boolean isValid(int minW) {
		mValid = mCellWidth>=minW && mCellHeight>=minW && mBgCoverage>=mMinTotalBgCoverage && mCellWidth<=mMaxCellW && mCellHeight<=mMaxCellH;
		if (mValid) {
			if (getCenterXDrift() > 0.15f || getCenterYDrift() > 0.15f ) {
				mValid = false;
			}
		}
		
		return mValid;
	}


	public boolean isValidCenterDriftAllowed(int minW) {
		mValid = mCellWidth>=minW && mCellHeight>=minW && mBgCoverage>=mMinTotalBgCoverage && mCellWidth<=mMaxCellW && mCellHeight<=mMaxCellH;
		return mValid;
	}

	/**
	 * Returns the last cached check, or false before any check has run.
	 */
	public boolean isValid() {
		return mValid;
	}	
	
	public int left() {
		return mCellX;
	}
	
	public int right() {
		return mCellX+mCellWidth;
	}
	
	public void setMatrixCoords(int mx, int my) {
		if (my==34 && mx==20) {
			mx = 20;
		}
		mMatrixX = mx;
		mMatrixY = my;
	}
	
	@Override
	public String toString() {
		return " CWCell [CenterX="
				+  getCellCenterX() 
				+  ", CenterY="
				+  getCellCenterY() 
				+  ", getCellWidth()="
				+ getCellWidth() 
				+  ", getCellHeight()="
				+  getCellHeight() 
				+  "]";
	}
		
	public int top() {
		return mCellY;
	}

	public void translateMatrixCoords(int x, int y) {
		mMatrixX += x;
		mMatrixY += y;		
	}
	
}
