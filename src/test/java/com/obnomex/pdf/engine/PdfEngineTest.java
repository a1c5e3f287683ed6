package com.obnomex.pdf.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import com.obnomex.pdf.PdfPPDService;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The PDF engine as the reader opens an issue (PdfReaderActivity.pdfLoadLibInstanceForFile):
 * PDFCore over the native libpdf for a single PDF, PPDCore over PagesMap.json for a page-by-page
 * issue, and the pages map that PdfPPDService checks the downloaded page files against.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PdfEngineTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Writes a PDF with one page per [width, height], with a correct cross-reference table. */
    static void writePdf(File file, int[]... pages) throws Exception {
        // Offsets are byte positions, so the text must stay single-byte; it is written as
        // ISO-8859-1.
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        // Object 1 is the catalog, 2 the page tree, and pages follow from 3. For example, two
        // pages give 4 objects.
        int objects = 2 + pages.length;
        // Indexed by object number. Index 0 stays unused for the free entry.
        int[] offsets = new int[objects + 1];
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.length; i++)
            kids.append(3 + i).append(" 0 R ");
        String[] bodies = new String[objects + 1];
        bodies[1] = "<< /Type /Catalog /Pages 2 0 R >>";
        bodies[2] = "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.length + " >>";
        for (int i = 0; i < pages.length; i++)
            bodies[3 + i] = "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + pages[i][0] + " " + pages[i][1] + "] >>";
        for (int n = 1; n <= objects; n++) {
            // Records each object's byte offset before writing it, for the xref table.
            offsets[n] = pdf.length();
            pdf.append(n).append(" 0 obj\n").append(bodies[n]).append("\nendobj\n");
        }
        int xref = pdf.length();
        // The table covers objects + 1 entries from 0. Entry 0 is the free head with generation
        // 65535.
        pdf.append("xref\n0 ").append(objects + 1).append("\n0000000000 65535 f \n");
        for (int n = 1; n <= objects; n++)
            pdf.append(String.format("%010d 00000 n \n", offsets[n]));
        // startxref gives the byte offset of the xref keyword.
        pdf.append("trailer\n<< /Size ").append(objects + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(pdf.toString().getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    @Test
    public void singlePdfIssueOpensWithItsPageCountAndSizes() throws Exception {
        File dir = tmp.newFolder("4711");
        File pdf = new File(dir, "4711.pdf");
        // A portrait page and one twice as wide. The engine reports the wide one as a double page.
        writePdf(pdf, new int[] {595, 842}, new int[] {1190, 842});

        PDFCore core = new PDFCore(pdf.getAbsolutePath(), 16);
        assertTrue(core.load());
        assertEquals(2, core.getPageCount());
        PdfRawPage first = core.getPage(0), spread = core.getPage(1);
        assertEquals(595, first.getRawWidth());
        assertEquals(842, first.getRawHeight());
        assertTrue(first.isSinglePage());
        assertEquals(1190, spread.getRawWidth());
        assertTrue(spread.isDoublePage());

        // the tile renderer's call: a part of the page scaled into a bitmap
        Bitmap tile = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        core.selectPageHint(0);
        assertTrue(core.render(0, tile, 595, 842, 0, 0, 64, 64));
        // Offset 100,100 renders an inner part of the wider page.
        assertTrue(core.render(1, tile, 1190, 842, 100, 100, 64, 64));
        // There is no page index 2 in a two-page file, so render fails.
        assertFalse(core.render(2, tile, 595, 842, 0, 0, 64, 64));

        // leaving the reader for good releases the document
        core.closeFile(false);
        // After closing, the pages are gone and render returns false instead of throwing.
        assertNull(core.getAllPages());
        assertFalse(core.render(0, tile, 595, 842, 0, 0, 64, 64));
    }

    @Test
    public void missingOrBrokenPdfDoesNotLoad() throws Exception {
        File dir = tmp.newFolder("4712");
        // A file that does not exist fails to load rather than throwing.
        assertFalse(new PDFCore(new File(dir, "4712.pdf").getAbsolutePath(), 16).load());

        File broken = new File(dir, "4712.pdf");
        // An HTML error page saved under the PDF name must also fail to load.
        Files.write(broken.toPath(), "<html>Fehler 404</html>".getBytes(StandardCharsets.UTF_8));
        PDFCore core = new PDFCore(broken.getAbsolutePath(), 16);
        assertFalse(core.load());
        assertNull(core.getAllPages());
    }

    @Test
    public void pageByPageIssueOpensFromPagesMapAndItsDownloadedPageFiles() throws Exception {
        File dir = tmp.newFolder("4713");
        // The third entry has RealPageNumber 4 because the double page covers 2 and 3. The Box
        // text is accepted with and without spaces.
        Files.write(new File(dir, "PagesMap.json").toPath(), ("{"
                + "\"1\":{\"PageNumber\":1,\"RealPageNumber\":1,\"DoublePage\":false,\"Box\":\"{0, 0, 595, 842}\"},"
                + "\"2\":{\"PageNumber\":2,\"RealPageNumber\":2,\"DoublePage\":true,\"Box\":\"{0,0,1190,842}\"},"
                + "\"3\":{\"PageNumber\":3,\"RealPageNumber\":4,\"DoublePage\":false,\"Box\":\"{0,0,595,842}\"}}")
                .getBytes(StandardCharsets.UTF_8));
        // pages 1 and 2 are downloaded, page 3 is not yet
        writePdf(new File(dir, "4713.1.pdf"), new int[] {595, 842});
        writePdf(new File(dir, "4713.2.pdf"), new int[] {1190, 842});

        // Loads from PagesMap.json even though page 3's file is missing.
        PPDCore ppd = new PPDCore(dir);
        assertTrue(ppd.load());
        assertEquals(3, ppd.getPageCount());
        assertEquals(1190, ppd.getPage(1).getRawWidth());
        assertEquals(842, ppd.getPage(1).getRawHeight());
        // 3 is the third entry's PageNumber, not its RealPageNumber 4.
        assertEquals(3, ppd.getPPDPageNo(2));

        // each page is opened as its own single-page PDF when it is drawn
        PdfLib page2 = ppd.getPage(1).getPdfLib();
        assertNotNull(page2);
        assertEquals(1, page2.getPageCount());
        assertEquals(1190, page2.getPage(0).getRawWidth());
        // Page 3 has no file yet, so it has no PdfLib.
        assertNull(ppd.getPage(2).getPdfLib());

        // the service's check of the downloaded files, handed to the reader
        PPDPagesMap map = PdfPPDService.loadPagesMap(dir);
        map.updateDownloadState(-1);
        // A page is available only when its file is on disk.
        assertArrayEquals(new boolean[] {true, true, false}, map.getPagesAvailable());
        // The double page at index 1 stands for logical pages 2 and 3.
        assertArrayEquals(new int[] {2, 3}, map.getPageAt(1).getLogicalPageNumber());
        // The reader takes the availability from the service's map.
        ppd.updateSingleFilesAvailabilityMap(map.getPagesAvailable());
        assertTrue(ppd.isPageReady(0));
        assertFalse(ppd.isPageReady(2));

        // a page map that is not there gives no issue
        assertNull(PdfPPDService.loadPagesMap(tmp.newFolder("4714")));
        // Without PagesMap.json the page-by-page core does not load either.
        assertFalse(new PPDCore(tmp.newFolder("4715")).load());
    }
}
