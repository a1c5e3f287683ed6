package de.brimenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PRestoreTask;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.download.zip.ZipDir;
import de.brimenex.stubs.ContentServer;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The downloads archive lists the downloaded issues, "Zeitraum" narrows them to a month, and
 * an issue marked in delete mode leaves the list and the disk.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * This issue exists only because the test copies a PDF to 2024-04-30 before launch.
     */
    private static final int APRIL = ContentServer.documentId(1101, LocalDate.of(2024, 4, 30), false);
    private static final int MAY = ContentServer.documentId(1101, LocalDate.of(2024, 5, 3), false);

    @Test
    public void downloadedIssuesAreListedFilteredByMonthAndDeleted() throws Exception {
        // the sample content plus an April issue, so that the issues span two months
        Path content = AppHost.copySampleContent(tmp.getRoot());
        // The copy must happen before launch, so the app's catalogue contains the April issue.
        Files.copy(content.resolve("neu/2024-05-02.pdf"), content.resolve("neu/2024-04-30.pdf"));

        MainActivity activity = AppHost.launch().get();
        assertTrue("app init", AppHost.runUntil(StartUpTest::initDone, 20000));
        // 30 days from 2024-04-20 run to 2024-05-20, so this one grant covers both 04-30 and
        // 05-03.
        AppHost.standIns().content.grantPayment(App.get().p4pInstanceParams().getUDID(),
                "de.brimenex.abo.monat", 30, 1101, -1, "2024-04-20", 30);
        new P4PRestoreTask(null, null).execute();
        PdfDocument april = App.get().getState().getPdfPlaces().findDocumentById(APRIL);
        PdfDocument may = App.get().getState().getPdfPlaces().findDocumentById(MAY);
        // Waiting on April suffices, because May comes with the same grant.
        assertTrue(AppHost.runUntil(() -> App.get().abo().hasDocAccess(april), 10000));
        assertTrue(App.get().downloadDoc(april) && App.get().downloadDoc(may));
        // The directory is taken while the issue exists, so the deletion can be checked on disk
        // afterwards.
        File aprilDir = App.get().getZipDirForDoc(april).getDir();
        assertTrue(AppHost.runUntil(() -> App.get().getZipDirForDoc(april).getStatus() == ZipDir.STATUS_READY
                && App.get().getZipDirForDoc(may).getStatus() == ZipDir.STATUS_READY, 20000));

        activity.findViewById(R.id.bottom_nav_burger_menu).performClick();
        activity.findViewById(R.id.menu_btn_donwloads).performClick();
        assertTrue(AppHost.runUntil(() -> activity.findViewById(R.id.dlGrid) != null, 5000));
        RecyclerView grid = activity.findViewById(R.id.dlGrid);
        assertTrue("both listed", AppHost.runUntil(() -> grid.getAdapter().getItemCount() == 2, 5000));

        // Zeitraum: April 2024
        activity.findViewById(R.id.dlZeitraumBtn).performClick();
        // Wait for the month picker dialog.
        AppHost.runUntil(() -> ShadowDialog.getLatestDialog() != null, 2000);
        ViewGroup months = ShadowDialog.getLatestDialog().findViewById(R.id.zeitraumContainer);
        // Click only the entry reading "April 2024"; the container may hold children that are not
        // TextViews.
        for (int i = 0; i < months.getChildCount(); i++)
            if (months.getChildAt(i) instanceof TextView && ((TextView) months.getChildAt(i)).getText().toString().equals("April 2024"))
                months.getChildAt(i).performClick();
        // The condition never holds, so this only lets 300 ms of pending work run while the filter
        // applies.
        AppHost.runUntil(() -> false, 300);
        assertEquals(1, grid.getAdapter().getItemCount());
        // Item ids are the document ids.
        assertEquals(APRIL, grid.getAdapter().getItemId(0));
        assertEquals("April 2024", ((TextView) activity.findViewById(R.id.dlZeitraumBtn)).getText().toString());

        // delete mode: mark the April issue, delete, confirm
        activity.findViewById(R.id.dlDeleteBtn).performClick();
        // The row needs a view holder before it can be marked.
        assertTrue(AppHost.runUntil(() -> grid.findViewHolderForAdapterPosition(0) != null, 2000));
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        activity.findViewById(R.id.dlDeleteConfirmBtn).performClick();
        // Gives the confirmation dialog time to appear.
        AppHost.runUntil(() -> false, 300);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The deletion is asynchronous, so wait for the list to shrink to the May issue.
        assertTrue("April issue gone from the list", AppHost.runUntil(() -> grid.getAdapter().getItemCount() == 1
                && grid.getAdapter().getItemId(0) == MAY, 10000));
        assertFalse("and from the disk", aprilDir.exists());
    }
}
