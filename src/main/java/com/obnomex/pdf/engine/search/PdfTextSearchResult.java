/*
 * Holds one match: the phrase, its start offset in the page's lower-cased text, a snippet, the
 * page, and the word rectangles it covers. draw highlights only the matched part of each word. The
 * Paint is created on first draw and then shared by every result.
 */
package com.obnomex.pdf.engine.search;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PdfRawPage;
import com.obnomex.pdf.engine.PdfTextRect;

public class PdfTextSearchResult{

    private String searchedText;
    private int offset;
    private String resultText;
    private PdfRawPage rawPage;
    private PdfTextRect[] textRects;

    private static Paint highlightPaint = null;

    public PdfTextSearchResult(String searchedText, int absoluteOffsetInRawPageText, String resultText, PdfRawPage rawPage, PdfTextRect[] rects) {
        this.searchedText = searchedText;
        this.offset = absoluteOffsetInRawPageText;
        this.resultText = resultText;
        this.rawPage = rawPage;
        this.textRects = rects;
    }

    public void draw(Canvas canvas, float shiftLeftPx, float shiftLeftPy, float scale, float zoom) {
        if (highlightPaint == null) {
            highlightPaint = new Paint();
            highlightPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            highlightPaint.setColor(PdfReaderActivity.get().getResources().getColor(R.color.pdf_text_search_result_marked_text));
        }

        // End offset of the match in the page text; it is used to clip the last word.
        int endPos = this.offset + this.searchedText.length();


        for (int i=0; i<this.textRects.length; i++) {
            PdfTextRect r = this.textRects[i];
            // Clips each word to the matched span. For a match at 8 of length 7 (endPos 15), a
            // word at 6 gets start 2, and a word at 12 whose end passes 15 gets end 3.
            int start = 0, end = r.text.length();
            if (r.offsetInPageText < this.offset) {
                start = this.offset - r.offsetInPageText;
            }

            if (r.endOffsetInPageText() > endPos) {
                end = endPos - r.offsetInPageText;
            }

            r.drawRect(canvas, highlightPaint, start, end, shiftLeftPx, shiftLeftPy, scale, zoom);
        }
    }

    public PdfRawPage getRawPage() {
        return this.rawPage;
    }

    public String getResultText() {
        return this.resultText;
    }

    public String getSearchedText() {
        return this.searchedText;
    }

    public PdfTextRect[] getTextRects() {
        return this.textRects;
    }
}
