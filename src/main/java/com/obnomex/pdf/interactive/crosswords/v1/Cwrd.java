package com.obnomex.pdf.interactive.crosswords.v1;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A crossword candidate: the cells one or more scans found, keyed by their grid position. Cells of
 * a merged scan are moved onto this candidate's grid through a cell both scans found.
 * {@link #mergeCrossword()} turns the candidate into the final cell grid.
 */
public class Cwrd {

	/**
	 * Fewest valid cells a candidate needs.
	 */
	public static final int MIN_VALID_CELLS = 3;

	/**
	 * The final grid, [row][column]; set by {@link #mergeCrossword()}. Positions without a cell
	 * are null.
	 */
	public CWCell[][] mCells;
	/**
	 * Rows of the final grid.
	 */
	public int mVCells;
	/**
	 * Columns of the final grid.
	 */
	public int mHCells;

	protected final LinkedHashMap<Long, CWCell> mCellsByPos = new LinkedHashMap<Long, CWCell>();
	protected int mValidCount = 0;
	// pixel bounds of the valid cells
	protected int mLeft = Integer.MAX_VALUE, mTop = Integer.MAX_VALUE, mRight = Integer.MIN_VALUE, mBottom = Integer.MIN_VALUE;

	protected Cwrd() {
	}

	protected static long key(int matrixX, int matrixY) {
		// Packs y into the high 32 bits and x into the low 32. Masking x keeps a negative x, which
		// translation can produce, from setting y's bits, so distinct positions get distinct keys.
		return (((long) matrixY) << 32) | (matrixX & 0xffffffffL);
	}

	/**
	 * @return a candidate from the scan's cells, or null when the scan found too few valid cells
	 */
	public static Cwrd createCrossword(CWScan scan) {
		CWCell[][] cells = scan.getCells();
		if (cells == null) {
			return null;
		}
		Cwrd cwrd = new Cwrd();
		for (int y = 0; y < cells.length; y++) {
			for (int x = 0; x < cells[y].length; x++) {
				if (cells[y][x] != null) {
					cwrd.addCell(cells[y][x]);
				}
			}
		}
		return cwrd.mValidCount >= MIN_VALID_CELLS ? cwrd : null;
	}

	/**
	 * Adds a cell at its grid position; a valid cell replaces an invalid one there, an existing
	 * valid cell stays.
	 */
	protected void addCell(CWCell cell) {
		long k = key(cell.getMatrixCoordX(), cell.getMatrixCoordY());
		CWCell old = mCellsByPos.get(k);
		// A valid cell is never replaced, and an invalid cell never replaces anything. Each
		// position therefore adds to mValidCount and the bounds at most once.
		if (old != null && (old.isValid() || !cell.isValid())) {
			return;
		}
		mCellsByPos.put(k, cell);
		if (cell.isValid()) {
			mValidCount++;
			mLeft = Math.min(mLeft, cell.left());
			mTop = Math.min(mTop, cell.top());
			mRight = Math.max(mRight, cell.right());
			mBottom = Math.max(mBottom, cell.bottom());
		}
	}

	protected boolean containsPoint(int x, int y) {
		// Right and bottom are exclusive. With no valid cell the bounds stay at MAX/MIN, so no
		// point is contained.
		return x >= mLeft && x < mRight && y >= mTop && y < mBottom;
	}

	/**
	 * True when the scan starts inside this candidate, so scanning there would find it again.
	 */
	public boolean allowsToSkipScan(CWScan scan) {
		return mValidCount > 0 && containsPoint(scan.scanX, scan.scanY);
	}

	/**
	 * Takes over the cells of an overlapping candidate.
	 *
	 * @return true when the other candidate overlaps this one (and is part of it now)
	 */
	public boolean mergesWith(Cwrd other) {
		if (other == this) {
			return true;
		}
		// Candidates whose valid-cell pixel bounds do not intersect cannot share a cell.
		if (other.mValidCount == 0 || mValidCount == 0
				|| other.mLeft >= mRight || other.mRight <= mLeft || other.mTop >= mBottom || other.mBottom <= mTop) {
			return false;
		}

		// find a cell both candidates found: the other's cell center lies in one of ours
		CWCell mine = null, theirs = null;
		search:
		for (CWCell o : other.mCellsByPos.values()) {
			if (!o.isValid()) continue;
			for (CWCell c : mCellsByPos.values()) {
				if (c.isValid() && o.getCellCenterX() >= c.left() && o.getCellCenterX() < c.right()
						&& o.getCellCenterY() >= c.top() && o.getCellCenterY() < c.bottom()) {
					mine = c;
					theirs = o;
					break search;
				}
			}
		}
		// Returns true although none of the other's cells are taken, so the caller treats the
		// other as absorbed.
		if (mine == null) {
			// overlapping but not on the same grid: keep this candidate only
			return true;
		}

		// Grid offset between the two scans. For example, mine at (5,2) and theirs at (1,0) give
		// dx 4 and dy 2.
		int dx = mine.getMatrixCoordX() - theirs.getMatrixCoordX();
		int dy = mine.getMatrixCoordY() - theirs.getMatrixCoordY();
		List<CWCell> moved = new ArrayList<CWCell>(other.mCellsByPos.values());
		for (CWCell o : moved) {
			o.translateMatrixCoords(dx, dy);
			addCell(o);
		}
		return true;
	}

	/**
	 * Builds the final grid over the valid cells' grid positions.
	 *
	 * @return this candidate with {@link #mCells} set, or null when it has too few valid cells
	 */
	public Cwrd mergeCrossword() {
		if (mValidCount < MIN_VALID_CELLS) {
			return null;
		}
		int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
		for (CWCell c : mCellsByPos.values()) {
			if (!c.isValid()) continue;
			minX = Math.min(minX, c.getMatrixCoordX());
			maxX = Math.max(maxX, c.getMatrixCoordX());
			minY = Math.min(minY, c.getMatrixCoordY());
			maxY = Math.max(maxY, c.getMatrixCoordY());
		}

		// The grid spans only valid cells' positions: valid x from 3 to 7 gives 5 columns. Invalid
		// cells outside that span are skipped below and left out of the grid.
		mHCells = maxX - minX + 1;
		mVCells = maxY - minY + 1;
		mCells = new CWCell[mVCells][mHCells];
		for (CWCell c : mCellsByPos.values()) {
			int x = c.getMatrixCoordX() - minX;
			int y = c.getMatrixCoordY() - minY;
			if (x < 0 || y < 0 || x >= mHCells || y >= mVCells) continue;
			c.translateMatrixCoords(-minX, -minY);
			mCells[y][x] = c;
		}
		// The map is rekeyed because coordinates now start at 0.
		mCellsByPos.clear();
		for (int y = 0; y < mVCells; y++) {
			for (int x = 0; x < mHCells; x++) {
				if (mCells[y][x] != null) mCellsByPos.put(key(x, y), mCells[y][x]);
			}
		}
		return this;
	}
}
