package outline.common.shared.helper;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.model.PdfPlaces;

/**
 * String building in plain concatenation, and access to the app's current catalogue.
 */
public final class PdfPlacesProvider {

    private PdfPlacesProvider() {
    }

    /**
     * @return the catalogue (pdf places) of the app's current state, or null while there is none
     */
    public static PdfPlaces get() {
        // No App or no state yet gives null, so callers must handle null.
        App app = App.get();
        if (app == null)
            return null;
        AppState state = app.getState();
        return state == null ? null : state.getPdfPlaces();
    }

    /** @return the text of sb after appending the number and the suffix */
    public static String buildPageNumber(StringBuilder sb, int number, String suffix) {
        // Appends to sb itself, so the caller's builder keeps the text, e.g. "S." with 3 and "f"
        // gives "S.3f".
        return sb.append(number).append(suffix).toString();
    }
}
