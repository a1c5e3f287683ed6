package com.obnomex.p4p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obnomex.p4p.model.MainJSON;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfPlaces;
import com.obnomex.util.HttpHelper;
import de.brimenex.android.AppHost;
import de.brimenex.stubs.ContentServer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

    /**
     * Returns the HTTP status without reading the body. The connection is disconnected even when
     * getResponseCode throws.
     */
    private static int status(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            return c.getResponseCode();
        } finally {
            c.disconnect();
        }
    }

    @Test
    public void mainJsonGivesTheCompanyWhoseCoverThumbAndZipUrlsTheServerServes() throws Exception {
        AppHost.standIns();
        assertNull("no URL templates before the main JSON", C.get.COVER_SMALL_URL_TEMPLATE);

        // as AppInitAsyncTask: main JSON, then the country's zipped pdf places
        MainJSON mainJson = MainJSON.parse(HttpHelper.RequestGet(C.get.MAIN_JSON_URL).getContent(),
                C.get.getApplicationId());
        // Parsing the main JSON sets the company id on C.get as a side effect.
        assertEquals(7, C.get.COMPANY_ID);
        String zip = mainJson.getCountryPdfPlaceJSON("de").getUrlPubPdfPlacesJSONZIP();
        PdfPlaces places = PdfPlaces.fromJSON(HttpHelper.UnzipJSONFile(zip).getContent(), "de");
        PdfDocument doc = places.findDocumentById(ContentServer.documentId(1101, LocalDate.of(2024, 5, 3), false));
        int g = doc.getGroupId(), d = doc.getId();

        // Covers and issue zips sit under /pdf/published/..., page thumbs under /pdf/... without
        // "published". For example, the page 2 thumb ends in pdf-<d>-page-2-thumb-gs.jpg.
        String company = C.get.BASE_URL + "/pdf/published/company/7/pdfplace/" + g;
        assertEquals(company + "/pages/" + d + "/pdf-" + d + "-page-0-cover.jpg", doc.getCoverUrl(false));
        assertEquals(company + "/pages/" + d + "/pdf-" + d + "-page-0-cover-big.jpg", doc.getCoverUrl(true));
        assertEquals(company + "/files/" + d + "/" + doc.getIssueZip(), doc.getPdfZipUrl());
        assertEquals(C.get.BASE_URL + "/pdf/company/7/pdfplace/" + g + "/pages/" + d + "/pdf-" + d
                + "-page-2-thumb-gs.jpg", doc.getPageThumbUrl(2));

        for (String url : new String[] {doc.getCoverUrl(false), doc.getCoverUrl(true), doc.getPdfZipUrl(),
                doc.getPdfPreviewZipUrl(), doc.getPdfZipUrlForPage(1), doc.getPageThumbUrl(1)})
            assertEquals(url, 200, status(url));
    }
}
