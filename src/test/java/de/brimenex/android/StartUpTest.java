/*
 * Launches the app under Robolectric, polls until its state reports status code 1, then checks how
 * the loaded catalogue was split: two region groups (the first "NEU" with four documents), a
 * Sunday group, and no region selected. It ends by checking that the device type appears in the
 * logged requests.
 */
package de.brimenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start loads the main JSON and the catalogue and sorts the groups into their roles. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    /**
     * The null check on the state comes first, so polling before the state exists returns false
     * instead of throwing.
     */
    static boolean initDone() {
        return App.get().getState() != null && App.get().getState().getStatusCode() == 1;
    }

    @Test
    public void startUpLoadsTheCatalogueAndSortsItsGroups() throws Exception {
        AppHost.launch();
        assertTrue("app init", AppHost.runUntil(StartUpTest::initDone, 20000));

        RHPApp app = RHPApp.get();
        assertEquals(2, app.getRegionGroups().size());
        PdfGroup region = app.getRegionGroups().get(0);
        assertEquals("NEU", region.getShortName());
        assertEquals(4, region.getDocuments().size());
        assertNotNull("SUN group", app.getSundayGroup());
        assertNull("no region chosen yet", app.getSelectedRegionPdfGroup());
        // the device's values reach the platform encoded once ("maker;model;..." as "%3B")
        String device = app.p4pInstanceParams().getDeviceType();
        // The trailing "&" in the match means a value with extra text after it would not match.
        assertTrue(device, AppHost.standIns().content.requestLog().stream()
                .anyMatch(request -> request.contains("device_version=" + Uri.encode(device) + "&")));
    }
}
