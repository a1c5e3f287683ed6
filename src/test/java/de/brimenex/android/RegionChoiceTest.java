package de.brimenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfGroup;
import de.brimenex.stubs.ContentServer;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The region choice after app init: the regions come from the catalogue (any group whose
 * short name has no special prefix), the choice RegionsFragment applies is stored and read back
 * as the selected region, announced once, and the region's push channel is subscribed on the
 * platform.
 */
@RunWith(RobolectricTestRunner.class)
public class RegionChoiceTest {

    @Test
    public void chosenRegionIsStoredReadBackAndAnnounced() throws Exception {
        AppHost.launch();
        RHPApp app = RHPApp.get();
        assertTrue(AppHost.runUntil(() -> app.getState() != null && app.getState().getStatusCode() == 1, 60000));
        assertEquals(2, app.getRegionGroups().size());
        PdfGroup neu = app.getRegionGroups().get(0);
        assertEquals("NEU", neu.getShortName());
        // none chosen yet: onboarding is still to do
        assertNull(app.getSelectedRegionPdfGroup());
        assertFalse(app.isBoardingDone());

        List<Object> announced = new ArrayList<>();
        EV.register(RHPApp.EV_REGION_CHANGED, (name, data) -> announced.add(data));
        app.setSelectedRegionPdfGroup(neu);
        app.setSelectedRegionPdfGroup(neu);
        app.setSelectedRegionPdfGroup(null);
        AppHost.runUntil(() -> false, 500);

        assertSame(neu, app.getSelectedRegionPdfGroup());
        assertEquals("NEU", App.getPreferences().getString("selectedRegionCode", null));
        assertEquals(1101, app.getSelectedRegionPdfGroupId());
        assertEquals(1, announced.size());
        assertSame(neu, announced.get(0));

        ContentServer server = AppHost.standIns().content;
        String udid = App.get().p4pInstanceParams().getUDID();
        assertTrue(AppHost.runUntil(() -> server.subscribedChannels(udid).contains("1101"), 10000));
    }
}
