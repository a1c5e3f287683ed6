package de.brimenex.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import de.brimenex.stubs.ContentServer;
import java.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A page bookmarked in the PDF reader and an article kept on the Merkzettel from the article
 * view (the page's article of neu/2024-05-03.files/media.json) are listed under "Favoriten" and
 * removed there.
 */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    @Test
    public void pageBookmarkAndMerkzettelArticleAreListedAndRemovedInFavourites() throws Exception {
        MainActivity main = AppHost.launch().get();
        assertTrue(AppHost.runUntil(StartUpTest::initDone, 60000));
        PdfDocument doc = App.get().getState().getPdfPlaces()
                .findDocumentById(ContentServer.documentId(1101, LocalDate.of(2024, 5, 3), false));
        // Both favourites need the issue bought and downloaded; this reuses HtmlIssueTest's
        // helper.
        HtmlIssueTest.buyAndDownload(doc);

        // the PDF reader: the page's bookmark
        assertTrue(main.openReader(doc, 0, false));
        // openReader only records the started intent; the reader is built from that intent by
        // hand.
        PdfActivity reader = Robolectric.buildActivity(PdfActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
        assertTrue(AppHost.runUntil(() -> reader.getPdfMedia() != null, 10000));
        reader.findViewById(R.id.pdfOverlayBookmarkBtn).performClick();
        reader.findViewById(R.id.pdfSetBookmarkBtn).performClick();
        // the page's article opens in the article view and goes on the Merkzettel
        assertTrue(reader.onPdfMediaClick(reader.getPdfMedia().getMediaForPage(0)));
        PdfAVActivity article = Robolectric.buildActivity(PdfAVActivity.class, shadowOf(reader).getNextStartedActivity())
                .setup().get();
        article.findViewById(R.id.pdfOverlayBookmarkBtn).performClick();
        // The bookmark button turns activated once the article is on the Merkzettel.
        assertTrue(AppHost.runUntil(() -> article.findViewById(R.id.pdfOverlayBookmarkBtn).isActivated(), 10000));

        // Favoriten lists both
        main.findViewById(R.id.menu_btn_favoriten).performClick();
        assertTrue(AppHost.runUntil(() -> main.getCurrentFragment() instanceof FavFragment, 5000));
        RecyclerView list = main.findViewById(R.id.favGrid);
        // Two entries: the page bookmark and the article.
        assertTrue(AppHost.runUntil(() -> list.getAdapter().getItemCount() == 2, 10000));
        String titles = "";
        for (int i = 0; i < 2; i++)
            titles += ((TextView) item(list, i).findViewById(R.id.favItemArticleTitle)).getText() + "|";
        assertTrue(titles, titles.contains("Wochenmarkt zieht auf den Rathausplatz|"));

        // and removes them: delete, mark both, confirm
        main.findViewById(R.id.favDeleteBtn).performClick();
        // In delete mode, a click on a row marks it.
        item(list, 0).performClick();
        item(list, 1).performClick();
        main.findViewById(R.id.favDeleteConfirmBtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.runUntil(() -> list.getAdapter().getItemCount() == 0, 10000));
    }

    /** The list's row at a position, scrolled into view. */
    private static View item(RecyclerView list, int position) throws InterruptedException {
        // Off-screen rows have no view holder, so scroll first.
        list.scrollToPosition(position);
        assertTrue(AppHost.runUntil(() -> list.findViewHolderForAdapterPosition(position) != null, 5000));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
