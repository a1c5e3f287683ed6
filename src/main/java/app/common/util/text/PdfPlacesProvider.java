package app.common.util.text;

/**
 * String building; each result is the plain concatenation of its parts.
 */
public final class PdfPlacesProvider {

    private PdfPlacesProvider() {
    }

    /** @return a + n, e.g. concat("pdf_", 12) gives "pdf_12" */
    public static String concat(String a, int n) {
        // A negative n keeps its sign: concat("pdf_", -1) gives "pdf_-1".
        return new StringBuilder().append(a).append(n).toString();
    }
}
