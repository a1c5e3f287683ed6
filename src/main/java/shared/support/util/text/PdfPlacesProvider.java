package shared.support.util.text;

/**
 * String building; each result is the plain concatenation of its parts.
 */
public final class PdfPlacesProvider {

    private PdfPlacesProvider() {
    }

    /** @return the text of sb after appending key and pattern, e.g. ("id", "=%s") gives "id=%s" */
    public static String buildFormatPattern(StringBuilder sb, String key, String pattern) {
        // sb itself grows, so repeated calls on one builder keep adding to it.
        return sb.append(key).append(pattern).toString();
    }
}
