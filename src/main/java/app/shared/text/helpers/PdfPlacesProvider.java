package app.shared.text.helpers;

/**
 * String building; each result is the plain concatenation of its parts.
 */
public final class PdfPlacesProvider {

    private PdfPlacesProvider() {
    }

    /** @return a + b */
    public static String concat(String a, String b) {
        // A null a or b is written as the text "null".
        return new StringBuilder().append(a).append(b).toString();
    }

    /** @return the text of sb after appending a and b */
    public static String appendAndBuild(StringBuilder sb, String a, String b) {
        // sb is changed in place and still holds a and b after the call.
        return sb.append(a).append(b).toString();
    }
}
