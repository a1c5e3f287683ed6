package de.brimenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import de.brimenex.stubs.ContentServer;
import java.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * J6: a bought PDF issue opens in the PDF reader with its pages, and the search of its overlay
 * finds a word of the issue in the issue's word index.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfReaderTest {

    /** The PDF issue of Neustadt (group 1101) of 2024-05-03 in stubs/content: two pages. */
    private static final int DOC_ID = ContentServer.documentId(1101, LocalDate.of(2024, 5, 3), false);

    @Test
    public void boughtPdfIssueOpensWithItsPagesAndItsSearchFindsAWord() throws Exception {
        MainActivity main = AppHost.launch().get();
        assertTrue("app init", AppHost.runUntil(StartUpTest::initDone, 20000));
        PdfDocument doc = App.get().getState().getPdfPlaces().findDocumentById(DOC_ID);
        HtmlIssueTest.buyAndDownload(doc);

        assertTrue(main.openReader(doc, 0, false));
        PdfActivity reader = Robolectric.buildActivity(PdfActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
        assertTrue("pages", AppHost.runUntil(() -> reader.getOverlayController() != null, 10000));
        assertFalse(reader.isFinishing());
        assertEquals(2, reader.getPdfLib().getPageCount());

        reader.showOverlay();
        reader.findViewById(R.id.pdfToolbarButton).performClick();
        reader.findViewById(R.id.pdfOverlaySearchOptionBtn).performClick();
        assertTrue(reader.findViewById(R.id.pdfSearchCloud).isShown());
        ((EditText) reader.findViewById(R.id.pdfSearchEditText)).setText("Heimsieg");
        TextView hits = reader.findViewById(R.id.pdfSearchHitCountText);
        assertTrue("search done", AppHost.runUntil(() -> hits.getText().toString().equals("1 Treffer"), 10000));
        ListView list = reader.findViewById(R.id.pdfSearchListView);
        assertEquals(2, list.getAdapter().getCount()); // the hit and the line that ends the scan
    }
}
