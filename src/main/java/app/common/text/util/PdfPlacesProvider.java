package app.common.text.util;

/**
 * String building; each result is the plain concatenation of its parts.
 */
public final class PdfPlacesProvider {

    private PdfPlacesProvider() {
    }

    /** @return a new StringBuilder holding s */
    public static StringBuilder builderOf(String s) {
        // A null s is appended as the text "null", not left empty.
        return new StringBuilder().append(s);
    }

    /** @return a + n + b */
    public static String concat(String a, int n, String b) {
        // n is written in decimal, with a minus sign when negative: concat("a", -5, "b") gives
        // "a-5b".
        return new StringBuilder().append(a).append(n).append(b).toString();
    }
}
