package de.brimenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import com.obnomex.audio.content.P4PAudioContentManager;
import com.obnomex.audio.content.P4PAudioItem;
import com.obnomex.audio.media.AudioPlayer;
import com.obnomex.audio.media.BaseMediaBrowserService;
import com.obnomex.audio.media.MediaSessionCallbackHandler;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import de.brimenex.android.audio.RHPMediaBrowserService;
import java.lang.reflect.Field;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The audio of an opened issue. The HTML reader hands its articles to the media service
 * (startService), which loads the issue's audio list (neu/2024-05-03.audio.json) and sends it back
 * to the reader; the list plays and moves on to the next article.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderAudioTest {

    @Test
    public void openedIssuesAudioListLoadsPlaysAndMovesOn() throws Exception {
        MainActivity main = AppHost.launch().get();
        // App init gets 60 s here, not the 20 s used elsewhere.
        assertTrue(AppHost.runUntil(StartUpTest::initDone, 60000));
        PdfDocument doc = App.get().getState().getPdfPlaces().findDocumentById(HtmlIssueTest.DOC_ID);
        HtmlIssueTest.buyAndDownload(doc);
        HtmlActivity reader = HtmlIssueTest.openReader(main, doc, false);

        // the audio list reaches the reader: its playlist button shows
        View playlist = reader.findViewById(R.id.htmlOverlayPlaylistBtn);
        // The playlist button shows only once the audio list has reached the reader.
        assertTrue(AppHost.runUntil(() -> playlist.getVisibility() == View.VISIBLE, 20000));
        RHPMediaBrowserService service = AppHost.service(RHPMediaBrowserService.class);
        List<P4PAudioItem> items = ((P4PAudioContentManager) service.getContentManager()).getItems(doc.getId());
        // The issue's audio list holds two articles. Items are fetched by the issue's id.
        assertEquals(2, items.size());

        // play from the first article, then next; Robolectric's media session passes no
        // controller command on to its callback, so they go to the service's callback directly
        Field callback = BaseMediaBrowserService.class.getDeclaredField("mMediaSessionHandler");
        callback.setAccessible(true);
        MediaSessionCallbackHandler session = (MediaSessionCallbackHandler) callback.get(service);
        Bundle extras = BaseMediaBrowserService.createPlaybackBundle(items, -2L, true);
        // parentId carries the issue's id, the same key the items were fetched by.
        extras.putInt("parentId", doc.getId());
        session.onPlayFromMediaId(items.get(0).getGuid(), extras);
        AudioPlayer player = BaseMediaBrowserService.getPlayer();
        // Loading counts as well as playing, since playback may still be loading when polled.
        assertTrue(AppHost.runUntil(() -> items.get(0).getGuid().equals(player.getCurrentGuid())
                && (player.isLoading() || player.isPlaying()), 10000));
        session.onSkipToNext();
        // After the skip, the current guid must be the second item's.
        assertTrue(AppHost.runUntil(() -> items.get(1).getGuid().equals(player.getCurrentGuid()), 10000));
    }
}
