package com.obnomex.audio.utils;

import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TextUtils {

    /**
     * Returns the trimmed inner text of each element whose class attribute equals tagNameClass, in
     * document order. Returns null, not an empty list, if either argument is null.
     */
    public static List<String> extractHtmlTagClassContentList(String input, String tagNameClass) {
        ArrayList<String> list = new ArrayList<String>();
        int classAt, classStartAt, classEndAt;
        if (input == null || tagNameClass == null) {
            return null;
        }
        String classStr = "class=\"" + tagNameClass + "\"";
        classAt = input.indexOf(classStr);
        // Only one spelling is searched per call. The spaced form is used when the compact one is
        // absent or sits at index 0.
        if (classAt <= 0) {
            classStr = "class = \"" + tagNameClass + "\"";
        }
        classAt = input.indexOf(classStr);
        while (classAt >= 0) {
            if (classAt < 0) {
                break;
            }
            classStartAt = input.substring(0, classAt).lastIndexOf('<');
            // The closing tag comes from the text between '<' and the first space, e.g. "<span
            // class=..." gives "</span". Its first occurrence wins, so a nested tag of the same
            // name cuts the content short.
            classEndAt = input.indexOf(input.substring(classStartAt, input.indexOf(' ', classStartAt)).replace("<", "</"), classStartAt);
            classAt = input.indexOf('>', classStartAt) + 1;
            // Elements without a matching closing tag are skipped.
            if (classEndAt > 0) {
                list.add(input.substring(classAt, classEndAt).trim());
            }
            classAt = input.indexOf(classStr, classAt+1);
        }
        return list;
    }

    /**
     * text must not be null. Each extracted string colors only its first occurrence in the plain
     * text, so an earlier identical phrase takes the color. Content still holding markup or
     * entities is not found.
     */
    public static void setTextWithTagColored(TextView textView, String text, String colorTag, int color) {
        List<String> list = extractHtmlTagClassContentList(text, colorTag);
        int startCol = -1;
        String originalText = Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT).toString();
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(originalText);
        for (String hText : list) {
            startCol = originalText.indexOf(hText);
            if (startCol != -1) {
                spannableStringBuilder.setSpan(new ForegroundColorSpan(color), startCol, startCol + hText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        if (textView != null) {
            textView.setText(spannableStringBuilder);
        }
    }
}
