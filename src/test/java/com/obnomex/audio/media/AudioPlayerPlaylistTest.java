package com.obnomex.audio.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.MediaDescriptionCompat;
import com.google.android.exoplayer2.MediaItem;
import com.obnomex.audio.content.P4PAudioContentManager;
import com.obnomex.audio.content.P4PAudioItem;
import com.obnomex.audio.content.P4PAudioItemContentResolver;
import com.obnomex.audio.content.P4PAudioItemContentResolver.P4PAudioItemContent;
import com.obnomex.audio.content.P4PMediaBrowserService;
import com.obnomex.audio.content.playliststorage.SharedPreferencesPlaylistStorage;
import com.obnomex.p4p.App;
import de.brimenex.android.AppHost;
import de.brimenex.android.audio.RHPMediaBrowserService;
import de.brimenex.stubs.ContentServer;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The playlist: while an issue's audio plays, the user queues articles, drags them into
 * another order and swipes them away (the player screen sends these as media session queue
 * commands); the queue is published on the session and stored per issue, and comes back when
 * the issue's audio is played again after a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerPlaylistTest {

    private int docId;
    private List<P4PAudioItem> items;
    private final List<RHPMediaBrowserService> services = new ArrayList<>(); // the handlers hold them weakly
    private MediaSessionCallbackHandler session;

    @Before
    public void playAnIssuesAudio() throws Exception {
        AppHost.launch();
        docId = ContentServer.documentId(1101, LocalDate.parse("2024-05-02"), true);
        assertTrue(AppHost.runUntil(() -> App.get().getState() != null && App.get().getState().getPdfPlaces() != null
                && App.get().getState().getPdfPlaces().findDocumentById(docId) != null, 60_000));
        session = startService().mMediaSessionHandler;
        session.onPlayFromMediaId(guid(0), playback());
        AppHost.runUntil(() -> false, 200);
    }

    @Test
    public void queuedItemsCanBeAddedReorderedRemovedAndComeBackAfterARestart() throws Exception {
        String a = guid(0), b = guid(1), c = guid(2);
        session.onAddQueueItem(description(c));
        session.onAddQueueItem(description(b));
        assertQueue(c, b);
        session.onAddQueueItem(description(b), 0); // dragged to the top
        assertQueue(b, c);
        session.onRemoveQueueItem(description(c)); // swiped away
        assertQueue(b);

        // The media service starts anew (a new player) and plays the issue's audio again: the
        // stored queue is back.
        startService().mMediaSessionHandler.onPlayFromMediaId(a, playback());
        AppHost.runUntil(() -> false, 200);
        assertQueue(b);
    }

    @Test
    public void theIssuesLastArticleCanBeQueuedAndRemoved() {
        String b = guid(1), d = guid(3);
        session.onAddQueueItem(description(d));
        assertQueue(d);
        session.onAddQueueItem(description(b));
        assertQueue(d, b);
        session.onRemoveQueueItem(description(b));
        assertQueue(d);
        session.onRemoveQueueItem(description(d));
        assertQueue();
    }

    @Test
    public void theChosenArticleOrListPlaysFromWhereItBegins() throws Exception {
        // Another article chosen while the issue's last one plays starts.
        session.onPlayFromMediaId(guid(3), playback());
        AppHost.runUntil(() -> false, 200);
        session.onPlayFromMediaId(guid(1), playback());
        AppHost.runUntil(() -> false, 200);
        assertEquals(guid(1), BaseMediaBrowserService.getPlayer().getCurrentGuid());

        // The playlist button hands over a shorter list while the issue plays: it starts at its
        // first item.
        Bundle list = BaseMediaBrowserService.createPlaybackBundle(items.subList(3, 4), -1L, false);
        list.putInt("parentId", docId);
        session.onPrepareFromMediaId(MediaSessionCallbackHandler.PREPARE_FOR_PLAYLIST_WITHOUT_PLAYER, list);
        assertEquals(guid(3), BaseMediaBrowserService.getPlayer().getCurrentGuid());
    }

    /** A media service that has the issue's audio list, with a player of its own. */
    private RHPMediaBrowserService startService() throws Exception {
        // The player is static and outlives a service; drop the one of the service AppHost bound.
        BaseMediaBrowserService.mPlayer = null;
        List<P4PAudioItemContent> articles = new ArrayList<>();
        for (String id : new String[] {"p1", "p2", "p3", "p4"})
            articles.add(new P4PAudioItemContent(docId + "_" + id, id, null, null, "Lokales", null));
        String resolverId = P4PMediaBrowserService.loadContentResolver(new P4PAudioItemContentResolver(articles, "reader"));
        Intent open = new Intent(App.get(), RHPMediaBrowserService.class)
                .setAction("de.brimenex.android.p4pmediabrowser.action.UPDATE_DOCUMENT")
                .putExtra("documentId", docId).putExtra("contentResolverId", resolverId);
        RHPMediaBrowserService service = Robolectric.buildService(RHPMediaBrowserService.class, open)
                .create().startCommand(0, 1).get();
        P4PAudioContentManager manager = (P4PAudioContentManager) service.getContentManager();
        assertTrue(AppHost.runUntil(() -> manager.getItems(docId) != null && manager.getItems(docId).size() == 4, 10_000));
        items = manager.getItems(docId);
        services.add(service);
        return service;
    }

    private String guid(int i) {
        return items.get(i).getGuid();
    }

    private Bundle playback() {
        Bundle extras = BaseMediaBrowserService.createPlaybackBundle(items, 0, false);
        extras.putInt("parentId", docId);
        return extras;
    }

    private static MediaDescriptionCompat description(String guid) {
        return new MediaDescriptionCompat.Builder().setMediaId(guid).build();
    }

    /** The player's queue (what the service publishes on the session) and the stored playlist. */
    private void assertQueue(String... guids) {
        List<String> queue = new ArrayList<>();
        for (MediaItem q : BaseMediaBrowserService.getPlayer().getQueuedItems())
            queue.add(q.mediaId);
        assertEquals(List.of(guids), queue);
        assertEquals(List.of(guids), new SharedPreferencesPlaylistStorage(App.get()).getPlaylist(docId));
    }
}
