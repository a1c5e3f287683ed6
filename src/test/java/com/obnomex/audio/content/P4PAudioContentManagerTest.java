package com.obnomex.audio.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.obnomex.audio.content.P4PAudioItemContentResolver.P4PAudioItemContent;
import com.obnomex.p4p.App;
import de.brimenex.android.AppHost;
import de.brimenex.android.audio.RHPMediaBrowserService;
import de.brimenex.stubs.ContentServer;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The audio list of an issue: a reader hands the media service the issue's articles (a
 * content resolver) and the document id; the service fetches the issue's audio list from the
 * content server and keeps it as items in the reader's article order, matched by article id,
 * and sends it to the reader.
 * Sample: neu/2024-05-02.audio.json (articles p2, p1, p3 without title, p4).
 */
@RunWith(RobolectricTestRunner.class)
public class P4PAudioContentManagerTest {

    @Test
    public void anIssuesAudioListBecomesItemsInArticleOrderAndIsKeptAcrossRestarts() throws Exception {
        AppHost.launch();
        int docId = ContentServer.documentId(1101, LocalDate.parse("2024-05-02"), true);
        assertTrue(AppHost.runUntil(() -> App.get().getState() != null && App.get().getState().getPdfPlaces() != null
                && App.get().getState().getPdfPlaces().findDocumentById(docId) != null, 60_000));

        // As the HTML reader does: register its articles, then name them in the update request.
        List<P4PAudioItemContent> articles = new ArrayList<>();
        articles.add(new P4PAudioItemContent(docId + "_p1", "Freibad", null, null, "Titelseite", null));
        articles.add(new P4PAudioItemContent(docId + "_p3", "Kinderfest im Park", "Feste", "Am Sonntag ab 11 Uhr.", "Titelseite", null));
        articles.add(new P4PAudioItemContent(docId + "_p2", "Radwege", null, null, "Verkehr", null));
        String resolverId = P4PMediaBrowserService.loadContentResolver(new P4PAudioItemContentResolver(articles, "reader"));
        Intent open = new Intent(App.get(), RHPMediaBrowserService.class)
                .setAction("de.brimenex.android.p4pmediabrowser.action.UPDATE_DOCUMENT")
                .putExtra("documentId", docId).putExtra("contentResolverId", resolverId);
        RHPMediaBrowserService service = Robolectric.buildService(RHPMediaBrowserService.class, open)
                .create().startCommand(0, 1).get();
        P4PAudioContentManager manager = (P4PAudioContentManager) service.getContentManager();
        // Once stored, the list goes out to the reader as a broadcast.
        assertTrue(AppHost.runUntil(() -> contentBroadcast() != null, 10_000));
        assertEquals(3, new JSONArray(contentBroadcast().getStringExtra(P4PAudioContentReceiver.EXTRAS_P4P_AUDIO_JSON_CONTENT)).length());

        // In the reader's order; p4 (no such article in the reader) is left out.
        List<P4PAudioItem> items = manager.getItems(docId);
        assertEquals(3, items.size());
        P4PAudioItem freibad = items.get(0), kinderfest = items.get(1), radwege = items.get(2);
        assertEquals(docId + "_p1", freibad.getGuid());
        assertEquals("Freibad öffnet früher", freibad.getTitle());
        assertEquals("Freizeit", freibad.getSubtitle());
        assertEquals("Ab Mai wird geschwommen.", freibad.getTeaser());
        assertEquals("Lokales", freibad.getRessort());
        assertEquals(docId, freibad.getParentId());
        assertEquals("Neustadt", freibad.getParentName());
        assertEquals(AppHost.standIns().serverUrl() + "/audio/file/" + docId + "/2.wav", freibad.getContentUrl().toString());
        // An entry without a title takes its texts from the reader's article.
        assertEquals("Kinderfest im Park", kinderfest.getTitle());
        assertEquals("Feste", kinderfest.getSubtitle());
        assertEquals("Titelseite", kinderfest.getRessort());
        assertEquals(docId + "_p2", radwege.getGuid());
        // The reader finds the audio of an article by the article's id.
        assertSame(kinderfest, manager.findItem(docId + "_p3", docId));
        assertNull(manager.findItem(docId + "_p4", docId));

        // A new service (the app restarted) loads the items from its store.
        P4PAudioContentManager reloaded = (P4PAudioContentManager) Robolectric.buildService(RHPMediaBrowserService.class)
                .create().get().getContentManager();
        assertNotNull(reloaded.getItems(docId));
        assertEquals(3, reloaded.getItems(docId).size());
        assertEquals("Kinderfest im Park", reloaded.findItem(docId + "_p3", docId).getTitle());
    }

    private static Intent contentBroadcast() {
        for (Intent i : shadowOf(App.get()).getBroadcastIntents())
            if (i.getAction() != null && i.getAction().endsWith(P4PAudioContentReceiver.P4P_AUDIO_CONTENT_RECEIVED))
                return i;
        return null;
    }
}
