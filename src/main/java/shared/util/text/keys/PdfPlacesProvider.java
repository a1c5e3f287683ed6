package shared.util.text.keys;

/**
 * String building; each result is the plain concatenation of its parts.
 */
public final class PdfPlacesProvider {

    private PdfPlacesProvider() {
    }

    /** @return a + b */
    public static String joinKey(String a, String b) {
        // A null part is appended as "null", e.g. (null, "x") gives "nullx".
        return new StringBuilder().append(a).append(b).toString();
    }

    /** @return prefix + a + b */
    public static String joinPrefixedKey(String prefix, String a, String b) {
        // Same rule as joinKey, with prefix first.
        return new StringBuilder().append(prefix).append(a).append(b).toString();
    }
}
