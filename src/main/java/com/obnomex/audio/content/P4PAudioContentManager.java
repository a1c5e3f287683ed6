/*
 * Keeps the audio items fetched for each PDF document in a map keyed by document id, plus a
 * separate list of items marked as downloaded, and persists both as two binary slots of an
 * encrypted storage. update() runs a background task that downloads a JSON item list for one
 * document, stores it in the map, refreshes matching downloaded entries, saves, and broadcasts a
 * short JSON form of the items within the app package. Lookups such as findItem and
 * getDownloadeditems search the map first and then the downloaded list. Marking an item as
 * downloaded or not can also grant or revoke local document access through the subscription model,
 * and granting also registers the document in the archive.
 */
package com.obnomex.audio.content;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.annotation.Nullable;

import com.obnomex.audio.content.search.LocalSearchTask;
import com.obnomex.audio.content.search.SearchTask;
import com.obnomex.audio.content.search.TMGSSearchTask;
import com.obnomex.audio.media.PlayableItem;
import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.model.AboModel;
import com.obnomex.p4p.model.ArchiveModel;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4p.pdfmedia.PdfMediaManager;
import com.obnomex.p4p.tmgs.TMGSManager;
import com.obnomex.util.CryptedStorage;
import com.obnomex.util.HttpHelper;
import com.obnomex.util.download.zip.ZipDir;
import com.obnomex.util.download.zip.ZipDlManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

public class P4PAudioContentManager extends ContentManager {

    /**
     * Document id mapped to its sorted item list, created as a ConcurrentHashMap in the
     * constructor; load() does not restore documents stored with zero items.
     */
    private Map<Integer, List<P4PAudioItem>> itemsByDocId;
    /**
     * Items marked as downloaded; null until the first mark or a load that finds slot 2, and
     * entries may be swapped for fresher instances by refreshDownloadedItems.
     */
    private List<PlayableItem> downloadedItems;

    /**
     * Prefix of the broadcast action, joined with the receiver's action suffix when content is
     * sent.
     */
    private String appPackage;
    private ItemStorage storage;
    public static final String EV_CONTENT_UPDATE_STARTED = "ContentUpdateStarted";
    public static final String EV_CONTENT_UPDATE_FINISHED = "ContentUpdateFinished";

    /**
     * Serializes the outer manager's state into the encrypted container's binary slots: slot 1
     * holds the per-document lists and slot 2 holds the downloaded list.
     */
    class ItemStorage extends CryptedStorage{
        public ItemStorage(String filename, byte[] invalid_signature) {
            super(filename, invalid_signature);
        }

        @Override
        public synchronized boolean save() {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);

                // Slot 1 layout is doc count, then for each doc its id, item count and one UTF
                // string of JSON per item; for example {7:[a,b]} becomes 1, 7, 2, json(a),
                // json(b), and a null or empty list is written with count 0.
                dos.writeInt(itemsByDocId.size());
                for(Integer docId : itemsByDocId.keySet()) {
                    dos.writeInt(docId);
                    List<P4PAudioItem> lst = itemsByDocId.get(docId);
                    if (lst == null || lst.size() == 0) {
                        dos.writeInt(0);
                        continue;
                    }

                    dos.writeInt(lst.size());
                    for(P4PAudioItem item : lst) {
                        dos.writeUTF(item.toJSONObject().toString());
                    }
                }

                setBin(1, baos.toByteArray());

                baos = new ByteArrayOutputStream();
                dos = new DataOutputStream(baos);
                // Slot 2 layout is the item count followed by one JSON string per item; a null
                // list is written as count 0.
                if(downloadedItems == null || downloadedItems.size() == 0) {
                    dos.writeInt(0);
                }else{
                    dos.writeInt(downloadedItems.size());
                    for(PlayableItem item : downloadedItems) {
                        dos.writeUTF(item.toJSONObject().toString());
                    }
                }

                setBin(2, baos.toByteArray());
                // setBin only stages the slots and the container's own save writes them out; any
                // error, including a JSON string longer than writeUTF's 65535-byte limit, makes
                // save return false.
                return super.save();
            }catch(Throwable ex) {
                return false;
            }
        }

        @Override
        public synchronized boolean load() {
            // The container must load first so getBin can return stored slots; a missing slot
            // leaves the matching in-memory state as it was.
            if(!super.load()) return false;

            try {
                byte[] found = null;
                if((found = getBin(1)) != null) {
                    // The map is cleared only when slot 1 exists, so lists already in memory
                    // survive a load without it.
                    itemsByDocId.clear();

                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(found));
                    int docIdCount = dis.readInt();
                    for(int i = 0; i < docIdCount; i++) {
                        int docId = dis.readInt();
                        // The document is looked up in the current state's PDF places first, then
                        // in the archive, and may stay null; items are still built with it.
                        PdfDocument document = App.get().getState() != null && App.get().getState().getPdfPlaces() != null ?
                                App.get().getState().getPdfPlaces().findDocumentById(docId) : null;
                        if (document == null && App.get().archive() != null) {
                            document = App.get().archive().getDocument(docId);
                        }

                        PdfMedia media = null;
                        // Media lookup failures are swallowed, leaving this document's items
                        // without a content resolver.
                        try {
                            if (PdfMediaManager.get() == null)
                                PdfMediaManager.init(ZipDlManager.get().getBaseDir());
                            media = PdfMediaManager.get().getMedia(document);
                        } catch (Throwable ignore) {}

                        P4PAudioItemContentResolver contentResolver = null;
                        if (media != null) {
                            contentResolver = new P4PAudioItemContentResolver(media, document.getId());
                        }

                        List<P4PAudioItem> audioItems = new ArrayList<>();

                        int elementCount = dis.readInt();
                        for(int j = 0; j < elementCount; j++) {
                            String e = dis.readUTF();
                            JSONObject jsonObj = new JSONObject(e);

                            audioItems.add(new P4PAudioItem(jsonObj, document, contentResolver));
                        }

                        // Documents stored with zero items are skipped, so they do not come back
                        // as empty entries.
                        if(audioItems.size() > 0) itemsByDocId.put(docId, audioItems);
                    }
                }

                if((found = getBin(2)) != null) {
                    // Restored downloaded items are built without a document or resolver and
                    // replace any list already in memory.
                    downloadedItems = new ArrayList<>();

                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(found));
                    int elementCount = dis.readInt();
                    for(int j = 0; j < elementCount; j++) {
                        String e = dis.readUTF();
                        JSONObject jsonObj = new JSONObject(e);

                        P4PAudioItem item = new P4PAudioItem(jsonObj);
                        downloadedItems.add(item);
                    }
                }

                return true;
            }catch(Throwable ex) {
                return false;
            }
        }
    }

    /**
     * startet nen task und setzt global das updatestarted
     */
    private class DocumentUpdateTask extends AsyncTask<PdfDocument, List<P4PAudioItem>, Void>{
        /**
         * Resolver shared by all documents of one run; if null it is created from the first
         * fetched document's media, and it is unloaded from the media browser service when the run
         * ends.
         */
        private P4PAudioItemContentResolver resolver;

        public DocumentUpdateTask(@Nullable P4PAudioItemContentResolver resolver) {
            this.resolver = resolver;
        }

        @Override
        protected Void doInBackground(PdfDocument... pdfDocuments) {
            if(pdfDocuments == null) return null;

            for(PdfDocument doc : pdfDocuments) {
                try {
                    int docId = doc.getId();

                    // A missing state, main JSON or p4pAudio base URL returns from the whole run,
                    // so later documents are not fetched either.
                    if(App.get().getState() == null || App.get().getState().getMainJSON() == null) return null;
                    String urlPart = App.get().getState().getMainJSON().getParameter("p4pAudio");
                    if(urlPart == null || urlPart.length() == 0) return null;

                    // For example, base "X/" with company app id 12 and document 345 gives
                    // X/download/list_v2/12/345.
                    String tmpUrl = urlPart + "download/list_v2/" + C.get.getCompanyAppId() + "/" + doc.getId();
                    List<P4PAudioItem> items = new ArrayList<>();
                    HttpHelper.Response<String> response = HttpHelper.RequestGet(tmpUrl);
                    // A null or non-OK response leaves this document's stored list unchanged.
                    if(response != null && response.httpOK()) {
                        if (resolver == null) {
                            PdfMedia media = null;
                            try {
                                if (PdfMediaManager.get() == null)
                                    PdfMediaManager.init(ZipDlManager.get().getBaseDir());
                                media = PdfMediaManager.get().getMedia(doc);
                            } catch (Throwable ignore) {}

                            // The resolver may be created with null media when the lookup failed.
                            resolver = new P4PAudioItemContentResolver(media, doc.getId());
                        }

                        JSONArray array = new JSONArray(response.getContent());
                        for(int i=0; i<array.length(); i++) {
                            JSONObject jsonObject = array.optJSONObject(i);

                            P4PAudioItem item = new P4PAudioItem(jsonObject, doc, resolver);
                            items.add(item);
                        }

                        // Sorting happens before the list is stored, so every reader sees the
                        // resolver's order.
                        resolver.sort(items);

                        // The map is written from the background thread; it is a concurrent map,
                        // so other methods can read it without locking.
                        itemsByDocId.put(docId, items);
                        // Runs before save so updated downloaded entries are persisted in the same
                        // write.
                        refreshDownloadedItems(P4PAudioContentManager.this, items);
                        save();
                        // Hands the list to onProgressUpdate on the main thread, where it is
                        // broadcast.
                        this.publishProgress(items);
                    }
                }catch(Throwable ignore){}
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(List<P4PAudioItem>... values) {
            super.onProgressUpdate(values);
            if (values == null) return;

            for(List<P4PAudioItem> lst :values) {
                try {
                    JSONArray array = new JSONArray();
                    for (P4PAudioItem item : lst) {
                        array.put(item.toShortJSONObject());
                    }

                    // The action is appPackage plus the receiver's suffix, which the receiver
                    // matches with endsWith; setPackage limits delivery to this app.
                    Intent broadcastIntent = new Intent(appPackage + P4PAudioContentReceiver.P4P_AUDIO_CONTENT_RECEIVED);
                    broadcastIntent.setPackage(mContext.getPackageName());
                    broadcastIntent.putExtra(P4PAudioContentReceiver.EXTRAS_P4P_AUDIO_JSON_CONTENT, array.toString());
                    mContext.sendBroadcast(broadcastIntent);
                }catch(Throwable ignore) {}
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            EV.postMultiProcess(EV_CONTENT_UPDATE_STARTED, null);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            EV.postMultiProcess(EV_CONTENT_UPDATE_FINISHED, null);
            // The finished event and the resolver unload happen once per run, after all documents.
            P4PMediaBrowserService.unloadContentResolver(resolver);
        }
    }

    /**
     * Nothing is read from storage here; callers must call load() to restore saved items.
     */
    public P4PAudioContentManager(Context context, String appPackage, String cryptFileName, byte[] invalidSignature) {
        super(context);
        this.appPackage = appPackage;
        itemsByDocId = new ConcurrentHashMap<>();

        storage = new ItemStorage(cryptFileName, invalidSignature);
    }

    /**
     * refresh downloaded items (local instances).. in order to mark them as downloaded
     * or to update play times
     */
    static void refreshDownloadedItems(P4PAudioContentManager instance, List<P4PAudioItem> updated) {
        if(instance.downloadedItems == null) return;
        boolean changed = false;
        for(int i=0; i<instance.downloadedItems.size(); i++) {
            PlayableItem item = instance.downloadedItems.get(i);
            int index = updated.indexOf(item);
            if(index != -1) {
                P4PAudioItem newItem = updated.get(index);
                if(!newItem.equalsContent(item)) {
                    changed = true;
                    instance.downloadedItems.set(i, newItem);
                }
            }
        }

        if(changed)
            EV.postMultiProcess("ev_downloads_changed", null);
    }

    @Override
    protected SearchTask createSearchTask(){
        if(TMGSManager.get() != null) return new TMGSSearchTask(this);
        else return new LocalSearchTask(this);
    }

    @Override
    public Executor getSearchTaskExecutor(){
        if(TMGSManager.get() != null) return TMGSManager.get().getExecutor();
        else return App.getP4PTaskExecutor();
    }

    /**
     * Returns null for a document that was never fetched or loaded.
     */
    public List<P4PAudioItem> getItems(int docId) {
        return itemsByDocId.get(docId);
    }

    @Override
    public PlayableItem findItem(String guid, @Nullable Integer parentId) {
        if(guid == null || guid.length() == 0) return null;

        for(Integer docId : itemsByDocId.keySet()) {
            List<P4PAudioItem> items = itemsByDocId.get(docId);

            for(P4PAudioItem item : items) {
                if(!item.hasArticleId(guid)) continue;
                if(parentId != null && !parentId.equals(item.getParentId())) continue;
                return item;
            }
        }

        if(downloadedItems != null) {
            for (PlayableItem item : downloadedItems) {
                if(guid.equalsIgnoreCase(item.getGuid())) return item;
                if(item instanceof P4PAudioItem) {
                    if(((P4PAudioItem) item).hasArticleId(guid))
                        return item;
                }
            }
        }

        return null;
    }

    @Override
    public List<PlayableItem> getDownloadeditems() {
        List<PlayableItem> result = new ArrayList<>();
        for(Integer docId : itemsByDocId.keySet()) {
            List<P4PAudioItem> items = itemsByDocId.get(docId);
            for(P4PAudioItem item : items) {
                if(item.isDownloaded() && !result.contains(item)) result.add(item);
            }
        }

        if(downloadedItems != null) {
            for(PlayableItem item : downloadedItems) {
                if(!item.isDownloaded()) continue;
                if(result.contains(item)) continue; //this item has been found in our normal doc items, it is already in the collection
                result.add(item);
            }
        }

        return result;
    }

    @Override
    protected void addLocalAccess(Object parent) {
        if(parent instanceof PdfDocument) {
            AboModel aboModel = App.get().abo();
            PdfDocument document = (PdfDocument)parent;
            if(aboModel != null && !aboModel.hasLocalDocAccess(document)) {
                if(aboModel.hasTmpDocAccess(document)
                        || aboModel.hasValidPrintAbo(document.getGroup(), Settings.get().getTime())) {
                    aboModel.addLocalDocAccess(document);
                }
            }

            ArchiveModel archive = App.get().archive();
            if(archive != null)
                archive.addDocument(document, false);
        }
    }

    @Override
    protected void removeLocalAccess(Object parent) {
        if(parent instanceof PdfDocument) {
            AboModel aboModel = App.get().abo();
            PdfDocument document = (PdfDocument)parent;
            if(aboModel != null && aboModel.hasLocalDocAccess(document)) {
                boolean denyAccess = true;
                if(document != null) {
                    ZipDir dir = App.get().getZipDirForDoc(document);
                    if(dir == null || dir.getStatus() != 0){
                        denyAccess = false;
                    }
                }
                if(denyAccess) {
                    aboModel.revokeLocalDocAccess(document);
                }
            }
        }
    }

    @Override
    public void markItemAsDownloaded(PlayableItem item, boolean downloaded, boolean addRemoveDocAccess) {
        if(item == null) return;

        if(downloaded) {
            if(downloadedItems == null) downloadedItems = new ArrayList<>();
            if(!downloadedItems.contains(item)) {
                downloadedItems.add(item);

                if(addRemoveDocAccess) {
                    save();
                    addLocalAccess(item.getParent());
                }
            }
        }else if(downloadedItems != null){
            downloadedItems.remove(item);

            if(addRemoveDocAccess) {
                save();
                removeLocalAccess(item.getParent());
            }
        }
    }

    @Override
    public boolean save() {
        return storage.save();
    }

    @Override
    public boolean load() {
        return storage.load();
    }

    /**
     * Runs on the shared P4P executor rather than the AsyncTask default; a null resolver is built
     * from the document's media once its list has been fetched.
     */
    public void update(PdfDocument document, @Nullable P4PAudioItemContentResolver resolver) {
        new DocumentUpdateTask(resolver).executeOnExecutor(App.getP4PTaskExecutor(), document);
    }
}
