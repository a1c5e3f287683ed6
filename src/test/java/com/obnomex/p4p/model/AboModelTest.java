package com.obnomex.p4p.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.brimenex.android.AppHost;
import de.brimenex.android.RHPApp;
import de.brimenex.android.c1sdk.RHPExternalAboC1;
import de.brimenex.stubs.ContentServer;
import java.io.File;
import java.time.LocalDate;
import java.util.Date;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Section 3 of the jobs: the central access check AboModel.hasDocAccess. */
@RunWith(RobolectricTestRunner.class)
public class AboModelTest {

    private static final int NEU = 1101, SUN = 1201, LEO = 1301;
    private static final byte[] KEY = "0123456789abcdef".getBytes();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private PdfPlaces places;
    private PdfDocument neu02, neu03, sun05;
    private String store;

    @Before
    public void catalogue() throws Exception {
        places = PdfPlacesTest.standInCatalogue();
        neu02 = issue(NEU, 2);
        neu03 = issue(NEU, 3);
        sun05 = issue(SUN, 5);
        // Each test gets its own folder, so purchases stored by one test are not seen by another.
        store = new File(tmp.getRoot(), "abo").getPath();
    }

    private PdfDocument issue(int group, int day) {
        return places.findDocumentById(ContentServer.documentId(group, LocalDate.of(2024, 5, day), false));
    }

    /**
     * A new model over the same store and key, loaded from disk, proves the grants were persisted
     * and not only held in memory.
     */
    private AboModel reloaded() {
        AboModel abo = new AboModel(store, KEY);
        abo.loadData();
        return abo;
    }

    @Test
    public void singlePurchaseOpensOnlyItsIssue() {
        AboModel abo = new AboModel(store, KEY);
        assertFalse(abo.hasDocAccess(neu03));

        // No save is called: restoring a purchase stores it at once, and reloaded() sees it.
        abo.restoreSinglePurchase(neu03, neu03.getSinglePurchaseProduct(), "t1", null, null);
        abo = reloaded();
        assertTrue(abo.hasDocAccess(neu03));
        assertFalse(abo.hasDocAccess(neu02));
        assertFalse(abo.hasDocAccess(sun05));
        // Exactly one product grants the issue, its single purchase.
        assertArrayEquals(new String[] {"de.brimenex.ausgabe.2024_05_03"}, abo.getDocAccessProducts(neu03));
    }

    /** Valid from the start day (whatever its hour) up to, not including, the end; only in its group. */
    @Test
    public void subscriptionOpensOnlyItsDates() {
        AboModel abo = new AboModel(store, KEY);
        PdfGroup neu = places.findGroupById(NEU);
        // Starts 15 hours after neu02's release. The start still counts for its whole day, so
        // neu02 opens.
        Date start = new Date(neu02.getReleaseDateFull().getTime() + 15 * 3600 * 1000L);
        // The end is neu03's release, which is excluded.
        abo.restoreAbo(neu, neu.getProductById("de.brimenex.abo.monat"), start, neu03.getReleaseDateFull(), "t2", null, null);
        abo = reloaded();
        assertTrue(abo.hasDocAccess(neu02));
        assertFalse(abo.hasDocAccess(neu03));

        // A second subscription of the same group extends access up to sun05's release. sun05
        // stays closed because it belongs to another group.
        abo.restoreAbo(neu, neu.getProductById("de.brimenex.abo.monat"), neu02.getReleaseDateFull(), sun05.getReleaseDateFull(), "t3", null, null);
        assertTrue(abo.hasDocAccess(neu03));
        assertFalse(abo.hasDocAccess(sun05));
    }

    /** Added filters open what they grant, until removed; an external login counts only once checked. */
    @Test
    public void tmpDocAccessFilters() {
        AboModel abo = new AboModel(store, KEY);
        DocAccessFilter sunOnly = new DocAccessFilter() {
            public boolean hasDocAccess(PdfDocument doc) {
                return doc.getGroupId() == SUN;
            }

            public String[] getDocAccessProducts(PdfDocument doc) {
                return hasDocAccess(doc) ? new String[] {"sun"} : new String[0];
            }
        };
        // The filter's own answers decide both access and the product list.
        abo.addTmpDocAccess(sunOnly);
        assertTrue(abo.hasDocAccess(sun05));
        assertFalse(abo.hasDocAccess(neu03));
        assertArrayEquals(new String[] {"sun"}, abo.getDocAccessProducts(sun05));
        abo.removeTmpDocAccess(sunOnly);
        assertFalse(abo.hasDocAccess(sun05));

        abo.addTmpDocAccess(new RHPExternalAboC1("unchecked-cresid", "unchecked-service"));
        assertFalse(abo.hasDocAccess(neu03));
    }

    /** RHPApp's own filter: a supplement (LEO) opens with an accessible main issue of its date. */
    @Test
    public void supplementNeedsItsMainIssue() throws Exception {
        AppHost.launch();
        RHPApp app = RHPApp.get();
        // Waits up to 30 s for the launched app's state, abo and archive.
        assertTrue(AppHost.runUntil(() -> app.getState() != null && app.getState().getStatusCode() == 1 && app.abo() != null && app.archive() != null, 30000));
        PdfPlaces live = app.getState().getPdfPlaces();
        PdfDocument leo03 = live.findDocumentById(ContentServer.documentId(LEO, LocalDate.of(2024, 5, 3), false));
        PdfDocument main03 = live.findDocumentById(neu03.getId());
        assertFalse(app.abo().hasDocAccess(leo03));

        // A main issue of another date does not open the supplement.
        app.abo().restoreSinglePurchase(live.findDocumentById(neu02.getId()), neu02.getSinglePurchaseProduct(), "t4", null, null);
        assertFalse(app.abo().hasDocAccess(leo03));
        app.abo().restoreSinglePurchase(main03, main03.getSinglePurchaseProduct(), "t5", null, null);
        assertTrue(app.abo().hasDocAccess(leo03));
    }
}
