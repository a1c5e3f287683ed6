/*
 * Maps a grid of cells around one scan point into a trimmed 2-D array. The constructor turns the
 * fractional scan position, radius and minimum box width into pixels. runScan grows a centre cell
 * from the scan point; if that cell fails, cells stays null. Otherwise it probes the eight
 * neighbours and averages the valid cell sizes. It then grows outward breadth-first through an
 * oversized matrix and copies the bounding box of valid cells into cells.
 */
package com.obnomex.pdf.interactive.crosswords.v1;

import com.obnomex.pdf.interactive.DetectionParams;

import java.util.ArrayList;

public class CWScan {
	final DetectionParams params;
	
	final int[][] image;
	final int imageWidth;
	final int imageHeight;
	
	final double scanXFactor; final double scanYFactor;
	final double radius;
	final double minBoxWidth;
	
	final int scanX; final int scanY;
	final int scanRadius;
	final int minBoxSize; 
	
	CWCell[][] 	cells;
	
	int cellCount = 0;
	int validCellsCount = 0;
	
	public CWCell[][] getCells() {
		return cells;
	}
	
	
	
	public CWScan(DetectionParams params, int[][] mImg, float scanXf, float scanYf, double radiusF, double minBoxWidthF) {
		
		this.params = params;
		
		image = mImg;
		imageHeight = image.length;
		imageWidth = image[0].length;
		
		scanXFactor = scanXf;
		scanYFactor = scanYf;
		
		radius = radiusF;
		minBoxWidth = minBoxWidthF;
		
		
		scanX = (int)Math.round(scanXFactor * (double)imageWidth);
		scanY = (int)Math.round(scanYFactor * (double)imageHeight);

		
		int radW =  (imageWidth>imageHeight) ? imageWidth/2 : imageHeight/2;
		// Radius and minimum box size both scale with the image width only: width 1000 and radius
		// factor 0.05 give 50 pixels on both axes.
		scanRadius =(int)Math.round(this.radius * (double)imageWidth);
		
		minBoxSize = (int)Math.round(minBoxWidth*(double)imageWidth);
	}
	
	public int getValidCellsCount() {
		return validCellsCount;
	}
	
	public void runScan() throws Exception {
		
		int imgStartCellX = scanX-scanRadius;
		int imgStartCellY = scanY-scanRadius;
		
		// The first sampler covers a square of side 2·scanRadius starting scanRadius up-left of
		// the scan point, and the same side caps the centre cell.
		int scanBoxSize = scanRadius+scanRadius;	
			
		BgCoverageSampler sampler = new BgCoverageSampler(
				image, 
				imgStartCellX, 
				imgStartCellY, 
				scanBoxSize, 
				scanBoxSize,
				params.getDouble("startCellMinBgMainColorCoverage"),
				params.getDouble("startCellMinBgColorTotalCoverage"),
				params.getInt("startCellMainBgColorTolerance")
				);
		CWCell center = new CWCell(
				cellCount++, 
				image,
				sampler, 
				scanX, 
				scanY, 
				scanBoxSize, 
				scanBoxSize, 
				params.getDouble("startCellMinStepBgCoverage"),
				params.getDouble("startCellMinTotalBgCoverage")
				);

		// Drift is not checked for the centre cell, only size and coverage. On failure,
		// validCellsCount and cells are left unchanged.
		boolean centerCellValid = center.isValidCenterDriftAllowed(minBoxSize);
		if (centerCellValid) {
			validCellsCount = 1;
		} else {
			/* Initial cell not valid, strange */
			return;
		}

		/* Calculate avg cell size */
		int avgCellW = center.getCellWidth();
		int avgCellH = center.getCellHeight();
		
		/* Check surrounding */
		int startW = center.getCellWidth();
		int startH = center.getCellHeight();

		int startCX = center.getCellCenterX();
		int startCY = center.getCellCenterY();
		
		// Neighbour size limits come from the centre cell: 20×16 gives a minimum of 16 − 4 = 12
		// and a maximum of 20 + 2 = 22. These serve as minW and as the growth cap.
		int minBoxStepW = Math.min(startW, startH) - (Math.min(startW, startH)>>1)/2;
		int maxBoxStepW = Math.max(startW, startH) + (Math.max(startW, startH)>>1)/4;
		
		// Neighbour offsets: the centre first, then clockwise starting at the upper left
		int dirs[] = new int[9];		int dirsY[] = new int[9];
		dirs[0]= 0;						dirsY[0]= 0;
		dirs[1]= -1; 					dirsY[1]= -1;
		dirs[2]= 0; 					dirsY[2]= -1;
		dirs[3]= 1; 					dirsY[3]= -1;
		dirs[4]= 1; 					dirsY[4]= 0;
		dirs[5]= 1;						dirsY[5]= 1;
		
		dirs[6]= 0;						dirsY[6]= 1;
		dirs[7]= -1;					dirsY[7]= 1;
		dirs[8]= -1;					dirsY[8]= 0;
		
		
		
		CWCell[] steps = new CWCell[9]; 

		
		steps[0]= center;
		
		for (int sx=1;sx<9;sx++) {
			// Neighbour seeds sit one centre-cell size away from the centre, in the direction
			// given by dirs and dirsY.
			int stepCX = startCX + startW * dirs[sx];
			int stepCY = startCY + startH * dirsY[sx];
			
			imgStartCellX = stepCX-(startW>>1);
			imgStartCellY = stepCY-(startH>>1);
			
			CWCell cwStep = new CWCell( 
					cellCount++,
					image,
					new BgCoverageSampler(
							image, 
							imgStartCellX, 
							imgStartCellY, 
							minBoxStepW, minBoxStepW,
							params.getDouble("nextCellMinBgMainColorCoverage"),
							params.getDouble("nextCellMinBgColorTotalCoverage"),
							params.getInt("nextCellMainBgColorTolerance")
							),
					stepCX,
					stepCY,
					maxBoxStepW, 
					maxBoxStepW,
					params.getDouble("nextCellMinStepBgCoverage"),
					params.getDouble("nextCellMinTotalBgCoverage")
					);
			steps[sx] = cwStep;
			
			// Only valid neighbours add to the size sums. The count already includes the centre,
			// so the averages below divide by at least 1.
			if (cwStep.isValid(minBoxStepW)) {
				validCellsCount++;
				
					avgCellW += cwStep.getCellWidth();
					avgCellH += cwStep.getCellHeight();
				}
			}
		
		/* Create Matrix */
		avgCellW /= validCellsCount;
		avgCellH /= validCellsCount;
		
		// The matrix holds twice the cells that fit across the image, plus one, with the seed in
		// the middle. This leaves each side at least as many slots as fit across: width 1000 and
		// avgCellW 40 give 51 columns, centre 25.
		int maxCellWLength = imageWidth*2 / avgCellW + 1;
		int maxCellHLength = imageHeight*2 / avgCellH + 1;
		
		CWCell matrix[][] = new CWCell[maxCellHLength][maxCellWLength];
		
		int Mx0 = maxCellWLength>>1; int My0 = maxCellHLength>>1;
		int minX = Mx0; int minY = My0; int maxX = Mx0; int maxY = My0;
		
		
		ArrayList<CWCell> queue = new ArrayList<CWCell>();
		
		/* Fill matrix with initial steps */
		for (int s=0;s<9;s++) {
			int y = My0 + dirsY[s];
			int x = Mx0 + dirs[s];
			
			steps[s].setMatrixCoords(x, y);
			matrix[y][x] = steps[s];
			if (steps[s].isValid()) {
				if (y>maxY) maxY = y;
				if (y<minY) minY = y;
				if (x<minX) minX = x;
				if (x>maxX) maxX = x;
				
				if (s>0) queue.add(steps[s]);
			}
		}
		
		// Grow the matrix breadth-first from every newly found valid cell
		while(!queue.isEmpty()) {
			// Snapshotting the queue means cells found in this pass expand only in the next one,
			// growing the grid ring by ring.
			int qsize = queue.size();
			CWCell[] que = new CWCell[qsize];
			queue.toArray(que);
			queue.clear();
			
			for (int q=0;q<qsize;q++) {
				CWCell cell = que[q];
				
				for (int s=1;s<9;s++) {
					int y = cell.getMatrixCoordY() + dirsY[s];
					int x = cell.getMatrixCoordX() + dirs[s];
					
					if (matrix[y][x]!=null) continue;
					
					// Steps from the neighbour's measured centre by the average size, so spacing
					// follows the cells actually found.
					int cx = cell.getCellCenterX() + dirs[s] * avgCellW;
					int cy = cell.getCellCenterY() + dirsY[s] * avgCellH;
					
					imgStartCellX = cx-(avgCellW>>1);
					imgStartCellY = cy-(avgCellH>>1);
					CWCell nextCell = new CWCell(
							cellCount++,
							image,
							new BgCoverageSampler(
									image, 
									imgStartCellX, 
									imgStartCellY, 
									minBoxStepW, minBoxStepW,
									params.getDouble("nextCellMinBgMainColorCoverage"),
									params.getDouble("nextCellMinBgColorTotalCoverage"),
									params.getInt("nextCellMainBgColorTolerance")
									),
									cx, 
									cy, 
									maxBoxStepW, 
									maxBoxStepW, 
									params.getDouble("nextCellMinStepBgCoverage"),
									params.getDouble("nextCellMinTotalBgCoverage")
							
							);
					// Invalid cells are stored too, which blocks re-probes, but they neither widen
					// the bounds nor join the queue.
					matrix[y][x] = nextCell;
					nextCell.setMatrixCoords(x, y);
					
					if (nextCell.isValid(minBoxStepW)) {
						validCellsCount++;
						
						if (y>maxY) maxY = y;
						if (y<minY) minY = y;
						if (x<minX) minX = x;
						if (x>maxX) maxX = x;
						
						queue.add(nextCell);
					}
				}
			}
		}
		
		
		/* Cut Matrix */
		cells = new CWCell[maxY+1-minY][maxX+1-minX];
		int my = cells.length;
		int mx = cells[0].length;
		for (int y=0;y<my;y++) {
			for (int x=0;x<mx;x++) {
				cells[y][x] = matrix[y+minY][x+minX];
			}
		}
	}
	
	
	@Override
	public String toString() {
		return "CWScan [mImg="+image[0].length+"x"+image.length+", mScanXf=" 
				+ scanXFactor + ", mScanYf=" + scanYFactor
				+ ", mRadiusF=" + radius + ", mMinBoxWidthF=" + minBoxWidth + ", x=" + scanX + ", y=" + scanY + ", r="
				+ scanRadius + ", minBoxW=" + minBoxSize + "]";
	}
}
