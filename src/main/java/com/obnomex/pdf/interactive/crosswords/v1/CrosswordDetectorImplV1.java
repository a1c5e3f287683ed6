/*
 * Finds crossword grids in an image by running a CWScan from each of a grid of fractional scan
 * points and turning the results into Crossword objects. detectObjects skips points a candidate
 * already covers. It keeps scans with more than two valid cells as Cwrd candidates unless they
 * merge with an earlier one, then merges each candidate into a final cell grid. An error in one
 * scan is printed and the loop goes on; any other error makes the method return null.
 */
package com.obnomex.pdf.interactive.crosswords.v1;

import com.obnomex.pdf.interactive.DetectionParams;
import com.obnomex.pdf.interactive.InteractiveObject;
import com.obnomex.pdf.interactive.crosswords.Crossword;
import com.obnomex.pdf.interactive.crosswords.CrosswordDetector;

import java.util.ArrayList;
import java.util.List;

public class CrosswordDetectorImplV1 extends CrosswordDetector {
	
	
	public CrosswordDetectorImplV1(DetectionParams params) {
		super(params);
	}
	
	@Override
	public List<InteractiveObject> detectObjects(int[][] image, final List<InteractiveObject> existingObjects) {
		try {
			// Copying existingObjects leaves the caller's list untouched; new crosswords are
			// appended after its entries.
			ArrayList<InteractiveObject> objects = new ArrayList<InteractiveObject>(existingObjects);
			
			int imageWidth = image[0].length;
			int imageHeight = image.length;
			
			int numScanPointsX = params.getInt("numScanPointsVertical");
			int numScanPointsY = params.getInt("numScanPointsHorizontal");
			
			double scanRadius = params.getDouble("scanRadius");
			double minCellSize = params.getDouble("minBoxWidth");
			
			float[][][] scanPoints = getScanPoints();
			
			ArrayList<Cwrd> candidates = new ArrayList<Cwrd>();
			// Rows are counted by numScanPointsVertical and columns by numScanPointsHorizontal,
			// matching getScanPoints.
			for (int y=0;y<numScanPointsX;y++) {
				scanPointsLoop: for (int x=0;x<numScanPointsY;x++) {
					float scanViewportXf = scanPoints[y][x][0];
					float scanViewportYf = scanPoints[y][x][1];
					
					CWScan scan = new CWScan(params, image, scanViewportXf, scanViewportYf, scanRadius, minCellSize);
					
					try {
						// A scan point already covered by a candidate is skipped
						for (int i=0;i<candidates.size();i++) {
							if (candidates.get(i).allowsToSkipScan(scan)) {
								continue scanPointsLoop;
							}
						}
						
						scan.runScan();
						
						if (scan.getValidCellsCount()>2) {
							Cwrd cwrd = Cwrd.createCrossword(scan);
							if (cwrd==null) {
								// A null crossword ends only the current row of scan points; the
								// next row is still scanned.
								break scanPointsLoop;
							}
							boolean addNew = true;
							for (int c=0;c<candidates.size();c++) {
								if (candidates.get(c).mergesWith(cwrd)) {
									addNew = false;
									break;
								}
							}
							if (addNew) {
								candidates.add(cwrd);
							}
						}
					} catch (Throwable e) {
						System.out.println("EX: " + e.toString());
					}
				}
			}
			
			for (int i=0;i<candidates.size();i++) {
				Cwrd candidate = candidates.get(i);
				Cwrd cwrd = candidate.mergeCrossword();
				if (cwrd!=null) {
					Crossword.Cell[][] cells = new Crossword.Cell[cwrd.mVCells][cwrd.mHCells]; 
					
					for (int y = 0;y<cwrd.mCells.length;y++) {
						for (int x=0;x<cwrd.mCells[y].length;x++) {
							CWCell cell = cwrd.mCells[y][x];
							if (cell!=null) {
								// Stored cells become EDITABLE when their cached check passed and
								// INVALID otherwise. Null slots stay null.
								Crossword.CELL_TYPE type = Crossword.CELL_TYPE.INVALID;
								if (cell.isValid()) {
									type = Crossword.CELL_TYPE.EDITABLE;
								}
								Crossword.Cell crwCell = new Crossword.Cell(type, x, y, cell.left(), cell.top(), cell.right(), cell.bottom());
								cells[y][x] = crwCell;
							}
						}
					}
					
					
					Crossword crossword = new Crossword(imageWidth, imageHeight, cells);
					crossword.setupScale(imageWidth, imageHeight);
					
					/* Add the crossword to input list */
					objects.add(crossword);
				}
			}
			
			return objects;
		}
		
		catch(Throwable e) {
			return null;
		}
	}
	
	@Override
	public float[][][] getScanPoints() {
		try {
			int numScanPointsX = params.getInt("numScanPointsVertical");
			int numScanPointsY = params.getInt("numScanPointsHorizontal");
			
			int divisions = params.getInt("divide");
			float[][][] scanPoints = new float[numScanPointsX][numScanPointsY][2];
	
			/* Generate points */
			for (int x=0;x<numScanPointsX;x++) {
				for (int y=0;y<numScanPointsY;y++) {
					// With 4 points per row the spacing is 0.25, which puts x at 0.25, 0.5, 0.75
					// and 1.0 of the width before the offset.
					float addFX = 1/(float)(numScanPointsY);
					float addFY = 1/(float)(numScanPointsX);
					float addX2 = addFX/10;
					float addY2 = addFY/4;
					
					float scanX = addFX*(y+1);
					float scanY = addFY*(x+1);
					// Even rows shift x by a tenth of the spacing and even columns shift y by a
					// quarter, staggering neighbouring points.
					if ((x&1)!=0) addX2=0f;
					if ((y&1)!=0) addY2=0f;
					scanX+=addX2;
					scanY+=addY2;
					
					scanPoints[x][y][0] = scanX;
					scanPoints[x][y][1] = scanY;
				}
			}
			
			/* Flatten, apply division and regroup structure */
			List<float[][]> flatPointsList = new ArrayList<float[][]>();
			
			// Flatten
			for (int d=0;d<divisions;d++){
				for (int x=d;x<scanPoints.length;x+=divisions) {
					flatPointsList.add(scanPoints[x]);
				}
			}
	
			// Regroup
			for (int i=0;i<scanPoints.length;i++) {
				scanPoints[i] = flatPointsList.get(i);
			}
			
			return scanPoints;
		}
		catch(Throwable t) {
			return null;
		}
	}
}
