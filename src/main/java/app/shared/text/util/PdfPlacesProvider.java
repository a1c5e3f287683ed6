package app.shared.text.util;

/**
 * String building; each result is the plain concatenation of its parts.
 */
public final class PdfPlacesProvider {

    private PdfPlacesProvider() {
    }

    /** @return a new StringBuilder holding s */
    public static StringBuilder newBuilder(String s) {
        // Each call returns a fresh builder; a null s is appended as "null".
        return new StringBuilder().append(s);
    }
}
