package de.brimenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.download.zip.ZipDir;
import de.brimenex.stubs.ContentServer;
import java.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The issue page a cover tap opens. An unbought issue offers buying, the preview and the
 * login, and no free-issue button; a free special-topic issue (BLG) offers reading, which buys
 * it at no cost on the platform and downloads it.
 */
@RunWith(RobolectricTestRunner.class)
public class IssuePageTest {

    private MainActivity main;

    /**
     * Shows the page for the group's issue of 2024-05-03, as HTML or PDF, and returns its view. It
     * waits up to 5 s until a BuyReadFragment is both current and resumed, so that isShown()
     * checks on its views see the page as displayed.
     */
    private View openIssuePage(int groupId, boolean html) throws InterruptedException {
        PdfDocument doc = App.get().getState().getPdfPlaces()
                .findDocumentById(ContentServer.documentId(groupId, LocalDate.of(2024, 5, 3), html));
        main.showBuyReadFragment(doc);
        assertTrue(AppHost.runUntil(() -> main.getCurrentFullscreenFragment() instanceof BuyReadFragment
                && main.getCurrentFullscreenFragment().isResumed(), 5000));
        return main.getCurrentFullscreenFragment().requireView();
    }

    @Test
    public void unboughtIssueOffersBuyPreviewAndLoginFreeIssueReadsAfterItsFreePurchase() throws Exception {
        main = AppHost.launch().get();
        assertTrue("app init", AppHost.runUntil(StartUpTest::initDone, 20000));

        // Group 1101's HTML issue is not bought. It must show the buy title, options, preview and
        // login, and neither read button.
        View page = openIssuePage(1101, true);
        assertEquals(main.getString(R.string.buy_issue), ((TextView) page.findViewById(R.id.buy_fragment_title)).getText().toString());
        assertTrue(page.findViewById(R.id.buy_options_container).isShown());
        assertTrue(page.findViewById(R.id.buy_issue_preview_button).isShown());
        assertTrue(page.findViewById(R.id.login_button).isShown());
        assertFalse(page.findViewById(R.id.buy_issue_read_button).isShown());
        assertFalse(page.findViewById(R.id.free_issue_read_button).isShown());

        // Group 1401's PDF issue is the free one. It shows the read button, but no preview or
        // login.
        page = openIssuePage(1401, false);
        View read = page.findViewById(R.id.free_issue_read_button);
        assertTrue(read.isShown());
        assertFalse(page.findViewById(R.id.buy_issue_preview_button).isShown());
        assertFalse(page.findViewById(R.id.login_button).isShown());
        read.performClick();
        ContentServer content = AppHost.standIns().content;
        assertTrue("free purchase sent", AppHost.runUntil(() -> content.recordedPurchases().stream()
                .anyMatch(p -> "FreeIssue.blg.2024_05_03".equals(p.get("product_id"))), 10000));
        PdfDocument doc = App.get().getState().getPdfPlaces()
                .findDocumentById(ContentServer.documentId(1401, LocalDate.of(2024, 5, 3), false));
        // The download counts as done only once the issue's zip dir reports STATUS_READY.
        assertTrue("downloaded", AppHost.runUntil(() -> App.get().getZipDirForDoc(doc).getStatus() == ZipDir.STATUS_READY, 20000));
    }
}
