package com.obnomex.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.Collator;
import java.text.Normalizer;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Text helpers of the app: HTML stripping, size and percent formatting, sorting and text files.
 * The helpers of the audio player ({@link com.obnomex.audio.utils.TextUtils}) are available
 * through this class as well.
 */
public class TextUtils extends com.obnomex.audio.utils.TextUtils {

    private static final String UTF8 = "UTF-8";

    private static final Pattern HTML_TAG = Pattern.compile("<[^>]*>");
    private static final Pattern SPAN_END_TAG = Pattern.compile("(?i)</span\\s*>");
    private static final Pattern WHITE_SPACE = Pattern.compile("\\s+");
    private static final Pattern MARKS = Pattern.compile("\\p{M}+");
    private static final String LINE_BREAK_MARK = "\u0000";

    // ------------------------------------------------------------------ html

    /**
     * Removes all tags; entities stay as they are. Null gives null.
     */
    public static String removeHtmlTags(String html) {
        if (html == null)
            return null;
        return HTML_TAG.matcher(html).replaceAll("");
    }

    /**
     * Like {@link #removeHtmlTags(String)}, but the end of each span becomes an HTML line break
     * ("&lt;br/&gt;"), so the paragraphs of an article body stay apart. Null gives null.
     */
    public static String removeHtmlTagsReplacingSpanTagsWithLinebreak(String html) {
        if (html == null)
            return null;
        String marked = SPAN_END_TAG.matcher(html.replace(LINE_BREAK_MARK, "")).replaceAll(LINE_BREAK_MARK);
        return removeHtmlTags(marked).replace(LINE_BREAK_MARK, "<br/>");
    }

    /**
     * @return the content of the first element whose class attribute is the given class, or null
     */
    public static String extractHtmlTagClassContent(String html, String tagClass) {
        List<String> found = extractHtmlTagClassContentList(html, tagClass);
        return found == null || found.isEmpty() ? null : found.get(0);
    }

    /**
     * A small HTML page showing the plain text centred (special characters escaped, line breaks
     * kept).
     */
    public static String generateSimpleHtmlWithCenteredText(String text) {
        String body = android.text.TextUtils.htmlEncode(text == null ? "" : text).replace("\n", "<br/>");
        return "<html><head><meta charset=\"utf-8\"/>"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"/></head>"
                + "<body style=\"margin:0;padding:16px;display:flex;align-items:center;justify-content:center;min-height:90vh;\">"
                + "<div style=\"text-align:center;\">" + body + "</div></body></html>";
    }

    /**
     * Collapses each run of white space to one space and trims the ends. Null gives null.
     */
    public static String reduceWhiteSpaceChars(String text) {
        if (text == null)
            return null;
        return WHITE_SPACE.matcher(text).replaceAll(" ").trim();
    }

    /**
     * Removes accents and umlaut dots and replaces "ß" by "ss", e.g. "Würzburg" gives "Wurzburg".
     * Null gives an empty string.
     */
    public static String normalizeStringToAscii(String text) {
        if (text == null)
            return "";
        String s = text.replace("ß", "ss").replace("ẞ", "SS");
        s = Normalizer.normalize(s, Normalizer.Form.NFD);
        return MARKS.matcher(s).replaceAll("");
    }

    // ------------------------------------------------------------------ formatting

    /**
     * Size in the largest fitting unit with one decimal, e.g. "512 B", "3.4 KB", "12.3 MB",
     * "1.5 GB".
     */
    public static String formatSizeSmart(long bytes) {
        if (bytes < 1024)
            return bytes + " B";
        double kb = bytes / 1024.0;
        if (kb < 1024)
            return String.format(Locale.US, "%.1f KB", kb);
        double mb = kb / 1024.0;
        if (mb < 1024)
            return String.format(Locale.US, "%.1f MB", mb);
        return String.format(Locale.US, "%.1f GB", mb / 1024.0);
    }

    /**
     * Size in megabytes with one decimal, e.g. "12.3 MB".
     */
    public static String formatSizeToMB(long bytes) {
        return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0));
    }

    /**
     * Whole percent of value in max, e.g. "45%"; "0%" when max is not positive.
     */
    public static String getPercent(long value, long max) {
        long p = max <= 0 ? 0 : value * 100 / max;
        if (p < 0)
            p = 0;
        if (p > 100)
            p = 100;
        return p + "%";
    }

    // ------------------------------------------------------------------ sorting

    /**
     * A collator of the current locale (a new instance each time, collators are not thread safe).
     */
    public static Collator getDefaultCollator() {
        return Collator.getInstance(Locale.getDefault());
    }

    /**
     * Compares strings in the order of the current locale; null sorts first.
     */
    public static Comparator<String> createStringComparator() {
        final Collator collator = getDefaultCollator();
        return new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                if (s1 == null || s2 == null)
                    return s1 == null ? (s2 == null ? 0 : -1) : 1;
                return collator.compare(s1, s2);
            }
        };
    }

    // ------------------------------------------------------------------ text files

    /**
     * @return the file's text (UTF-8), or null when it cannot be read
     */
    public static String loadTextFile(File file) {
        if (file == null)
            return null;
        try {
            InputStream in = new FileInputStream(file);
            try {
                return readText(in);
            } finally {
                in.close();
            }
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * @return the text (UTF-8) of a file in the app's assets, or null when it cannot be read
     */
    public static String loadTextAsset(Context context, String assetName) {
        try {
            InputStream in = context.getAssets().open(assetName);
            try {
                return readText(in);
            } finally {
                in.close();
            }
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Writes the text (UTF-8) to the file, replacing its content.
     *
     * @return whether the text was written completely
     */
    public static boolean saveTextToFile(File file, String text) {
        if (file == null || text == null)
            return false;
        try {
            File dir = file.getAbsoluteFile().getParentFile();
            if (dir != null && !dir.exists())
                dir.mkdirs();
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(text.getBytes(UTF8));
            } finally {
                out.close();
            }
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    private static String readText(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        return new String(out.toByteArray(), UTF8);
    }
}
