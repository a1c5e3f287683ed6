package com.obnomex.util.download.zip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import de.brimenex.android.AppHost;
import de.brimenex.stubs.ContentServer;
import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue zips from the content stand-in, downloaded and unpacked by ZipDlManager / ZipDir. */
@RunWith(RobolectricTestRunner.class)
public class ZipDlManagerTest {

    private static final int NEU = 1101;
    private static final int ISSUE = ContentServer.documentId(NEU, LocalDate.of(2024, 5, 3), false);

    @Test
    public void downloadDocUnpacksTheIssue() throws Exception {
        AppHost.launch();
        App app = App.get();
        assertTrue(AppHost.runUntil(() -> app.getState() != null && app.getState().getStatusCode() == 1 && app.abo() != null && app.archive() != null, 30000));
        PdfDocument doc = app.getState().getPdfPlaces().findDocumentById(ISSUE);
        ZipDir dir = app.getZipDirForDoc(doc);
        assertEquals(ZipDir.STATUS_NONE, dir.getStatus());

        assertTrue(app.downloadDoc(doc));
        assertTrue(AppHost.runUntil(() -> dir.getStatus() == ZipDir.STATUS_READY, 20000));
        assertTrue(new File(dir.getDir(), ISSUE + ".pdf").length() > 0);
        assertTrue(new File(dir.getDir(), "wordindex/1.json").isFile());
        assertFalse(new File(dir.getDir().getParentFile(), dir.getName() + ".part").exists());
        assertFalse(dir.isModified());
        assertTrue(app.archive().hasDocument(doc));
    }

    /** One download a directory; a 404 leaves nothing behind; a CDN url that fails falls back; a failed update keeps the ready issue; a delete ends a download not started. */
    @Test
    public void failedDownloads() throws Exception {
        String files = AppHost.standIns().serverUrl() + "/pdf/published/company/7/pdfplace/" + NEU + "/files/";
        String good = files + ISSUE + "/" + ISSUE + ".zip";
        String missing = files + (ISSUE + 2) + "/" + (ISSUE + 2) + ".zip"; // no issue on 2024-05-04
        ZipDlManager.init(RuntimeEnvironment.getApplication(), Files.createTempDirectory("zips").toFile());

        ZipDir lost = ZipDlManager.get().getZipDir(Integer.toString(ISSUE + 2), missing, "1", 0);
        AtomicInteger error = new AtomicInteger(), completed = new AtomicInteger();
        ZipDownload dl = lost.download(false);
        assertSame("one download a directory, started or not", dl, lost.download(true));
        dl.addListener(new ZipDownloadListener() {
            public void onZipDownloadProgressUpdate(ZipDownload d, int current, int max) {
            }

            public void onZipDownloadError(ZipDownload d, int errorType) {
                error.set(errorType);
            }
        });
        dl.addDownloadCompletedListener(d -> completed.incrementAndGet());
        assertTrue(dl.startDownload());
        assertTrue(AppHost.runUntil(() -> completed.get() == 1, 20000));
        assertEquals(ZipDownload.ERROR_NETWORK, error.get());
        assertEquals(ZipDir.STATUS_NONE, lost.getStatus());
        assertEquals(0, lost.listFiles().length);
        assertFalse(new File(ZipDlManager.get().getBaseDir(), lost.getName() + ".part").exists());

        ZipDir issue = ZipDlManager.get().getZipDir(Integer.toString(ISSUE), new String[] {missing, good}, "1", 0);
        assertTrue(issue.download(false).startDownload());
        assertTrue(AppHost.runUntil(() -> issue.getStatus() == ZipDir.STATUS_READY, 20000));
        assertTrue(new File(issue.getDir(), ISSUE + ".pdf").isFile());

        ZipDlManager.get().getZipDir(issue.getName(), missing, "2", 0);
        assertTrue(issue.isModified());
        ZipDownload update = issue.download(false);
        assertTrue(update.startDownload());
        assertTrue(AppHost.runUntil(() -> !update.isActive(), 20000));
        assertEquals(ZipDir.STATUS_READY, issue.getStatus());
        assertTrue(issue.isModified());
        assertTrue(new File(issue.getDir(), ISSUE + ".pdf").isFile());

        ZipDlManager.get().getZipDir(issue.getName(), good, "3", 0);
        issue.download(false);
        issue.delete();
        assertTrue(issue.download(false).startDownload());
        assertTrue(AppHost.runUntil(() -> issue.getStatus() == ZipDir.STATUS_READY, 20000));
    }
}
