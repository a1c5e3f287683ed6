package de.brimenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.Uri;
import android.support.v4.media.session.MediaControllerCompat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import de.brimenex.stubs.ContentServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.time.Duration;
import java.time.LocalDate;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A bought PDF issue opens in the PDF reader with its pages and its audio, a tap on page 1's article opens
 * the article view, the search of its overlay finds a word of the issue in the issue's word
 * index, and a page is shared by e-mail as an image.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfReaderTest {

    /** The PDF issue of Neustadt (group 1101) of 2024-05-03 in stubs/content: two pages. */
    private static final int DOC_ID = ContentServer.documentId(1101, LocalDate.of(2024, 5, 3), false);

    @Test
    public void boughtPdfIssueOpensWithItsPagesItsSearchFindsAWordAndAPageIsShared() throws Exception {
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
        // a link under one of the platform's external prefixes (an advert page's) opens in the browser
        assertTrue(reader.handleUrl("https://www.anzeiger.example/shop/abo?aktion=1"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(reader).getNextStartedActivity().getAction());
        View audio = reader.findViewById(R.id.pdfOverlayPlaylistBtn);
        assertTrue("audio", AppHost.runUntil(() -> audio.isEnabled() && audio.getVisibility() == View.VISIBLE, 10000));

        // a tap on page 1's article zone, as drawn, opens the article view (the first tap hides the overlay)
        View pdfView = reader.findViewById(R.id.pdfView);
        View screen = reader.getWindow().getDecorView(); // drawn as the display would (Robolectric draws no frames)
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        RectF zone = reader.getPdfMedia().getMediaForPage(0).get(0).getLastOnScreenRect();
        tap(pdfView, zone.centerX(), zone.centerY());
        tap(pdfView, zone.centerX(), zone.centerY());
        Intent article = shadowOf(reader).getNextStartedActivity();
        assertEquals(PdfAVActivity.class.getName(), article == null ? null : article.getComponent().getClassName());
        // the article view connects to the media service, so its "Vorlesen" reaches the player
        PdfAVActivity articleView = Robolectric.buildActivity(PdfAVActivity.class, article).setup().get();
        assertTrue("media controller", AppHost.runUntil(
                () -> MediaControllerCompat.getMediaController(articleView) != null, 10000));

        reader.showOverlay();
        reader.findViewById(R.id.pdfToolbarButton).performClick();
        reader.findViewById(R.id.pdfOverlaySearchOptionBtn).performClick();
        assertTrue(reader.findViewById(R.id.pdfSearchCloud).isShown());
        ((EditText) reader.findViewById(R.id.pdfSearchEditText)).setText("Heimsieg");
        TextView hits = reader.findViewById(R.id.pdfSearchHitCountText);
        assertTrue("search done", AppHost.runUntil(() -> hits.getText().toString().equals("1 Treffer"), 10000));
        ListView list = reader.findViewById(R.id.pdfSearchListView);
        assertEquals(2, list.getAdapter().getCount()); // the hit and the line that ends the scan

        // the page by e-mail, storage access granted
        shadowOf(reader.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        reader.findViewById(R.id.pdfOverlayShareBtn).performClick();
        reader.findViewById(R.id.pdfSharePageByEmailBtn).performClick();
        AtomicReference<Intent> chooser = new AtomicReference<>();
        assertTrue("chooser", AppHost.runUntil(() -> chooser.updateAndGet(i -> i != null ? i
                : shadowOf(reader).getNextStartedActivity()) != null, 10000));
        Intent send = chooser.get().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        Uri page = send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        assertEquals("content://de.brimenex.android.fileprovider", page.getScheme() + "://" + page.getAuthority());
        try (InputStream image = new FileInputStream(new File(reader.getExternalCacheDir(), page.getLastPathSegment()))) {
            assertEquals(0xFF, image.read()); // a JPEG
            assertEquals(0xD8, image.read());
        }
    }

    /** A finger's tap on the view at (x, y), confirmed once the double-tap time has passed. */
    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
    }
}
