/*
 * Draws a debug overlay of interactive objects onto a canvas: each crossword gets semi-transparent
 * rectangles per cell coloured by cell type, an outline and a numbered label. The two Paint
 * objects are reused across calls, so each drawing method sets colour and text size before using
 * them.
 */
package com.obnomex.pdf.interactive.android;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.obnomex.pdf.interactive.Box;
import com.obnomex.pdf.interactive.InteractiveObject;
import com.obnomex.pdf.interactive.crosswords.Crossword;

import java.util.List;

public class DbgRenderer
{
	protected Paint mPaintStroke;
	protected Paint mPaintFill;
	
	public DbgRenderer()
	{
		mPaintStroke = new Paint();
		mPaintStroke.setStyle(Paint.Style.STROKE);
		mPaintStroke.setStrokeWidth(3);
		
		mPaintFill = new Paint();
		mPaintFill.setStyle(Paint.Style.FILL_AND_STROKE);
	}
	
	/**
	 * Fills, outlines and labels one object's box; drawObjects does not call it.
	 */
	protected void drawBox(Canvas canvas, InteractiveObject io, String label)
	{
		canvas.save();
		
		Box box = io;
		mPaintFill.setColor(0x990000FF);
		canvas.drawRect(box.scaledLeft(), box.scaledTop(), box.scaledWidth(), box.scaledHeight(), mPaintFill);

		mPaintStroke.setColor(0xFF00FFFF);
		canvas.drawRect(box.scaledLeft(), box.scaledTop(), box.scaledRight(), box.scaledBottom(), mPaintStroke);
		
		mPaintFill.setColor(0xFFFF00FF);
		mPaintFill.setTextSize(40);
		canvas.drawText(label, box.scaledLeft() + 20, box.scaledTop() + 40, mPaintFill);
		
		canvas.restore();		
	}
	
	protected void drawCrossword(Canvas canvas, InteractiveObject io, String label)
	{
		// Rejects any object that is not a crossword before the cast below.
		if (io.getType() != InteractiveObject.TYPE.CROSSWORD) throw new IllegalArgumentException();

		canvas.save();
		
		Crossword crw = (Crossword)io;
		
		for (int row = 0; row < crw.getCells().length; row++)
		{
			for (int col = 0; col < crw.getCells()[row].length; col++)
			{
				Crossword.Cell cell = crw.getCells()[row][col];
				
				// Null entries in the cell grid are skipped.
				if (cell != null)
				{
					// Cell type ordinals above 2 keep whichever fill colour was set last.
					switch (cell.getType().ordinal())
					{
					case 0:
						mPaintFill.setColor(0x99FF0000);
						break;
					case 1:
						mPaintFill.setColor(0x99FFFF00);
						break;
					case 2:
						mPaintFill.setColor(0x9900FF00);
						break;
					default:
						break;
					}
				
					canvas.drawRect(cell.scaledLeft(), cell.scaledTop(), cell.scaledRight(), cell.scaledBottom(), mPaintFill);
				}
			}
		}
		
		mPaintStroke.setColor(0xFF00FFFF);
		canvas.drawRect(crw.scaledLeft(), crw.scaledTop(), crw.scaledRight(), crw.scaledBottom(), mPaintStroke);
		
		mPaintFill.setColor(0xFFFF00FF);
		mPaintFill.setTextSize(40);
		canvas.drawText(label, crw.scaledLeft() + 20, crw.scaledTop() + 40, mPaintFill);		
		
		canvas.restore();
	}
	
	public void drawObjects(Canvas canvas, List<InteractiveObject> ials)
	{
		int idx = 0;
		for (InteractiveObject io : ials)
		{
			// Only objects with type ordinal 1 are drawn, as crosswords; idx counts only those, so
			// labels read 0, 1, 2 in list order, followed by the crossword type name.
			switch (io.getType().ordinal())
			{
			case 1:
				drawCrossword(canvas, io, 
						Integer.toString(idx) + "-" + 
						Crossword.typeToStr(((Crossword)io).getCrosswordType()));
				idx++;
				break;
				
			default:
				break;				
			}
			
		}		
	}
}
