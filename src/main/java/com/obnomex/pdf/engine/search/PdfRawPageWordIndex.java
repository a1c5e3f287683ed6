/*
 * Builds a searchable text index for one page from a JSON file that holds the page size and a
 * "words" array, where each word has its text and two corner points. parseJsonFile joins the words
 * into two space-separated buffers: one lower-cased for matching and one in the original case for
 * snippets. It records each word's start offset in a PdfTextRect, so that a match offset can be
 * mapped back to the words it covers.
 */
package com.obnomex.pdf.engine.search;

import com.obnomex.pdf.engine.PdfTextRect;
import com.obnomex.util.TextUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class PdfRawPageWordIndex{

    /**
     * Each word is followed by one space, so a word starts at the sum of the earlier word lengths
     * plus one per earlier word. For example, "Hello" and "World" give "hello world " with offsets
     * 0 and 6.
     */
    public StringBuilder mText = new StringBuilder();
    public StringBuilder mTextUnchanged = new StringBuilder();
    public PdfTextRect[] mWords = null;

    public static PdfRawPageWordIndex parseJsonFile(File file) {
        PdfRawPageWordIndex res = new PdfRawPageWordIndex();
        try {
            String json = TextUtils.loadTextFile(file);
            JSONObject root = new JSONObject(json);
            JSONArray wordArr = root.getJSONArray("words");
            float rawPageWidth = (float)root.getDouble("pageWidth");
            float rawPageHeight = (float)root.getDouble("pageHeight");

            res.mWords = new PdfTextRect[wordArr.length()];

            for (int i=0; i<wordArr.length(); i++) {
                JSONObject currWordObj = wordArr.getJSONObject(i);

                String word = currWordObj.getString("t");// text
                // Taken before appending, so it is this word's start offset in both buffers.
                int charOffset = res.mText.length();

                // Lower-cased char by char so mText keeps the same length and offsets as
                // mTextUnchanged.
                for (int k = 0; k < word.length(); k++) {
                    res.mText.append(Character.toLowerCase(word.charAt(k)));
                }
                res.mTextUnchanged.append(word);

                res.mText.append(' ');
                res.mTextUnchanged.append(' ');

                float x1 = Float.parseFloat(currWordObj.getString("x1"));
                float y1 = Float.parseFloat(currWordObj.getString("y1"));
                float x2 = Float.parseFloat(currWordObj.getString("x2"));
                float y2 = Float.parseFloat(currWordObj.getString("y2"));

                // json coords : origin is TOP-LEFT
                float top = rawPageHeight - y1;
                // With pageHeight 800, y1 100 and y2 120, top is 700 and bott is 680. The min/max
                // below then gives topNew 680 and bottNew 700, whatever order y1 and y2 came in.
                float bott = rawPageHeight - y2;
                float topNew = Math.min(top, bott);
                float bottNew = Math.max(top, bott);

                PdfTextRect rect = new PdfTextRect(word, charOffset, rawPageWidth, rawPageHeight, x1, topNew, x2, bottNew);
                res.mWords[i] = rect;
            }
        }
        catch (Throwable t) {
            // Emptying the word array and the lower-cased text means a non-empty phrase is never
            // found on this page, and the caller still caches this result.
            res.mWords = new PdfTextRect[0];
            res.mText.setLength(0);
            return res;
        }
        return res;
    }
}
