package app.shared.outline.helpers;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.model.PdfPlaces;

/**
 * String building in plain concatenation, and access to the app's current catalogue.
 */
public final class PdfPlacesProvider {

    private PdfPlacesProvider() {
    }

    /** @return a new StringBuilder holding s */
    public static StringBuilder newStringBuilder(String s) {
        // A null s is appended as the text "null".
        return new StringBuilder().append(s);
    }

    /**
     * @return the catalogue (pdf places) of the app's current state, or null while there is none
     */
    public static PdfPlaces getPlaces() {
        // Null when there is no app or no state yet, so callers must check the result.
        App app = App.get();
        if (app == null)
            return null;
        AppState state = app.getState();
        return state == null ? null : state.getPdfPlaces();
    }

    /** @return the text of sb after appending a and b */
    public static String buildString(StringBuilder sb, String a, String b) {
        // Appends to the caller's builder, so sb keeps a and b afterwards and a later use builds
        // on the longer text.
        return sb.append(a).append(b).toString();
    }

    /** @return a + b */
    public static String concat(String a, String b) {
        // A null part is written as "null": concat(null, "x") gives "nullx".
        return new StringBuilder().append(a).append(b).toString();
    }
}
