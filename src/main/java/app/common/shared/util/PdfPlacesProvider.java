package app.common.shared.util;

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
    public static PdfPlaces getPdfPlaces() {
        App app = App.get();
        if (app == null)
            return null;
        // Either a missing app or a missing state gives null, so callers must check the result
        // before use.
        AppState state = app.getState();
        return state == null ? null : state.getPdfPlaces();
    }

    /** @return a + n, e.g. concat("pdf_", 12) gives "pdf_12" */
    public static String concat(String a, int n) {
        // A null a is appended as the text "null", e.g. concat(null, 3) gives "null3".
        return new StringBuilder().append(a).append(n).toString();
    }
}
