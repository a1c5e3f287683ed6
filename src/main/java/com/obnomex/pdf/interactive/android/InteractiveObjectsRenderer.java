/*
 * Draws crossword objects onto a page canvas: a mark on the cell being edited and on the rest of
 * its selected word, a direction arrow in the neighbouring cell, per-type cell colours, the cell
 * text, and an activation hint over crosswords that are not activated. The edited cell and arrow
 * direction are pushed in through markEditedCell, which the manager calls, and drawObjects is the
 * entry point for each page's object list.
 */
package com.obnomex.pdf.interactive.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.obnomex.p4plib.R;
import com.obnomex.pdf.interactive.InteractiveObject;
import com.obnomex.pdf.interactive.crosswords.Crossword;

import java.util.List;

public class InteractiveObjectsRenderer {

	/**
	 * Arrow glyphs drawn in the cell right of or below the edited cell.
	 */
	public static final String ARROW_SIGN_RIGHT = "\u21E8";
	public static final String ARROW_SIGN_DOWN = "\u21E9";

	protected Paint mPaintEditedCellMark;
	protected Paint mPaintEditedWordMark;
	protected Paint mPaintCrosswordEditableCells;
	protected Paint mPaintCrosswordDirectionArrows;
	protected Paint mPaintActivationHint;
	protected Paint mPaintActivationHintText;
	protected RectF mActivationHintRect = new RectF();
	protected String mActivateHintText;

	protected Crossword.Cell mCurrEditedCell;
	protected Crossword.WORD_DIRECTION mCurrEditDirectionChangeArrow;

	/**
	 * All paints are built once here and reused on every draw, with only text size and colour
	 * changed per cell; the hint text comes from string resources.
	 */
	public InteractiveObjectsRenderer(Context ctx) {
		mPaintEditedCellMark = new Paint();
		mPaintEditedCellMark.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaintEditedCellMark.setColor(0x4d00ffff);

		mPaintEditedWordMark = new Paint();
		mPaintEditedWordMark.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaintEditedWordMark.setColor(0x1a000000);

		mPaintCrosswordEditableCells = new Paint();
		mPaintCrosswordEditableCells.setColor(0xff000000);
		mPaintCrosswordEditableCells.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaintCrosswordEditableCells.setTextAlign(Paint.Align.CENTER);
		mPaintCrosswordEditableCells.setAntiAlias(true);

		mPaintCrosswordDirectionArrows = new Paint();
		mPaintCrosswordDirectionArrows.setColor(0xff000000);
		mPaintCrosswordDirectionArrows.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaintCrosswordDirectionArrows.setTextAlign(Paint.Align.CENTER);
		mPaintCrosswordDirectionArrows.setAntiAlias(true);

		Typeface tf = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
		mPaintCrosswordDirectionArrows.setTypeface(tf);

		mPaintActivationHint = new Paint();
		mPaintActivationHint.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaintActivationHint.setColor(0x80000000);
		mPaintActivationHint.setAntiAlias(true);

		mPaintActivationHintText = new Paint();
		mPaintActivationHintText.setColor(0xffffffff);
		mPaintActivationHintText.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaintActivationHintText.setTextAlign(Paint.Align.CENTER);
		mPaintActivationHintText.setAntiAlias(true);

		mActivateHintText = ctx.getText(R.string.interactiveObjectActivationHint).toString();
	}

	protected void drawBox(Canvas canvas, InteractiveObject obj) {

	}

	/**
	 * Throws for any non-crossword object. While drawing cells it also adds up their scaled widths
	 * so the activation hint can be sized from the average cell width.
	 */
	protected void drawCrossword(Canvas canvas, InteractiveObject obj) {
		if (obj.getType() != InteractiveObject.TYPE.CROSSWORD) {
			throw new IllegalArgumentException();
		}

		canvas.save();
		Crossword.Cell[][] cells = ((Crossword) obj).getCells();

		int cellWidthSum = 0;
		int numCells = 0;
		for (int j = 0; j < cells.length; j++) {
			for (int k = 0; k < cells[j].length; k++) {
				// While crossword highlighting is on, the edited-cell and selected-word marks are
				// not drawn.
				boolean isDebug = InteractiveObjectsManager.get().isIOTypeHighlighted(InteractiveObject.TYPE.CROSSWORD);
				Crossword.Cell c = cells[j][k];
				if (c != null) {
					cellWidthSum += c.scaledWidth();
					numCells++;
					
					if (c == mCurrEditedCell && !isDebug) {

						canvas.drawRect(c.scaledLeft(), c.scaledTop(), c.scaledRight(), c.scaledBottom(),
								mPaintEditedCellMark);

						// The arrow goes in the neighbouring cell, sized to 0.8 of that cell's
						// height; a height of 50 gives text size 40 and a baseline 6.4 below
						// centre for the right arrow, 12 for the down arrow. No arrow is drawn at
						// the grid edge, where the neighbour is null.
						if (mCurrEditDirectionChangeArrow == Crossword.WORD_DIRECTION.HORIZONTAL
								&& c.cellRight() != null) {
							mPaintCrosswordDirectionArrows.setTextSize(c.cellRight().scaledHeight() * 0.8f);
							float cx = c.cellRight().scaledCenterX();
							float cy = c.cellRight().scaledCenterY();
							float dy = mPaintCrosswordDirectionArrows.getTextSize() * 0.16f;
							canvas.drawText(ARROW_SIGN_RIGHT, cx, cy + dy, mPaintCrosswordDirectionArrows);
						} else if (mCurrEditDirectionChangeArrow == Crossword.WORD_DIRECTION.VERTICAL
								&& c.cellDown() != null) {
							mPaintCrosswordDirectionArrows.setTextSize(c.cellDown().scaledHeight() * 0.8f);
							float cx = c.cellDown().scaledCenterX();
							float cy = c.cellDown().scaledCenterY();
							float dy = mPaintCrosswordDirectionArrows.getTextSize() * 0.3f;
							canvas.drawText(ARROW_SIGN_DOWN, cx, cy + dy, mPaintCrosswordDirectionArrows);
						}
					} else if (mCurrEditedCell != null && !isDebug && mCurrEditedCell.indexInSelectedWord(c) >= 0) {
						canvas.drawRect(c.scaledLeft(), c.scaledTop(), c.scaledRight(), c.scaledBottom(),
								mPaintEditedWordMark);
					}

					

					// Only ordinal 2 draws anything here: its content at 0.8 of the cell height,
					// with the baseline moved 0.4 of the text size below centre so the glyph sits
					// roughly centred.
					switch (c.getType().ordinal()) {
					case 0:
						mPaintCrosswordEditableCells.setColor(0x99ff0100);
						break;
					case 1:
						mPaintCrosswordEditableCells.setColor(0x9a000000);
						break;
					case 2:
						mPaintCrosswordEditableCells.setColor(0xff000000);
						mPaintCrosswordEditableCells.setTextSize(c.scaledHeight() * 0.8f);
						if (c.getContent() != null) {
							String sol = c.getContent();
							float cx = c.scaledCenterX();
							float cy = c.scaledCenterY();
							float dy = mPaintCrosswordEditableCells.getTextSize() * 0.4f;
							canvas.drawText(sol, cx, cy + dy, mPaintCrosswordEditableCells);
						}
						break;

					default:
						break;
					}

				}
			}
		}
		
		// Example: an average cell width of 20 gives a 120 by 40 rounded box centred on the
		// object, with corner radius 20 and text size 15.
		if (!obj.isActivated()){
			// draw activate hint:
			int cellWidth = cellWidthSum / numCells; 
			int w = cellWidth * 6;
			int h = cellWidth * 2;
			int l = obj.scaledCenterX()-(w>>1);
			int t = obj.scaledCenterY()-(h>>1);
			mActivationHintRect.set(l, t, l + w , t + h );
			// Shifts give half plus a quarter, about three quarters of the cell width: 20 gives 10
			// + 5 = 15.
			int txtHeight = (cellWidth >> 1) + (cellWidth >> 2);
			mPaintActivationHintText.setTextSize(txtHeight);
			canvas.drawRoundRect(mActivationHintRect, cellWidth, cellWidth, mPaintActivationHint);
			canvas.drawText(mActivateHintText, obj.scaledCenterX(), obj.scaledCenterY() + (mPaintActivationHintText.getTextSize()*0.4f), mPaintActivationHintText);
		}

		// Pairs with the canvas.save() at the start of the method.
		canvas.restore();
	}

	/**
	 * Dispatches on the type ordinal; ordinal 1 goes to drawCrossword, which throws unless the
	 * type is CROSSWORD. Ordinal 0 only advances a counter and draws nothing.
	 */
	public void drawObjects(Canvas canvas, List<InteractiveObject> objs) {
		int idx = 0;
		for (InteractiveObject io : objs) {
			int type = io.getType().ordinal();
			switch (type) {
			case 0:
				Integer.toString(idx);
				idx++;
				break;
			case 1:
				drawCrossword(canvas, io);
				break;
			default:
				break;

			}

		}
	}

	/**
	 * Stored for the next draw only; nothing is redrawn from here.
	 */
	public void markEditedCell(Crossword.Cell cell, Crossword.WORD_DIRECTION wordDirectionChangeArrow) {
		mCurrEditedCell = cell;
		mCurrEditDirectionChangeArrow = wordDirectionChangeArrow;
	}

}
