package com.obnomex.p4p.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obnomex.util.HttpHelper;
import de.brimenex.android.AppHost;
import de.brimenex.stubs.ContentServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.time.LocalDate;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The pdf-places JSON read into groups and documents, as AppInitAsyncTask reads it. */
@RunWith(RobolectricTestRunner.class)
public class PdfPlacesTest {

    private static final int NEU = 1101, LEO = 1301;
    private static final int ISSUE = ContentServer.documentId(NEU, LocalDate.of(2024, 5, 3), false);

    /** The country's zipped pdf places from the content stand-in. */
    static PdfPlaces standInCatalogue() throws Exception {
        HttpHelper.Response<String> r = HttpHelper.UnzipJSONFile(AppHost.standIns().serverUrl() + "/pdf/company/7/de/pubPdfPlaces.json.zip");
        assertTrue(r.httpOK());
        return PdfPlaces.fromJSON(r.getContent(), "de");
    }

    @Test
    public void catalogueFromTheStandIn() throws Exception {
        PdfPlaces places = standInCatalogue();
        assertEquals(6, places.getGroups().size());
        PdfGroup neu = places.findGroupById(NEU);
        PdfDocument issue = places.findDocumentById(ISSUE);
        assertSame(neu, issue.getGroup());
        assertEquals(issue.getReleaseDateFull(), neu.getLatestDoc().getReleaseDateFull());
        List<PdfDocument> docs = neu.getDocuments();
        for (int i = 1; i < docs.size(); i++)
            assertTrue(!docs.get(i).getReleaseDateFull().after(docs.get(i - 1).getReleaseDateFull()));

        // the PDF and the HTML edition of a date are sold as one product
        assertEquals(issue.getReleaseDateFull(), neu.getDocumentWithSinglePurchaseProduct(
                places.findAboProduct("DE.BRIMENEX.AUSGABE.2024_05_03")).getReleaseDateFull());
        assertEquals(AboProduct.TYPE.ABO_MONTH, neu.getProductById("de.brimenex.abo.monat").getType());
        assertEquals(AboProduct.TYPE.PROBE_ABO, neu.getProbeAboProduct(true).getType());
        // the supplement rule finds the main issue of a supplement's date through this index
        assertTrue(places.findDocumentsByDate(issue.getReleaseDateFull())
                .contains(places.findGroupById(LEO).getLatestDoc()));
    }

    /** A cold start publishes the cached catalogue first: it must read back as it was written. */
    @Test
    public void cachedCatalogueReadsBackTheSame() throws Throwable {
        PdfPlaces places = standInCatalogue();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        places.p4pCacheSerialize(new DataOutputStream(bytes));
        PdfPlaces cached = new PdfPlaces();
        cached.p4pCacheDeserialize(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

        assertEquals(places.getGroups().toString(), cached.getGroups().toString());
        assertEquals(places.getAllDocs().size(), cached.getAllDocs().size());
        PdfDocument issue = cached.findDocumentById(ISSUE);
        assertSame(cached.findGroupById(NEU), issue.getGroup());
        assertEquals(places.findDocumentById(ISSUE).getReleaseDateFull(), issue.getReleaseDateFull());
        // a changed version would make a downloaded issue look modified after the cold start
        assertEquals(places.findDocumentById(ISSUE).getFileVersion(), issue.getFileVersion());
        assertEquals(places.findDocumentById(ISSUE).getIssueZip(), issue.getIssueZip());
        assertEquals(issue.getReleaseDateFull(), issue.getGroup().getDocumentWithSinglePurchaseProduct(
                cached.findAboProduct("de.brimenex.ausgabe.2024_05_03")).getReleaseDateFull());
        assertEquals(30, cached.findAboProduct("de.brimenex.abo.monat").getSubscribtionPeriod());
    }

    /** An unreadable document is left out, not its group; a sub group's issue without date takes its parent issue's. */
    @Test
    public void brokenDocumentsAndSubGroups() throws Exception {
        String doc = "{'id':%d,'groupId':%d,'filetype':'pdf','media_size':0,'compression':'zip','hasMedia':false,'pdf_size':1%s}";
        String json = "[{'id':1,'name':'Main','shortName':'MAIN','documents':["
                + String.format(doc, 11, 1, ",'release_date_full':'03/05/24'") + ","
                + "{'id':12,'groupId':1}],"
                + "'subGroups':[{'id':2,'name':'Sub','shortName':'SUB','documents':["
                + String.format(doc, 21, 2, ",'parentId':11") + "]}]}]";
        PdfPlaces places = PdfPlaces.fromJSON(json.replace('\'', '"'), "de");

        PdfGroup main = places.findGroupById(1);
        assertEquals(1, main.getDocuments().size());
        assertNull(places.findDocumentById(12));
        assertEquals(1, places.getGroups().size());
        assertNull(places.findMainGroupById(2));
        PdfGroup sub = places.findGroupById(2);
        assertSame(main, sub.getParentGroup());
        assertEquals(places.findDocumentById(11).getReleaseDateFull(), places.findDocumentById(21).getReleaseDateFull());
    }
}
