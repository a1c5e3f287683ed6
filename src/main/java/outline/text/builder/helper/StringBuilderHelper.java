package outline.text.builder.helper;

/**
 * String building; each result is the plain concatenation of its parts.
 */
public final class StringBuilderHelper {

    private StringBuilderHelper() {
    }

    /** @return a new StringBuilder holding a + b */
    public static StringBuilder builderOf(String a, String b) {
        // A null part is appended as the text "null".
        return new StringBuilder().append(a).append(b);
    }
}
