package app.shared.text.util;

/**
 * String building; each result is the plain concatenation of its parts.
 */
public final class Queries {

    private Queries() {
    }

    /** @return a new StringBuilder holding s */
    public static StringBuilder builderOf(String s) {
        // Each call returns a fresh builder; a null s is appended as "null".
        return new StringBuilder().append(s);
    }
}
