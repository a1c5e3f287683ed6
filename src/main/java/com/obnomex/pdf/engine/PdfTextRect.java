/*
 * A RectF holding one text run's box in page coordinates, the page size those coordinates refer
 * to, and the run's start offset in the page text. drawRect maps the box into a target area of any
 * size and can paint just part of the run by character offsets. Both shorter drawRect overloads
 * forward to the eight-argument one with a default end offset of the text length.
 */
package com.obnomex.pdf.engine;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class PdfTextRect extends RectF {

    public float pageHeight;
    public float pageWidth;
    public String text;
    public int offsetInPageText;

    public PdfTextRect(String text, int offsetInPageText,
                    float pageWidth, float pageHeight,
                    float left, float top, float right, float bottom) {
        set(left, top, right, bottom);
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        this.text = text;
        this.offsetInPageText = offsetInPageText;
    }

    public void drawRect(Canvas canvas, Paint paint, float pdfWidth, float pdfHeight,
                         float pdfLeft, float pdfTop) {
        drawRect(canvas, paint, 0, text.length(), pdfWidth, pdfHeight, pdfLeft, pdfTop);
    }

    /**
     * The returned end offset is exclusive, one past the run's last character in the page text.
     */
    public int endOffsetInPageText() {
        return offsetInPageText + text.length();
    }

    @Override
    public String toString() {
        return "PdfTextRect [text=" + text + ", pageWidth=" + pageWidth
                + ", pageHeight=" + pageHeight + ", left=" + left + ", top="
                + top + ", right=" + right + ", bottom=" + bottom + "]";
    }

    public void drawRect(Canvas canvas, Paint paint, int startOffset, float pdfWidth, float pdfHeight,
                         float pdfLeft, float pdfTop) {
        drawRect(canvas, paint, startOffset, text.length(), pdfWidth, pdfHeight, pdfLeft, pdfTop);
    }

    /**
     * draws the rect in  between the given offsets
     *
     * @param canvas
     * @param paint
     * @param startOffset
     * @param endOffset
     * @param pdfWidth
     * @param pdfHeight
     * @param pdfLeft
     * @param pdfTop
     */
    public void drawRect(Canvas canvas, Paint paint, int startOffset, int endOffset, float pdfWidth, float pdfHeight,
                         float pdfLeft, float pdfTop) {
        // Uses the smaller of the target-to-page ratios so the whole page fits, keeping its aspect
        // ratio. Example: a 600x800 page into a 300x600 area gives ratios of 2 and 1.33, so the
        // max is 2 and the scale is 0.5.
        float scale = (float) 1 / (float) Math.max(pageHeight / pdfHeight, pageWidth / pdfWidth);
        float startLeftX = left * scale + pdfLeft;
        float topY = top * scale + pdfTop;
        float endRightX = left * scale + pdfLeft + width() * scale;
        float endBottom = top * scale + pdfTop + height() * scale;
        // Assumes every character has the same width. Example: "abcd" scaled to 40 wide gives 10
        // per character; offsets 1 to 3 trim 10 from each side, covering characters 1 and 2.
        float scaleFac = (endRightX - startLeftX) / (text.length());
        // An offset out of range, or an end offset not after the start, leaves that side at the
        // run's full extent.
        if (startOffset > 0 && startOffset < text.length())
            startLeftX += (startOffset * scaleFac);
        if (endOffset < text.length() && endOffset > startOffset)
            endRightX += (endOffset - text.length()) * (scaleFac);
        canvas.drawRect(startLeftX, topY, endRightX, endBottom, paint);
    }
}
