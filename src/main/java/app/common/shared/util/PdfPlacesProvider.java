package app.common.shared.util;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.model.PdfPlaces;

/**
 * Access to the app's current catalogue.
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
        AppState state = app.getState();
        return state == null ? null : state.getPdfPlaces();
    }
}
