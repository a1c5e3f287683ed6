package com.obnomex.audio.content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import com.obnomex.events.EV;
import com.obnomex.events.EvQueueHost;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PStorageManager;
import de.brimenex.android.AppHost;
import de.brimenex.android.audio.RHPMediaBrowserService;
import de.brimenex.stubs.ContentServer;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Audio downloads: an item's audio is fetched to a ".temp" file in the primary storage's
 * .zips folder and renamed on completion; the item then counts as downloaded (kept by the content
 * manager). A failed download leaves no file behind and the item not downloaded. This app's
 * media service turns audio downloads off (RHPMediaBrowserService.supportsDownload), so the
 * download manager is driven directly here.
 */
@RunWith(RobolectricTestRunner.class)
public class P4PAudioContentDownloadManagerTest {

    private final List<String> changes = Collections.synchronizedList(new ArrayList<>());
    private final EvReceiver receiver = (name, data) -> changes.add((String) data);

    @Test
    public void aDownloadThatCompletesAndOneThatFails() throws Exception {
        // A device's external storage is mounted (Robolectric reports it removed); the app's files
        // live there. The storage manager is a singleton and may still name an earlier test's dir.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageState(App.get().getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageState(P4PStorageManager.get().getMainStorage(false).getRootDir(),
                Environment.MEDIA_MOUNTED);
        AppHost.launch();
        EvQueueHost.attachToCurrentApp();
        String server = AppHost.standIns().serverUrl();
        int docId = ContentServer.documentId(1101, LocalDate.parse("2024-05-02"), false);
        P4PAudioContentManager manager = (P4PAudioContentManager) Robolectric.buildService(RHPMediaBrowserService.class)
                .create().get().getContentManager();
        P4PAudioContentDownloadManager downloads = new P4PAudioContentDownloadManager(App.get(), manager);
        EV.register(ContentDownloadManager.EV_DOWNLOADS_CHANGED, receiver);

        P4PAudioItem ok = item(docId, "p1", server + "/audio/file/" + docId + "/2.wav");
        downloads.startDownload(ok);
        assertTrue(AppHost.runUntil(() -> Collections.frequency(changes, ok.getGuid()) == 2, 10_000)); // started, done
        File file = new File(downloads.getDownloadUri(ok).getPath());
        try (InputStream in = new URL(ok.getContentUrl().toString()).openStream()) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(file.toPath()));
        }
        assertFalse(new File(downloads.getTempDownloadUri(ok).getPath()).exists());
        assertSame(ok, manager.findItem(ok.getGuid(), null));

        P4PAudioItem missing = item(docId, "p9", server + "/audio/file/" + docId + "/9.wav");
        downloads.startDownload(missing);
        assertTrue(AppHost.runUntil(() -> Collections.frequency(changes, missing.getGuid()) == 2, 10_000)); // started, failed
        assertFalse(new File(downloads.getDownloadUri(missing).getPath()).exists());
        assertFalse(new File(downloads.getTempDownloadUri(missing).getPath()).exists());
        assertNull(manager.findItem(missing.getGuid(), null));

        // The completed download is kept across a restart, the failed one is not.
        P4PAudioContentManager reloaded = (P4PAudioContentManager) Robolectric.buildService(RHPMediaBrowserService.class)
                .create().get().getContentManager();
        assertEquals(ok.getGuid(), reloaded.findItem(ok.getGuid(), null).getGuid());
        assertNull(reloaded.findItem(missing.getGuid(), null));
    }

    /** An entry of an issue's audio list as the content server gives it. */
    private static P4PAudioItem item(int docId, String article, String url) throws Exception {
        return new P4PAudioItem(new JSONObject().put("title", article).put("url", url).put("docId", docId)
                .put("articleIds", new JSONArray().put(docId + "_" + article)));
    }
}
