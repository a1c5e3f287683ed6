package de.brimenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.pdf.engine.PPDPagesMap;
import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PRestoreTask;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.download.zip.ZipDir;
import de.brimenex.stubs.ContentServer;
import de.brimenex.stubs.StandIns;
import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The HTML edition reader as the app opens an issue of its catalogue: HtmlActivity, opened by
 * MainActivity.openReader, reads the downloaded issue's content.xml into pages and articles; an
 * unbought issue opens as its preview only; an issue folder without content.xml closes the
 * reader; the reader's local search over the articles' title, lead and text; and the page-by-page
 * check of an HTML issue's files (RHPPPDPagesMapFactory, which RHPApp installs in PdfPPDService).
 */
@RunWith(RobolectricTestRunner.class)
public class HtmlIssueTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The HTML issue of Neustadt (group 1101) of 2024-05-03 in stubs/content: two pages, one article each. */
    static final int DOC_ID = ContentServer.documentId(1101, LocalDate.of(2024, 5, 3), true);

    private MainActivity main;
    private PdfDocument doc;

    /**
     * Opens the reader as the kiosk's read or preview button does and returns it once loaded. As
     * on a device, a reader that finishes while it is created goes no further.
     */
    static HtmlActivity openReader(MainActivity main, PdfDocument doc, boolean preview) throws Exception {
        // True when the reader's start was requested.
        assertTrue(main.openReader(doc, 0, preview));
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Only created at first: a reader that finishes in onCreate, for example with no
        // content.xml, must not go through the later lifecycle steps.
        ActivityController<HtmlActivity> controller = Robolectric.buildActivity(HtmlActivity.class, intent).create();
        HtmlActivity reader = controller.get();
        if (!reader.isFinishing())
            controller.start().postCreate(null).resume().visible();
        // Not asserted; callers check which of the two states was reached.
        AppHost.runUntil(() -> reader.isFinishing() || reader.getCurrentHtmlPagerAdapter() != null, 10000);
        return reader;
    }

    /** The platform lists the Neustadt issue's purchase of that day, the app restores it. */
    static void buy(PdfDocument doc, LocalDate day) throws Exception {
        // The product id is derived from the day, e.g. 2024-05-03 gives
        // "de.brimenex.ausgabe.2024_05_03".
        AppHost.standIns().content.grantPayment(App.get().p4pInstanceParams().getUDID(),
                "de.brimenex.ausgabe." + day.toString().replace('-', '_'), 1, 1101, doc.getId(), day.toString(), 1);
        new P4PRestoreTask(null, null).execute();
        assertTrue(AppHost.runUntil(() -> App.get().abo().hasDocAccess(doc), 10000));
    }

    /** The 2024-05-03 issue bought; then the read button's download. */
    static void buyAndDownload(PdfDocument doc) throws Exception {
        buy(doc, LocalDate.of(2024, 5, 3));
        assertTrue(App.get().downloadDoc(doc));
        download(App.get().getZipDirForDoc(doc));
    }

    private static void download(ZipDir dir) throws Exception {
        // downloadDoc may already have started the download; only a directory with nothing started
        // is started here.
        if (dir.getStatus() == ZipDir.STATUS_NONE)
            assertTrue(dir.download(true).startDownload());
        assertTrue(AppHost.runUntil(() -> dir.getStatus() == ZipDir.STATUS_READY, 20000));
    }

    @Test
    public void htmlIssueOpensAsPreviewUntilBoughtThenWithAllPagesAndArticles() throws Exception {
        main = AppHost.launch().get();
        assertTrue(AppHost.runUntil(() -> App.get().getState() != null && App.get().getState().getStatusCode() == 1, 60000));
        doc = App.get().getState().getPdfPlaces().findDocumentById(DOC_ID);
        assertTrue(doc.isTypeHtml());

        // unbought: the preview button's zip, cut to the group's one review page
        assertFalse(App.get().abo().hasDocAccess(doc));
        // The preview has a zip directory of its own, separate from the full issue's.
        ZipDir previewDir = App.get().getPreviewZipDirForDoc(doc);
        download(previewDir);
        HtmlActivity preview = openReader(main, doc, true);
        assertTrue(preview.isHtmlPreviewMode());
        // The preview is cut to a single page.
        assertEquals(1, preview.getHtmlInterface().getPages().size());
        assertEquals("Titelseite", preview.getHtmlInterface().getPages().get(0).getTitle());
        // its one page is the last one: the buy dialog is offered
        assertTrue(preview.getPreviewModeDialog().isShowing());

        // an issue folder without content.xml closes the reader
        assertTrue(new File(previewDir.getDir(), "content.xml").delete());
        HtmlActivity broken = openReader(main, doc, true);
        assertTrue(broken.isFinishing());
        assertNull(broken.getCurrentHtmlPagerAdapter());

        // bought
        buyAndDownload(doc);

        // After the purchase, the reader opens the full issue's directory, not the preview.
        HtmlActivity reader = openReader(main, doc, false);
        assertFalse(reader.isHtmlPreviewMode());
        File dir = App.get().getZipDirForDoc(doc).getDir();
        List<RHPHtmlPage> pages = reader.getHtmlInterface().getPages();
        assertEquals(2, pages.size());
        assertEquals("Titelseite", pages.get(0).getTitle());
        assertEquals("Sport", pages.get(1).getTitle());
        // Page files resolve inside the issue directory, under the page's numbered folder.
        assertEquals(new File(dir, "2/seite2.html"), pages.get(1).getHtmlFile());
        assertTrue(pages.get(1).isReadyToLoad());
        RHPHtmlPage.RHPHtmlArticle article = pages.get(0).getArticles().get(0);
        assertEquals("a1", article.getId());
        assertEquals("Innenstadt", article.getKicker());
        assertEquals("Wochenmarkt zieht auf den Rathausplatz", article.getHeadline());
        assertTrue(article.getHtmlFile().isFile());
        assertEquals("a2", pages.get(1).getArticles().get(0).getId());
        // The reader starts on its main adapter, with both pages.
        assertSame(reader.getHtmlInterface().getMainAdapter(), reader.getCurrentHtmlPagerAdapter());
        assertEquals(2, reader.getCurrentHtmlPagerAdapter().getPageCount());

        // the reader's local search finds a word of an article
        reader.findViewById(R.id.htmlOverlaySearchOptionBtn).performClick();
        ((EditText) reader.findViewById(R.id.htmlSearchEditText)).setText("Händler");
        ListView results = reader.findViewById(R.id.htmlSearchListView);
        // The list can hold other items first; wait until the first one is a search result.
        assertTrue(AppHost.runUntil(() -> results.getAdapter().getCount() > 0
                && results.getAdapter().getItem(0) instanceof RHPHtmlSearchProvider.RHPHtmlSearchResult, 10000));
        // The result for "Händler" carries the headline of the article containing it.
        assertEquals("Wochenmarkt zieht auf den Rathausplatz",
                ((RHPHtmlSearchProvider.RHPHtmlSearchResult) results.getAdapter().getItem(0)).getPageTitle());
    }

    @Test
    public void pageByPageHtmlIssueIsReadyPageByPage() throws Exception {
        File src = new File(StandIns.sampleContentDir(), "neu/2024-05-03");
        File dir = tmp.newFolder(Integer.toString(DOC_ID));
        // Page 1 gets its page and article files, while page 2 gets only its page file.
        for (String f : new String[] {"content.xml", "1/seite1.html", "1/artikel1.html", "2/seite2.html"}) {
            new File(dir, f).getParentFile().mkdirs();
            Files.copy(new File(src, f).toPath(), new File(dir, f).toPath());
        }

        PPDPagesMap map = PdfPPDService.loadPagesMap(dir);
        assertNotNull(map);
        assertEquals(2, map.getPageCount());
        // Recomputes which pages are available from the files present.
        map.updateDownloadState(-1);
        // page 2 has its page file but lacks its article file
        assertTrue(map.getPagesAvailable()[0]);
        assertFalse(map.getPagesAvailable()[1]);
    }
}
