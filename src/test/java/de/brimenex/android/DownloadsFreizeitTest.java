package de.brimenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PRestoreTask;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.download.zip.ZipDir;
import de.brimenex.stubs.ContentServer;
import java.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A downloaded Freizeit issue is listed in Downloads with its cover (the list lays out its
 * row, whose cover the code sizes with FrameLayout parameters) and its name.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadsFreizeitTest {

    @Test
    public void downloadedFreizeitIssueIsListedWithItsCover() throws Exception {
        MainActivity main = AppHost.launch().get();
        assertTrue(AppHost.runUntil(StartUpTest::initDone, 20000));
        PdfDocument leo = App.get().getState().getPdfPlaces()
                .findDocumentById(ContentServer.documentId(1301, LocalDate.of(2024, 5, 3), false));
        // a coupon for the issue, as the platform lists it
        AppHost.standIns().content.grantPayment(App.get().p4pInstanceParams().getUDID(),
                "COUPON-LEO", 1, 1301, leo.getId(), "2024-05-03", 1);
        // The app sees the coupon only after this restore.
        new P4PRestoreTask(null, null).execute();
        assertTrue(AppHost.runUntil(() -> App.get().abo().hasDocAccess(leo), 10000));
        assertTrue(App.get().downloadDoc(leo));
        assertTrue(AppHost.runUntil(() -> App.get().getZipDirForDoc(leo).getStatus() == ZipDir.STATUS_READY, 20000));

        main.gotoDownloadsFragment();
        // Exactly one row, since this is the only downloaded issue.
        assertTrue(AppHost.runUntil(() -> main.findViewById(R.id.dlGrid) != null
                && ((RecyclerView) main.findViewById(R.id.dlGrid)).getChildCount() == 1, 5000));
        View row = ((RecyclerView) main.findViewById(R.id.dlGrid)).getChildAt(0);
        assertEquals("Leo", ((TextView) row.findViewById(R.id.dlItemPdfNameText)).getText().toString());
        // A positive width shows that the list laid out the row, cover included, with the size the
        // code sets.
        assertTrue(row.findViewById(R.id.dlItemCoverImg).getWidth() > 0);
    }
}
