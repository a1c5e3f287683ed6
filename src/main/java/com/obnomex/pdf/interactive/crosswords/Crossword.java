/*
 * Models a crossword grid as a rectangle of Cell objects, built either from the object's JSON
 * description or from a ready-made grid, with each cell linked to its four neighbours. Cells
 * compute their horizontal and vertical words lazily by walking over editable neighbours, and one
 * word direction, shared by every cell, drives which word is selected during input. Player answers
 * are kept apart from the grid layout: stateToJson and stateFromJson move only cell contents,
 * while genClassSpecificJsonData writes the layout. genHashString derives a position-tolerant key
 * from the grid size, rough bounds and the pattern of editable cells.
 */
package com.obnomex.pdf.interactive.crosswords;

import com.obnomex.pdf.interactive.InteractiveObject;

import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Crossword extends InteractiveObject {
	//--------------
	public enum CROSSWORD_TYPE {INVALID, GENERIC, SOLUTION_WORD, SUDOKU};
	/**
	 * JSON keys for the layout; cell objects additionally use "c" for content and "b" for the four
	 * bound coordinates.
	 */
	public static final String K_HORIZONTAL_CELLS_MAX_COUNT = "horizontalCellsCount";
	public static final String K_VERTICAL_CELLS_MAX_COUNT =  "verticalCellsCount";
	public static final String K_CELLS = "cells";
	public static final String K_CELLS_CONTENT = "cellsContent";
	public static final String K_CELL_TYPE = "t";
	public static final String K_TIMESTAMP = "ts"; // seconds
	public static final String GENERIC = "GENERIC";
	public static final String SOLUTION_WORD = "SOLUTION_WORD";
	public static final String SUDOKU = "SUDOKU";
	public static final String INVALID = "INVALID";
	//--------------
	public enum CELL_TYPE {INVALID, NON_EDITABLE, EDITABLE};
	//--------------
	public enum WORD_DIRECTION {HORIZONTAL, VERTICAL};
	//--------------
	public static class Cell {
		//--------------
		protected CELL_TYPE mCellType;
		//--------------
		protected String mContent;
		//--------------
		protected int mX;
		/**
		 * mX is the column and mY the row, so a cell sits at mCells[mY][mX] of its parent.
		 */
		protected int mY;
		/**
		 * Bounds are unscaled; the scaled getters below multiply them by the parent's scale
		 * factors.
		 */
		protected int mLeft;
		protected int mTop;
		protected int mRight;
		protected int mBottom;
		//--------------
		protected Cell mCellUp;
		/**
		 * Neighbour links are null at the grid edge or where the neighbouring grid slot is empty;
		 * only a Crossword constructor sets them.
		 */
		protected Cell mCellDown;
		protected Cell mCellLeft;
		protected Cell mCellRight;
		//--------------
		protected Cell[] mHWord;
		/**
		 * Cached word arrays, filled on first request and shared by reference between cells of the
		 * same word.
		 */
		protected Cell[] mVWord;
		//--------------
		protected static WORD_DIRECTION mCurrWordDirection;
		//--------------
		protected Crossword mParent;
		//--------------
		public Cell(CELL_TYPE cellType, int x, int y, int l, int t, int r, int b) {
			// mContent stays null, meaning empty, and mParent stays null until a Crossword
			// constructor adopts the cell, so the scaled getters must not be called before then.
			mCellType = cellType;
			mX = x;
			mY = y;
			mLeft = l;
			mTop = t;
			mRight = r;
			mBottom = b;
		}
		//--------------
		public Cell(JSONObject jo, int x, int y) throws JSONException {
			// Expects "t" as "n" or "e" (anything else gives INVALID), optional "c" content and
			// "b" as [left, top, right, bottom]; a missing "t" or "b" throws JSONException.
			mCellType = cellTypeFromStr(jo.getString(K_CELL_TYPE));
			mX = x;
			mY = y;
			mContent = jo.optString("c",null);
			JSONArray coords = jo.getJSONArray("b");
			mLeft = coords.getInt(0);
			mTop = coords.getInt(1);
			mRight = coords.getInt(2);
			mBottom = coords.getInt(3);
		}
		//--------------
		public JSONObject toJson() {
			// Any failure yields null instead of an exception, so callers receive null in the
			// cells array.
			try {
				JSONObject jo = new JSONObject();
				jo.put(K_CELL_TYPE, cellTypeToStr(mCellType));
				if (mContent != null) jo.put("c", mContent);
				JSONArray coords = new JSONArray();
				coords.put(mLeft);
				coords.put(mTop);
				coords.put(mRight);
				coords.put(mBottom);
				jo.put("b", coords);
				return jo;
			} catch (Throwable th) {
				return null;
			}
		}
		//--------------
		public CELL_TYPE getType() { return mCellType; }
		//--------------
		public int x() { return mX; }
		public int y() { return mY; }
		//--------------
		public int left() { return mLeft; }
		public int top() { return mTop; }
		public int right() { return mRight; }
		public int bottom() { return mBottom; }
		//--------------
		public int scaledLeft() { return (int) Math.round(mParent.mScaleX*mLeft); }
		public int scaledTop() { return (int) Math.round(mParent.mScaleY*mTop); }
		public int scaledRight() { return (int) Math.round(mParent.mScaleX*mRight); }
		public int scaledBottom() { return (int) Math.round(mParent.mScaleY*mBottom); }
		//--------------
		public int scaledWidth() { return (scaledRight() - scaledLeft()); }
		public int scaledHeight() { return (scaledBottom() - scaledTop()); }
		//--------------
		public int scaledCenterX() { return (scaledLeft() + scaledRight()) >> 1; }
		public int scaledCenterY() { return (scaledTop() + scaledBottom()) >> 1; }
		//--------------
		public boolean cellLeftEditable() {
			// A missing neighbour counts as not editable, so these four checks are null-safe for
			// callers.
			return (mCellLeft != null && mCellLeft.mCellType == CELL_TYPE.EDITABLE);
		}
		public boolean cellUpEditable() {
			return (mCellUp != null && mCellUp.mCellType == CELL_TYPE.EDITABLE);
		}
		public boolean cellRightEditable() {
			return (mCellRight != null && mCellRight.mCellType == CELL_TYPE.EDITABLE);
		}
		public boolean cellDownEditable() {
			return (mCellDown != null && mCellDown.mCellType == CELL_TYPE.EDITABLE);
		}
		//--------------
		public String getContent() { return mContent; }
		public void setContent(String s) { mContent = s; }
		//--------------
		public Cell cellLeft() { return mCellLeft; }
		public Cell cellUp() { return mCellUp; }
		public Cell cellRight() { return mCellRight; }
		public Cell cellDown() { return mCellDown; }
		//--------------
		public int indexInWord(Cell cell, Cell[] word) {
			// Compares by identity and returns -1 for a null word or a cell not in it.
			if (word==null) return -1;
			for(int i=0; i<word.length; i++) if (word[i]==cell) return i;
			return -1;
		}
		//--------------
		public boolean isFilled() { return (mContent != null); }
		public boolean isEmpty() { return (mContent == null); }
		//--------------
		public Cell[] getHorizontalWord() {
			// Walks left over editable cells to the start of the run; if any cell on the way
			// already holds a cached word, that array is reused so all cells of one word share it.
			if (mHWord!=null) return mHWord;
			//--------------
			Cell cell = this;
			while(cell.cellLeft()!=null && cell.cellLeft().getType()==CELL_TYPE.EDITABLE) {
				cell=cell.cellLeft();
				if (cell.mHWord!=null) {
					mHWord=cell.mHWord;
					return mHWord;
				}
			}
			// offset counts the run's length starting from the leftmost cell, and a cached word
			// found to the right is reused as well.
			int offset = 1;
			Cell c = cell;
			while(c.cellRight()!=null && c.cellRight().getType()==CELL_TYPE.EDITABLE) {
				c=c.cellRight();
				offset++;
				if (c.mHWord!=null) {
					mHWord=c.mHWord;
					return mHWord;
				}
			}
			//--------------
			this.mHWord = new Cell[offset];
			for(int i=0; i<this.mHWord.length; i++) {
				this.mHWord[i]=cell;
				cell=cell.cellRight();
			}
			return this.mHWord;
		}
		//--------------
		public Cell[] getVerticalWord() {
			// Same walk as getHorizontalWord, going up to the start of the run and then counting
			// downward.
			if (mVWord!=null) return mVWord;
			//--------------
			Cell cell = this;
			while(cell.cellUp()!=null && cell.cellUp().getType()==CELL_TYPE.EDITABLE) {
				cell=cell.cellUp();
				if (cell.mVWord!=null) {
					mVWord=cell.mVWord;
					return mVWord;
				}
			}
			//--------------
			int offset = 1;
			Cell c = cell;
			while(c.cellDown()!=null && c.cellDown().getType()==CELL_TYPE.EDITABLE) {
				c=c.cellDown();
				offset++;
				if (c.mVWord!=null) {
					mVWord=c.mVWord;
					return mVWord;
				}
			}
			//--------------
			this.mVWord = new Cell[offset];
			for(int i=0; i<this.mVWord.length; i++) {
				this.mVWord[i]=cell;
				cell=cell.cellDown();
			}
			//--------------
			return this.mVWord;
		}
		//--------------
		public Cell[] getCurrWord() {
			// Returns null while no direction has been set, because the static field starts out
			// null.
			if (mCurrWordDirection == WORD_DIRECTION.HORIZONTAL )
				return getHorizontalWord();
			else if (mCurrWordDirection == WORD_DIRECTION.VERTICAL )
				return getVerticalWord();
			else
				return null;
		}
		//--------------
		public WORD_DIRECTION getCurrWordDirection() { return mCurrWordDirection; }
		/**
		 * The direction is static, so setting it on any cell changes it for every cell of every
		 * crossword.
		 */
		public void setCurrWordDirecton(WORD_DIRECTION dir) { mCurrWordDirection = dir; }
		//--------------
		public Crossword getParentCrossword() { return mParent; }
		//--------------
		public int indexInSelectedWord(Cell cell) {
			return indexInWord(cell, getCurrWord());
		}
		//--------------
		public WORD_DIRECTION autochooseWordDirection() {
			// Picks a direction by ordered rules and stores it in the shared static field; the
			// first matching branch wins, so reordering branches changes behaviour.
			Cell[] hWord = getHorizontalWord();
			Cell[] vWord = getVerticalWord();
			if (hWord.length <= 2 && vWord.length > 2 &&
					(y() == 0 || y() == getParentCrossword().mMaxVerticalCellCount-1) ) {
				// A cell in the first or last row whose horizontal word has at most two cells but
				// whose vertical word is longer goes vertical.
				mCurrWordDirection = WORD_DIRECTION.VERTICAL;
			}
			else if (hWord.length > 2 && vWord.length <= 2 &&
					(vWord[0].x() == 0 ||
							vWord[vWord.length - 1].y() == getParentCrossword().mMaxVerticalCellCount-1) ) {
				mCurrWordDirection = WORD_DIRECTION.HORIZONTAL;
			}

			else if ( !cellRightEditable() && cellLeftEditable() && cellLeft().isFilled()
					&& cellDownEditable() && cellDown().isFilled() ) {
				// The branches from here on look at which neighbours are editable and filled, so
				// typing tends to continue along a word that already has letters next to this
				// cell.
				mCurrWordDirection = WORD_DIRECTION.HORIZONTAL;
			}
			else if ( cellDownEditable() && cellDown().isEmpty()
					&& cellUpEditable() && cellUp().isFilled()
					&& cellRightEditable() && cellRight().isFilled() ) {
				mCurrWordDirection = WORD_DIRECTION.VERTICAL;
			}

			else if ( cellDownEditable() && cellDown().isEmpty()
					&& cellUpEditable() && cellUp().isEmpty()
					&& cellLeftEditable() && cellLeft().isFilled()
					&& cellRightEditable() ) {
				mCurrWordDirection = WORD_DIRECTION.HORIZONTAL;
			}
			else if ( cellRightEditable() && cellRight().isEmpty()
					&& cellLeftEditable() && cellLeft().isEmpty()
					&& cellUpEditable() && cellUp().isFilled()
					&& cellDownEditable() ) {
				mCurrWordDirection = WORD_DIRECTION.VERTICAL;
			}


			else if ( cellDownEditable() && cellDown().isFilled()
					&& cellUpEditable()
					&& cellLeftEditable() && cellLeft().isFilled()
					&& cellRightEditable() ) {
				mCurrWordDirection = WORD_DIRECTION.HORIZONTAL;

			}
			else if ( cellRightEditable() && cellRight().isEmpty()
					&& !cellLeftEditable()
					&& cellUpEditable() && cellUp().isFilled()
					&& cellDownEditable() ) {
				mCurrWordDirection = WORD_DIRECTION.VERTICAL;
			}

			else if ( y() == 0 && x() == 0 && cellRightEditable()){
				// Only when no neighbour-content rule matched do position rules apply: the
				// top-left corner prefers horizontal, the rest of the top row vertical, the first
				// column horizontal.
				mCurrWordDirection = WORD_DIRECTION.HORIZONTAL;
			}
			else if ( y() == 0 && cellDownEditable()){
				mCurrWordDirection = WORD_DIRECTION.VERTICAL;
			}
			else if ( x() == 0 && cellRightEditable() ) {
				mCurrWordDirection = WORD_DIRECTION.HORIZONTAL;
			}
			else if ( !cellLeftEditable() && cellRightEditable() ) {
				mCurrWordDirection = WORD_DIRECTION.HORIZONTAL;
			}
			else if ( !cellUpEditable() && cellDownEditable() ) {
				mCurrWordDirection = WORD_DIRECTION.VERTICAL;
			}

			else if ( !cellDownEditable() && cellRightEditable() ) {
				mCurrWordDirection = WORD_DIRECTION.HORIZONTAL;
			}
			else if ( !cellRightEditable() && cellDownEditable() ) {
				mCurrWordDirection = WORD_DIRECTION.VERTICAL;
			}
			else if ( !cellRightEditable() && !cellDownEditable() && cellLeftEditable() && !cellUpEditable() ) {
				mCurrWordDirection = WORD_DIRECTION.HORIZONTAL;
			}
			else if ( !cellRightEditable() && !cellDownEditable() && !cellLeftEditable() && cellUpEditable() ) {
				mCurrWordDirection = WORD_DIRECTION.VERTICAL;
			}
			else if ( !cellRightEditable() && !cellDownEditable() && cellUpEditable() && cellUp().isEmpty() && cellLeftEditable() && cellLeft().isFilled() ) {
				mCurrWordDirection = WORD_DIRECTION.HORIZONTAL;
			}
			else if ( !cellRightEditable() && !cellDownEditable() && cellUpEditable() && cellUp().isFilled() && cellLeftEditable() && cellLeft().isEmpty() ) {
				mCurrWordDirection = WORD_DIRECTION.VERTICAL;
			}
			else if ( !cellRightEditable() && !cellDownEditable() && cellUpEditable() && cellUp().isFilled() && cellLeftEditable() && cellLeft().isFilled() ) {
				mCurrWordDirection = WORD_DIRECTION.HORIZONTAL;
			}



			else if ( cellRightEditable() )
				mCurrWordDirection = WORD_DIRECTION.HORIZONTAL;
			else if ( cellDownEditable() )
				mCurrWordDirection = WORD_DIRECTION.VERTICAL;
			else
				mCurrWordDirection = WORD_DIRECTION.HORIZONTAL;
			// The final else makes the result always non-null, defaulting to horizontal.
			return mCurrWordDirection;
		}
		//---------------------------
		public WORD_DIRECTION autochooseWordDirectionAfterDeleteCurrCell() {

			// Chooses the direction in which the previous cell of the word is filled, so deletion
			// can step backwards; unlike autochooseWordDirection this can store and return null.
			Cell[] hWord = getHorizontalWord();
			Cell[] vWord = getVerticalWord();

			int indexInHWord = indexInWord(this, hWord);
			int indexInVWord = indexInWord(this, vWord);


			// When this cell ends its horizontal word and the cell to its left holds a letter,
			// horizontal wins before any vertical rule.
			if (hWord[hWord.length-1] == this && cellLeftEditable() && cellLeft().isFilled()){
				mCurrWordDirection = WORD_DIRECTION.HORIZONTAL;
			}
			else if (vWord[vWord.length-1] == this && cellUpEditable() && cellUp().isFilled()){
				mCurrWordDirection = WORD_DIRECTION.VERTICAL;
			}
			else if (indexInHWord>0 && hWord[indexInHWord-1].isFilled() && (indexInVWord == 0 || vWord[indexInVWord-1].isEmpty())){
				mCurrWordDirection = WORD_DIRECTION.HORIZONTAL;
			}
			else if (indexInVWord>0 && vWord[indexInVWord-1].isFilled()){
				if (indexInHWord == 0 || hWord[indexInHWord-1].isEmpty() ){
					mCurrWordDirection = WORD_DIRECTION.VERTICAL;
				}
				else {
					// Both previous cells are filled, so neither direction is preferred and null
					// is stored.
					mCurrWordDirection = null;
				}
			}
			else {
				mCurrWordDirection = null;
			}


			return mCurrWordDirection;
		}
	}
	//-------------------
	private boolean onPage2=false;
	/**
	 * When true, cellAtScaledCoords shifts x left by one scaled page width before hit testing.
	 */
	public boolean isOnPage2(){
		return onPage2;
	}
	public void setIsOnPage2(boolean is2){
		onPage2=is2;
	}
	//--------------
	protected CROSSWORD_TYPE mCrosswordType;
	//--------------
	protected int mMaxHorizontalCellCount;
	protected int mMaxVerticalCellCount;
	//--------------
	protected Cell[][] mCells;
	//--------------
	public CROSSWORD_TYPE getCrosswordType() { return mCrosswordType; }
	/**
	 * Returns the live array, so changes made by callers affect this crossword directly.
	 */
	public Cell[][] getCells() { return mCells; }
	/**
	 * Returns the first cell whose scaled bounds contain the point, edges inclusive, or null if
	 * none does.
	 */
	public Cell cellAtScaledCoords(float x, float y) {
		if(onPage2)
			x-=scaledPageWidth();
		// Scans row by row; once y lies more than one cell height above or below a cell, the rest
		// of that row is skipped, since cells in a row are taken to share vertical extent.
		// Example: top 100, bottom 120 skips the row for y below 80 or above 140.
		for (int i = 0; i< mMaxVerticalCellCount; i++) {
			for (int k = 0; k< mMaxHorizontalCellCount; k++) {
				Cell cell = mCells[i][k];
				if (cell == null) continue;
				// filter out by Y
				if (y < (cell.scaledTop()-cell.scaledHeight()) ) break;
				if (y > (cell.scaledBottom()+cell.scaledHeight()) ) break;
				if (y >= cell.scaledTop() && y <= cell.scaledBottom()) {
					// filter out by X
					if (x >= cell.scaledLeft() && x <= cell.scaledRight())
						return cell;
				}
			}
		}
		return null;
	}
	//--------------
	public Crossword(JSONObject jo) throws JSONException {
		// The superclass reads the common object data first; getClassSpecificJsonData then
		// supplies the crossword part.
		super(jo);
		//--------------
		JSONObject jci = getClassSpecificJsonData(jo);
		//--------------
		mCrosswordType = typeCrosswordFromStr(jci.getString("type"));
		// Both counts must match the cells array, since rows and columns are read by index and a
		// shorter array throws JSONException.
		mMaxVerticalCellCount = jci.getInt(K_VERTICAL_CELLS_MAX_COUNT);
		mMaxHorizontalCellCount = jci.getInt(K_HORIZONTAL_CELLS_MAX_COUNT);
		//--------------
		Cell c;
		JSONObject jcell;
		JSONArray cells = jci.getJSONArray(K_CELLS);
		//--------------
		mCells = new Cell[mMaxVerticalCellCount][mMaxHorizontalCellCount];
		// Cells are created in this pass with the row index as y and the column index as x.
		for(int i = 0; i< mMaxVerticalCellCount; i++) {
			JSONArray cellsRow = cells.getJSONArray(i);
				for (int k = 0; k< mMaxHorizontalCellCount; k++) {
					jcell = cellsRow.getJSONObject(k);
					// An empty JSON object marks a grid slot without a cell, which stays null.
					if (jcell.length()>0) {
						c = new Cell(jcell,k, i);
						c.mParent = this;
						mCells[i][k] = c;
					}
				}
		}
		//--------------
		for(int i = 0; i< mMaxVerticalCellCount; i++) {
			// Linking needs a second pass because during the first pass the cells in later rows
			// and columns do not exist yet.
			for (int k = 0; k< mMaxHorizontalCellCount; k++) {
				c = mCells[i][k];
				if (c != null) {
					if (i > 0) c.mCellUp = mCells[i-1][k];
					if (i < mMaxVerticalCellCount-1) c.mCellDown = mCells[i+1][k];
					if (k > 0) c.mCellLeft = mCells[i][k-1];
					if (k < mMaxHorizontalCellCount-1) c.mCellRight = mCells[i][k+1];
				}
			}
		}
	}
	//--------------------------------
	@Override
	protected JSONObject genClassSpecificJsonData() throws JSONException {
		// Mirrors the reading constructor's format, including empty objects for null slots so row
		// lengths stay equal to the column count.
		JSONObject jo = new JSONObject();
		jo.put("type", mCrosswordType);
		jo.put(K_HORIZONTAL_CELLS_MAX_COUNT, mMaxHorizontalCellCount);
		jo.put(K_VERTICAL_CELLS_MAX_COUNT, mMaxVerticalCellCount);
		//--------------
		JSONArray cells = new JSONArray();
		// Iterates the array's own dimensions rather than the stored counts.
		for(int i=0; i<mCells.length; i++) {
			JSONArray cellsRow = new JSONArray();
			for(int k=0; k<mCells[i].length; k++) {
				Cell c = mCells[i][k];
				if (c==null)
					cellsRow.put(new JSONObject());
				else
					cellsRow.put(c.toJson());
			}
			cells.put(cellsRow);
		}
		//--------------
		jo.put(K_CELLS, cells);
		//--------------
		return jo;
	}
	//--------------
	public static String typeToStr(CROSSWORD_TYPE type) {
		// INVALID falls out of the switch to the final return; a null type throws
		// NullPointerException from the enum switch.
		switch(type) {
			case GENERIC: return GENERIC;
			case SOLUTION_WORD: return SOLUTION_WORD;
			case SUDOKU: return SUDOKU;
		}
		return INVALID;
	}
	//--------------
	public static CROSSWORD_TYPE typeCrosswordFromStr(String value) {
		// Matching is exact and case-sensitive; a null value throws NullPointerException.
		if (value.equals(GENERIC))
			return CROSSWORD_TYPE.GENERIC;
		else if (value.equals(SOLUTION_WORD))
			return CROSSWORD_TYPE.SOLUTION_WORD;
		else if (value.equals(SUDOKU))
			return CROSSWORD_TYPE.SUDOKU;
		return CROSSWORD_TYPE.INVALID;
	}
	//--------------
	public static String cellTypeToStr(CELL_TYPE type) {
		// INVALID maps to the empty string, which cellTypeFromStr turns back into INVALID.
		switch(type) {
			case NON_EDITABLE: return "n";
			case EDITABLE: return "e";
		}
		return "";
	}
	//--------------
	public static CELL_TYPE cellTypeFromStr(String val) {
		// Constant-first comparison makes a null value yield INVALID rather than throw.
		if ("n".equals(val)) return CELL_TYPE.NON_EDITABLE;
		if ("e".equals(val)) return CELL_TYPE.EDITABLE;
		return CELL_TYPE.INVALID;
	}
	//--------------
	@Override
	public String genHashString() {
		// The key joins "io", the object type, both grid counts and the four bounds divided by 32,
		// then a CRC32 of the editable-cell pattern.
		StringBuilder sb = new StringBuilder();
		sb.append("io");
		sb.append('_');
		sb.append(InteractiveObject.typeToStr(getType()));
		sb.append('_');
		sb.append(mMaxHorizontalCellCount);
		sb.append('_');
		sb.append(mMaxVerticalCellCount);
		sb.append('_');
		// Shifting right by five divides by 32, so bounds that move slightly keep the key: left
		// 100 and left 127 both give 3.
		sb.append(left() >> 5);
		sb.append('_');
		sb.append(top() >> 5);
		sb.append('_');
		sb.append(right() >> 5);
		sb.append('_');
		sb.append(bottom() >> 5);
		//--------------
		CRC32 checksum = new CRC32();
		// Cells are visited row by row, each shifting one bit into val, set for an editable cell;
		// val goes to CRC32.update every eight cells, and update(int) uses only its low eight
		// bits.
		int significantness = 0;
		int val = 0;
		for(int i=0; i<mCells.length; i++) {
			for(int k=0; k<mCells[i].length; k++) {
				if (significantness==8) {
					checksum.update(val);
					significantness=0;
				}
				Cell c = mCells[i][k];
				if (c!=null && c.getType()==CELL_TYPE.EDITABLE) val |= 1;
				val <<= 1;
				significantness++;
			}
		}
		// Feeds the last partial group, for example the final 4 cells of a 3 by 4 grid.
		if (significantness > 0) checksum.update(val);
		//--------------
		long lv = checksum.getValue();
		sb.append('_');
		sb.append(Long.toHexString(lv));
		//--------------
		String s = sb.toString();
		return s;
	}
	//--------------------------------
	public Crossword(int l, int t, Cell[][] gridINIT) {
		// Constructs from a grid built elsewhere; the cells' parent and neighbour links are set
		// here.
		super(InteractiveObject.TYPE.CROSSWORD);
		//--------------
		mMaxHorizontalCellCount = gridINIT[0].length;
		mMaxVerticalCellCount = gridINIT.length;
		// A single-row grid is treated as a solution word; everything else is generic.
		if (mMaxVerticalCellCount == 1) mCrosswordType = CROSSWORD_TYPE.SOLUTION_WORD;
		else mCrosswordType = CROSSWORD_TYPE.GENERIC;
		//--------------
		this.mCells = gridINIT;
		//--------------
		int left = l;
		// left and top start at the given l and t, so they can only shrink toward the cells'
		// minimum; right and bottom start at zero and grow to the maximum.
		int top = t;
		int right = 0;
		int bottom = 0;
		//--------------
		Cell c;
		//--------------
		for(int i=0; i<gridINIT.length; i++) {
			for(int k=0; k<gridINIT[i].length; k++) {
				c = gridINIT[i][k];
				if (c != null) {
					// Linking can share this loop because it only reads array slots, not the
					// cells' state.
					c.mParent = this;
					if (c.left() < left) left = c.left();
					if (c.top() < top) top = c.top();
					if (c.right() > right) right = c.right();
					if (c.bottom() > bottom) bottom = c.bottom();
					//--------------
					if(i > 0) c.mCellUp = mCells[i-1][k];
					if(i < mMaxVerticalCellCount-1) c.mCellDown = mCells[i+1][k];
					if(k > 0) c.mCellLeft = mCells[i][k-1];
					if(k < mMaxHorizontalCellCount-1) c.mCellRight = mCells[i][k+1];
				}
			}
		}
		//--------------
		setupPageAndRect(l, t, left, top, right, bottom);
	}
	@Override
	public boolean stateFromJson(JSONObject jsState) {
		// A null state means nothing to restore and counts as success.
		if (jsState==null) return true;
 		try {
			// Expects the layout written by stateToJson: one array per row, one object per column.
			JSONArray cellsArray= jsState.getJSONArray(K_CELLS_CONTENT);
			JSONObject ccontent;
			for(int i=0; i<mCells.length; i++) {
				JSONArray cellsRow = cellsArray.getJSONArray(i);
				for(int k=0; k<mCells[i].length; k++) {
					// Slots without a cell are skipped; for a real cell a missing "c" clears its
					// content to null.
					if (mCells[i][k]==null) continue;
					ccontent = cellsRow.getJSONObject(k);
					String val = ccontent.optString("c",null);
					mCells[i][k].setContent(val);
				}
			}
		}catch (Throwable th){
			// On failure cells already processed keep their new content, so a partly restored grid
			// is possible.
			th.printStackTrace();
			return false;
		}
		return true;
	}
	//--------------------------------
	@Override
	public JSONObject stateToJson() throws JSONException {
		// Only cell contents and a timestamp are saved; cell types and bounds belong to the layout
		// JSON.
		JSONObject jo = new JSONObject();
		//--------------
		jo.put(K_TIMESTAMP, (System.currentTimeMillis() / 1000));
		//--------------
		JSONArray cellsContents = new JSONArray();
		for(int i=0; i<mCells.length; i++) {
			JSONArray cellsRow = new JSONArray();
			for(int k=0; k<mCells[i].length; k++) {
				Cell c = mCells[i][k];
				// Null slots and empty cells both become empty objects, keeping every row aligned
				// with mCells for stateFromJson.
				String val = (c==null ? null : c.getContent());
				JSONObject cell = new JSONObject();
				if (val != null) {
					cell.put("c", val);
				}
				cellsRow.put(cell);
			}
			cellsContents.put(cellsRow);
		}
		//--------------
		jo.put(K_CELLS_CONTENT, cellsContents);
		//--------------
		return jo;
	}
	//--------------
}
