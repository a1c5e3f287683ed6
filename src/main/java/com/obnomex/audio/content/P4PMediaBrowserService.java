/*
 * Audio browsing service that plugs the P4P content, download and tracking managers into
 * BaseMediaBrowserService and answers two intents. An update intent can stop playback and refresh
 * the content manager for a document. It also fills missing texts of queued items from a content
 * resolver that callers registered earlier through loadContentResolver and named by its guid. A
 * get-items intent sends the document's items back as a JSON broadcast. Subclasses decide through
 * supportsDownload whether real downloads are offered.
 */
package com.obnomex.audio.content;

import app.common.shared.util.PdfPlacesProvider;

import android.content.Context;
import android.content.Intent;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;

import com.obnomex.audio.content.tracking.AudioTimeTracker;
import com.obnomex.audio.content.tracking.P4PLifeAudioTimeTracker;
import com.obnomex.audio.media.BaseMediaBrowserService;
import com.obnomex.audio.media.PlayableItem;
import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.model.PdfDocument;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public abstract class P4PMediaBrowserService extends BaseMediaBrowserService {

    /**
     * Remembers the last document an unload was requested for, so repeated unload requests for the
     * same document stop the player only once.
     */
    private int lastUnloadedDocumentId = -1;

    public static final String EXTRA_CONTENT_RESOLVER_ID = "contentResolverId";
    public static final String EXTRA_DOCUMENT_ID = "documentId";
    public static final String EXTRA_UNLOAD_PLAYER = "unloadPlayer";
    public static final String METADATA_KEY_ARTICLE_ID = "android.media.metadata.ARTICLE_ID";
    public static final String P4P_MEDIA_BROWSER_UPDATE_DOCUMENT = ".p4pmediabrowser.action.UPDATE_DOCUMENT";
    public static final String P4P_MEDIA_BROWSER_GET_ITEMS = ".p4pmediabrowser.action.GET_ITEMS";

    /**
     * Static registry shared across the process; entries stay until unloadContentResolver removes
     * them.
     */
    private static List<P4PAudioItemContentResolver> loadedResolvers = new ArrayList<>();

    public static String loadContentResolver(@NonNull P4PAudioItemContentResolver contentResolver) {
        // contains relies on the resolver's guid-based equals, so a second resolver with the same
        // guid is not added and the first one stays registered. The returned guid is the value
        // callers put into EXTRA_CONTENT_RESOLVER_ID.
        if(!loadedResolvers.contains(contentResolver))
            loadedResolvers.add(contentResolver);
        return contentResolver.getGuid();
    }

    public static void unloadContentResolver(@NonNull P4PAudioItemContentResolver contentResolver) {
        loadedResolvers.remove(contentResolver);
    }

    @Override
    public ContentDownloadManager createContentDownloadManager(Context context) {
        if(supportsDownload())
            return new P4PAudioContentDownloadManager(context, getContentManager());

        return new DisabledContentDownloadManager(context, getContentManager());
    }

    @Override
    public ContentManager createContentManager(Context context) {
        String accountIdentifier = Settings.getDeviceIdentifier();
        String file = Settings.genDeviceSpecificFileName("p4p_audio", "content_manager");
        // The state file lives in the app's external files directory under a device-specific name,
        // and the last argument is built from a string that includes the device identifier.
        file = new File(context.getApplicationContext().getExternalFilesDir(null), file).getAbsolutePath();
        return new P4PAudioContentManager(context, getApplicationId(), file, C.get.ARCHIVE_STORE_SK("p4p_audio"+accountIdentifier));
    }

    @Override
    public AudioTimeTracker createTimeTracker(@NonNull BaseMediaBrowserService service) {
        return new P4PLifeAudioTimeTracker(service);
    }

    @Override
    public void customizeMetadata(MediaMetadataCompat.Builder metaBuilder, PlayableItem item) {
        super.customizeMetadata(metaBuilder, item);
        // Only P4PAudioItem entries get the article id key, set to their guid; other items keep
        // just the base metadata.
        if(item instanceof P4PAudioItem)
            metaBuilder.putString(METADATA_KEY_ARTICLE_ID, ((P4PAudioItem)item).getGuid());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Actions are matched by suffix, so any prefix in front of the constant is accepted.
        if(intent != null && intent.getAction() != null && intent.getAction().endsWith(P4P_MEDIA_BROWSER_UPDATE_DOCUMENT)) {
            int documentId = intent.getExtras().getInt(EXTRA_DOCUMENT_ID, -1);
            boolean unloadPlayer = intent.getExtras().getBoolean(EXTRA_UNLOAD_PLAYER, false);

            if(unloadPlayer) {

                // Stops only when the document differs from the last unloaded one;
                // lastUnloadedDocumentId is updated even when no player exists.
                if(getPlayer() != null && documentId != lastUnloadedDocumentId) {
                    getPlayer().stop(true, 1);
                    setMediaPlaybackState(PlaybackStateCompat.STATE_STOPPED);
                }

                lastUnloadedDocumentId = documentId;
            }

            String contentResolverId = intent.getExtras().getString(EXTRA_CONTENT_RESOLVER_ID);
            P4PAudioItemContentResolver contentResolver = null;
            // The resolver is looked up by guid, ignoring case, among those registered through
            // loadContentResolver. An unknown id leaves it null, and the document update still
            // runs.
            if(contentResolverId != null) {
                for(P4PAudioItemContentResolver resolver : loadedResolvers) {
                    if(resolver.getGuid().equalsIgnoreCase(contentResolverId)) {
                        contentResolver = resolver;
                        break;
                    }
                }
            }

            if(documentId > -1) {
                P4PAudioContentManager contentManager = (P4PAudioContentManager) getContentManager();

                PdfDocument document = null;

                // Document lookup tries the current PDF places first and the archive second, the
                // same order P4PAudioItem uses.
                if(App.get().getState() != null
                        && PdfPlacesProvider.getPdfPlaces() != null)
                    document = App.get().getState().getPdfPlaces().findDocumentById(documentId);

                if(document == null
                        && App.get().archive() != null)
                    document = App.get().archive().getDocument(documentId);

                if(document != null) {
                    contentManager.update(document, contentResolver);
                }
            }

            // Only items missing any of title, subtitle, teaser or ressort are re-resolved, and
            // loadContent changes them only when the resolver has an entry with the item's guid.
            // The changed-item event is posted only for the item currently playing.
            if(contentResolver != null && mPlayer != null && mPlayer.getAllItems() != null && mPlayer.getAllItems().size() > 0) {
                // Starting content resolution
                String currentItem = mPlayer.getCurrentGuid();
                for(PlayableItem item : mPlayer.getAllItems()) {
                    if(item instanceof P4PAudioItem) {
                        P4PAudioItem p4pItem = (P4PAudioItem)item;
                        if(p4pItem.getTeaser() == null || p4pItem.getTeaser().length() == 0 || p4pItem.getSubtitle() == null || p4pItem.getSubtitle().length() == 0 || p4pItem.getRessort() == null || p4pItem.getRessort().length() == 0 || p4pItem.getTitle() == null || p4pItem.getTitle().length() == 0) {
                            // Doc auflösen
                            ((P4PAudioItem) item).loadContent(contentResolver, p4pItem.getGuid());
                            if(currentItem.equalsIgnoreCase(p4pItem.getGuid()))
                                EV.postMultiProcess("evAudioPlayerItemChanged", p4pItem.getGuid()); // Fire player changed event to render caption changes if necessary
                        }
                    }
                }
            }
        } else if(intent != null && intent.getAction() != null && intent.getAction().endsWith(P4P_MEDIA_BROWSER_GET_ITEMS)) {
            int documentId = intent.getExtras().getInt(EXTRA_DOCUMENT_ID, -1);

            if(documentId > -1) {
                P4PAudioContentManager contentManager = (P4PAudioContentManager) getContentManager();

                // Items are serialized in short form, without display texts, and broadcast under
                // the application id plus ".p4paudio.CONTENT_RECEIVED" with the array as a string
                // extra. Any exception drops the broadcast.
                List<P4PAudioItem> items = contentManager.getItems(documentId);

                if(items != null) {
                    try {
                        JSONArray array = new JSONArray();
                        for(P4PAudioItem item : items) {
                            array.put(item.toShortJSONObject());
                        }

                        Intent intent2 = new Intent(getApplicationId()+".p4paudio.CONTENT_RECEIVED");
                        intent2.putExtra("p4paudio.content", array.toString());

                        sendBroadcast(intent2);

                    } catch (Throwable t) {
                        // XXX Ignore
                    }
                }
            }
        }
        // Both handled actions and any other intent are still passed on to the base service.
        return super.onStartCommand(intent, flags, startId);
    }

    protected abstract boolean supportsDownload();


}
