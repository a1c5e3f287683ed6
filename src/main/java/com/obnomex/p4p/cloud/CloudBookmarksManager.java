/*
 * Stores reading bookmarks and last-read positions in a cloud store, both as key-value entries
 * with keys built from the format strings below and as cloud files that carry metadata. init
 * creates one static instance through a replaceable factory, choosing an in-process or a
 * service-backed variant, and callers reach it through get(). Reads gather CloudManager's values
 * and files, turn each into a CloudBookmark through the factory, drop any without a pdf document
 * group, and sort by latest timestamp. Most methods first check CloudManager.isInitialized and
 * catch failures, returning an empty or default result. Cloud manager events are turned into an
 * "evBookmarksUpdated" event.
 */
package com.obnomex.p4p.cloud;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.C;
import com.obnomex.p4p.GlobalAppMonitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The constructor is protected, so only this class, subclasses and the factory create instances.
 * Implementing EvReceiver lets cloud manager events reach uiEvent.
 */
public class CloudBookmarksManager implements EvReceiver {

    public static final String BOOKMARK_KEY_PREFFIX = "bmp_";
    /**
     * Example: pdf 12 at raw index 4 gives String.format(BOOKMARK_KEY_FORMAT, 12, 5) = "bmp_12_5",
     * because setBookmark and hasBookmark store the raw index plus one.
     */
    public static final String BOOKMARK_KEY_FORMAT = BOOKMARK_KEY_PREFFIX+"%1$s_%2$s";  //secondary number at end is raw page number (starting from 1)

    public static final String LAST_READ_PAGE_KEY_PREFFIX = "lrp_";
    /**
     * Example: pdf 12 gives key "lrp_12"; its value is the page number plus one, as decimal text.
     */
    public static final String LAST_READ_PAGE_KEY_FORMAT = LAST_READ_PAGE_KEY_PREFFIX+"%1$s";

    public static final String LAST_READ_PDF_KEY = "lrpdf"; //id of last read pdf

    public static final String AV_BOOKMARK_KEY_PREFFIX = "av_";
    /**
     * Example: pdf 12, raw index 4, tracking id "abc" gives "av_12_4_abc". setAvBookmark passes
     * the raw index without adding one, unlike page bookmarks.
     */
    public static final String AV_BOOKMARK_KEY_FORMAT = AV_BOOKMARK_KEY_PREFFIX+"%1$s_%2$s_%3$s"; //second number is raw page number and third av tracking id

    /**
     * These names are read from CloudFile metadata: META_KEY_TYPE in uiEvent and
     * META_KEY_PDF_DOCUMENT_ID in getBookmarksForPdf.
     */
    public static final String META_KEY_TYPE = "Type"; //see static types below
    public static final String META_KEY_PLATFORM = "Platform"; //originator platform
    public static final String META_KEY_TIMESTAMP = "Timestamp";
    public static final String META_KEY_PAGE_ID = "Pageid";
    public static final String META_KEY_ARTICLE_ID = "Articleid";
    public static final String META_KEY_GROUP_ID = "Groupid";
    public static final String META_KEY_PDF_DOCUMENT_ID = "Issueid";
    public static final String META_KEY_REQUIRE_PDF = "Requireissue"; //[true] pdf must be downloaded so that user can view the bookmark

    public static final String TAG = "CBM";

    public static final String KEY_TYPE = "cbType";
    public static final String KEY_PLATFORM = "cbPlatform";
    public static final String KEY_CLOUD_FILE = "cbCloudFile";
    public static final String KEY_CLOUDKV = "cbCloudKV";
    public static final String KEY_RELEASE_DATE = "cbReleaseDate";
    public static final String KEY_TIMESTAMP = "cbTimestamp";
    public static final String KEY_PDF_GROUP_ID = "cbPdfGroupId";
    public static final String KEY_PDF_DOCUMENT_ID = "cbPdfId";
    public static final String KEY_RAW_PAGE_NUMBER = "cbRawPageNo";
    public static final String KEY_ARTICLE_ID = "cbArticleId"; //in case of text bookmarks
    public static final String KEY_REQUIRE_PDF = "cbRequirePdf";

    /**
     * Stays null until init runs with cloud bookmarks enabled, so get() can return null. Each init
     * replaces it.
     */
    private static CloudBookmarksManager instance;
    /**
     * Used by init and by every bookmark conversion, so setFactory only affects the instance if it
     * is called before init.
     */
    private static CloudBookmarksManagerFactory factory = new CloudBookmarksManagerFactory();

    /**
     * Returns without touching any earlier instance when cloud bookmarks are off. The old instance
     * is shut down before the USES_CLOUD check, so if that check throws, the shut-down instance is
     * still the one stored.
     */
    public static void init(Context context){
        if (!C.USES_CLOUD_BOOKMARKS){
            return;
        }
        if (instance!=null){
            instance.shutdown();
        }
        if (!C.USES_CLOUD){
            throw new IllegalStateException("Cloud bookmark require C.USES_CLOUD = true");
        }
        // Inside the app process the direct variant is built; in any other process the
        // service-backed variant is built.
        if ((GlobalAppMonitor.isInAppProcess(context))) {
            instance = factory.createCloudBookmarksManagerInstance(context);
        } else {
            instance = factory.createCloudBookmarksManagerViaServiceInstance(context);
        }
    }

    public static void setFactory(CloudBookmarksManagerFactory factory) {
        CloudBookmarksManager.factory = factory;
    }

    public static CloudBookmarksManagerFactory getFactory() {
        return factory;
    }

    public static CloudBookmarksManager get() {
        return instance;
    }

    protected CloudBookmarksManager(){
    }

    /**
     * Does nothing here. init calls it on the previous instance before replacing it, so subclasses
     * can release resources.
     */
    public void shutdown(){
    }

    /**
     * Scans every bookmark, including those whose pdf is not downloaded, and removes the ones with
     * a matching pdf id. Any failure is swallowed. Removing does not change the list being walked,
     * because getAllBookmarks returns a new list.
     */
    public void removeAllForPdf(int pdfId){
        if (!CloudManager.isInitialized()) return;
        try {
            List<CloudBookmark> existingBookmarks = getAllBookmarks(false);
            for (int i = 0; i < existingBookmarks.size(); i++) {
                CloudBookmark b = existingBookmarks.get(i);
                if (b.getPdfDocumentId() == pdfId){
                    removeBookmark(b);
                }
            }
        } catch (Throwable e){
        }
    }

    /**
     * Key-value entries come first, then files. Each passes the same filter, and with the flag set
     * it must also have its pdf downloaded. The result is never null: it is empty when the cloud
     * manager is not initialized or when the first conversion fails.
     */
    public List<CloudBookmark> getAllBookmarks(boolean excludeNonDownloadedPdfs) {
        ArrayList<CloudBookmark> bookmarks = new ArrayList<>();
        if (!CloudManager.isInitialized()) return bookmarks;
        try {
            for (CloudKV kv : CloudManager.get().getValues()) {
                CloudBookmark b = factory.createCloudBookmark(kv);
                // Entries the factory cannot convert, and entries whose pdf document or group
                // cannot be resolved, are dropped.
                if (b != null && b.getPdfDocument() != null && b.getPdfDocument().getGroup() != null) {
                    if (excludeNonDownloadedPdfs) {
                        if (b.isPdfDownloaded()) {
                            bookmarks.add(b);
                        }
                        // Skips the unconditional add below, so a non-downloaded bookmark is
                        // neither added twice nor added at all.
                        continue;
                    }
                    bookmarks.add(b);
                }
            }
            for (CloudFile f : CloudManager.get().getFiles()) {
                CloudBookmark b = factory.createCloudBookmark(f);
                if (b != null && b.getPdfDocument() != null && b.getPdfDocument().getGroup() != null) {
                    if (excludeNonDownloadedPdfs) {
                        if (b.isPdfDownloaded()) {
                            bookmarks.add(b);
                        }
                        continue;
                    }
                    bookmarks.add(b);
                }
            }
            // Sorting is skipped for zero or one entries, where the order is already fixed.
            if (bookmarks.size() > 1) {
                Collections.sort(bookmarks, CloudBookmark.getComparatorByLatestTimestamp());
            }
        } catch (Throwable e){
            e.printStackTrace();
        }
        return bookmarks;
    }

    /**
     * Tries the key-value store first, then a file with the same name. Unlike the list methods, it
     * does not check for a pdf document or group, so it can return bookmarks that getAllBookmarks
     * would drop.
     */
    public CloudBookmark getBookmarkById(String id){
        if (!CloudManager.isInitialized()) return null;
        try {
            CloudKV k = CloudManager.get().getValue(id);
            if (k!=null){
                return factory.createCloudBookmark(k);
            }
            CloudFile f = CloudManager.get().getFileByName(id);
            if (f!=null){
                return factory.createCloudBookmark(f);
            }
        } catch (Throwable e){
            e.printStackTrace();
        }
        return null;
    }

    public List<CloudBookmark> getBookmarksForPdf(int pdfId) {
        ArrayList<CloudBookmark> bookmarks = new ArrayList<>();
        if (!CloudManager.isInitialized()) return bookmarks;
        try {
            String pdfIdStr = Integer.toString(pdfId);
            // A separator follows the id, so pdf 12 does not match keys of pdf 123 ("bmp_123_5").
            String pdfBookmarksPrefix = BOOKMARK_KEY_PREFFIX + pdfIdStr + "_";

            for (CloudKV kv : CloudManager.get().getValues()) {
                if (kv.key().startsWith(pdfBookmarksPrefix)) {
                    CloudBookmark b = factory.createCloudBookmark(kv);
                    if (b != null && b.getPdfDocument() != null && b.getPdfDocument().getGroup() != null) {
                        bookmarks.add(b);
                    }
                    continue;
                }
                // Av keys are matched by containing "_12_" for pdf 12, which for "av_12_4_abc" is
                // the id right after the prefix.
                if (kv.key().startsWith(AV_BOOKMARK_KEY_PREFFIX)){
                    String inCheck = "_"+pdfIdStr+"_";
                    if (kv.key().contains(inCheck)){
                        CloudBookmark b = factory.createCloudBookmark(kv);
                        if (b != null && b.getPdfDocument() != null && b.getPdfDocument().getGroup() != null) {
                            bookmarks.add(b);
                        }
                    }
                }
            }
            for (CloudFile f : CloudManager.get().getFiles()) {
                // Files are matched through metadata, not file name. A file without the id reads
                // as "-1" and so matches only when pdfId is -1.
                if (pdfIdStr.equals(f.getMeta(META_KEY_PDF_DOCUMENT_ID,"-1"))){
                    CloudBookmark b = factory.createCloudBookmark(f);
                    if (b != null && b.getPdfDocument() != null && b.getPdfDocument().getGroup() != null) {
                        bookmarks.add(b);
                    }
                }
            }
            if (bookmarks.size() > 1) {
                Collections.sort(bookmarks, CloudBookmark.getComparatorByLatestTimestamp());
            }
        } catch (Throwable e){
            e.printStackTrace();
        }
        return bookmarks;
    }

    /**
     * A linear scan over all bookmarks, looking only at type "text_article". Each call rebuilds
     * the full list from the cloud store.
     */
    public boolean hasArticleBookmark(int pdfId, String articleId) {
        List<CloudBookmark> bookmarks = getAllBookmarks(false);
        if (bookmarks == null) return false;

        for (int i=0; i<bookmarks.size(); i++){
            CloudBookmark b = bookmarks.get(i);
            if (!b.getType().equals("text_article")) continue;

            if ((b.getPdfDocumentId() == pdfId) && b.getArticleId().equals(articleId)){
                return true;
            }
        }

        return false;
    }

    public boolean hasArticleBookmark(String articleId) {
        List<CloudBookmark> bookmarks = getAllBookmarks(false);
        if (bookmarks == null) return false;

        for (int i=0; i<bookmarks.size(); i++){
            CloudBookmark b = bookmarks.get(i);
            if (!b.getType().equals("text_article")) continue;

            if (b.getArticleId().equals(articleId)){
                return true;
            }
        }

        return false;
    }

    /**
     * Deletes only the first matching article bookmark and returns true. It returns false when
     * none matches or the cloud manager is not initialized.
     */
    public boolean unsetArticleBookmark(int pdfId, String articleId) {

        List<CloudBookmark> bookmarks = getAllBookmarks(false);
        if (bookmarks == null) return false;

        for (int i=0; i<bookmarks.size(); i++){
            CloudBookmark b = bookmarks.get(i);
            if (!b.getType().equals("text_article")) continue;

            if ((b.getPdfDocumentId() == pdfId) && b.getArticleId().equals(articleId)){
                b.delete();
                return true;
            }
        }

        return false;
    }

    public boolean unsetArticleBookmark(String articleId) {

        List<CloudBookmark> bookmarks = getAllBookmarks(false);
        if (bookmarks == null) return false;

        for (int i=0; i<bookmarks.size(); i++){
            CloudBookmark b = bookmarks.get(i);
            if (!b.getType().equals("text_article")) continue;

            if (b.getArticleId().equals(articleId)){
                b.delete();
                return true;
            }
        }

        return false;
    }

    /**
     * Builds the article bookmark through the factory, writes its data to the local path of its
     * cloud file, and then publishes it through addBookmark. The result is addBookmark's result.
     */
    public boolean setArticleBookmark(int pdfId, int pdfGrpId, Date releaseDate, int activePageRawIndex, String platform, String articleId) {
        CloudBookmark bookmark = getFactory().createCloudBookmarkArticle(articleId, pdfId, pdfGrpId, releaseDate, activePageRawIndex, platform);

        String fileNameWithExtension = bookmark.getCloudFile().getFile().getAbsolutePath();
        bookmark.saveDataToPath(fileNameWithExtension);

        return addBookmark(bookmark);
    }

    /**
     * Groups bookmarks by pdf id. Each list keeps the latest-timestamp order, because bookmarks
     * are appended in sorted order.
     */
    public SparseArray<List<CloudBookmark>> getBookmarksByPdf(boolean excludeNonDownloaded) {
        SparseArray<List<CloudBookmark>> pdfMap = new SparseArray<>();
        List<CloudBookmark> bks = getAllBookmarks(excludeNonDownloaded);
        for (CloudBookmark b : bks) {
            List<CloudBookmark> list = pdfMap.get(b.getPdfDocumentId());
            if (list == null) {
                list = new ArrayList<>();
                pdfMap.put(b.getPdfDocumentId(), list);
            }
            list.add(b);
        }
        return pdfMap;
    }

    /**
     * @param pdfId
     * @return RAW index
     */
    public int getLastReadRawPageIdx(int pdfId) {
        // Returns 0 when the cloud manager is not initialized or on any error, and -1 when nothing
        // was saved. Otherwise it returns the stored number minus one: a stored "8" gives raw
        // index 7.
        if (!CloudManager.isInitialized()) return 0;
        try {
            String key = String.format(LAST_READ_PAGE_KEY_FORMAT,pdfId);
            CloudKV v = CloudManager.get().getValue(key);
            if (v==null){
                return -1; //nothing was saved yet
            }
            int page = Integer.parseInt(v.val());
            return page - 1; //pages are saved +1
        } catch (Throwable e){
            Log.e(TAG,"getLastReadPage",e);
            return 0;
        }
    }

    /**
     * write latest read page index (page gets saved +1!! to not conflict with default 0)
     * @param pdfId
     * @param lastReadRawIndex
     */
    public void setLastReadPage(int pdfId, int lastReadRawIndex) {
        // Example: raw index 7 is stored as "8" under "lrp_12" for pdf 12. getLastReadRawPageIdx
        // undoes the shift.
        if (!CloudManager.isInitialized()) return;
        try {
            String key = String.format(LAST_READ_PAGE_KEY_FORMAT,pdfId);
            int page = lastReadRawIndex + 1;
            CloudManager.get().putKV(key, Integer.toString(page));
        } catch (Throwable e){
            Log.e(TAG,"setLastReadPage",e);
        }
    }

    /**
     * Deleted entries count as absent, so a key left in the store after unsetBookmark reports
     * false.
     */
    public boolean hasBookmark(int pdfId, int rawPageIndex){
        if (!CloudManager.isInitialized()) return false;
        int page = rawPageIndex + 1; //increase by 1 to not conflict with default value "0"
        try {
            String key = String.format(BOOKMARK_KEY_FORMAT,pdfId,page);
            CloudKV v = CloudManager.get().getValue(key);
            if (v==null){
                return false;
            }
            return !v.isDeleted();
        } catch (Throwable e){
            Log.e(TAG,"hasBookmark",e);
            return false;
        }
    }

    /**
     * Only pdfId and the shifted index form the key. The value is the factory timestamp as decimal
     * text.
     */
    public void setBookmark(int pdfId, int pdfGrpId, Date releaseDate, int rawIndex){
        if (!CloudManager.isInitialized()) return;
        int page = rawIndex+1; //needs to be saved +1 so that 0 is not used as value
        try {
            String key = String.format(BOOKMARK_KEY_FORMAT,pdfId,page);
            CloudManager.get().putKV(key, Long.toString(getFactory().getTimestamp()));
        } catch (Throwable e){
            Log.e(TAG,"setBookmark",e);
        }
    }

    /**
     * use same key format as bookmarks but av preffix
     * @param pdfId
     * @param rawIndex
     * @param trackingId
     */
    public void setAvBookmark(int pdfId, int rawIndex, String trackingId){
        // Callers must pass the same rawIndex and trackingId to hasAvBookmark and unsetAvBookmark,
        // because no shift is applied here.
        if (!CloudManager.isInitialized()) return;
        try {
            String key = String.format(AV_BOOKMARK_KEY_FORMAT,pdfId,rawIndex,trackingId);
            CloudManager.get().putKV(key, Long.toString(getFactory().getTimestamp()));
        } catch (Throwable e){
            Log.e(TAG,"setAvBookmark",e);
        }
    }

    /**
     * The entry is marked deleted rather than removed from the store. hasAvBookmark then reports
     * false for it.
     */
    public void unsetAvBookmark(int pdfId, int rawIndex, String trackingId){
        if (!CloudManager.isInitialized()) return;
        try {
            String key = String.format(AV_BOOKMARK_KEY_FORMAT,pdfId,rawIndex,trackingId);
            CloudKV v = CloudManager.get().getValue(key);
            if (v!=null){
                v.delete();
            }
        } catch (Throwable e){
            Log.e(TAG,"unsetAvBookmark",e);
        }
    }

    public boolean hasAvBookmark(int pdfId, int rawIndex, String trackingId){
        if (!CloudManager.isInitialized()) return false;
        try {
            String key = String.format(AV_BOOKMARK_KEY_FORMAT,pdfId,rawIndex,trackingId);
            CloudKV v = CloudManager.get().getValue(key);
            if (v==null){
                return false;
            }
            return !v.isDeleted();
        } catch (Throwable e){
            Log.e(TAG,"hasAvBookmark",e);
            return false;
        }
    }

    /**
     * Applies the same +1 shift as setBookmark so that the key matches what was written.
     */
    public void unsetBookmark(int pdfId, int rawIndex){
        if (!CloudManager.isInitialized()) return;
        int page = rawIndex+1; //needs to be saved +1 so that 0 is not used as value
        try {
            String key = String.format(BOOKMARK_KEY_FORMAT,pdfId,page);
            CloudKV v = CloudManager.get().getValue(key);
            if (v!=null){
                v.delete();
            }
        } catch (Throwable e){
            Log.e(TAG,"unsetBookmark",e);
        }
    }

    /**
     *
     * @param b
     * @return [true] if bookmark was put to at least one synced target (keyvalue or file)
     */
    public boolean addBookmark(CloudBookmark b) {
        // Puts the file first, then the key-value entry, and both are put when both exist. Nothing
        // is synced here; synchronize pushes the changes.
        if (!CloudManager.isInitialized()) return false;
        boolean success = false;

        CloudFile file = b.getCloudFile();
        if (file!=null){
            CloudManager.get().putFile(b.getCloudFile());
            success = true;
        }

        if (b.getCloudKV()!=null){
            CloudManager.get().putKV(b.getCloudKV());
            success = true;
        }

        return success;
    }

    /**
     * The manager itself is sent as the event data.
     */
    protected void fireBookmarksUpdatedEvent() {
        EV.post("evBookmarksUpdated",this);
    }

    /**
     * Reads the bookmark's fields directly and deletes both the key-value entry and the file when
     * they are present. It has no catch, so failures reach the caller.
     */
    public void removeBookmark(CloudBookmark cloudBookmark) {
        if (!CloudManager.isInitialized()) return;

        if (cloudBookmark.mCloudKV!=null){
            cloudBookmark.mCloudKV.delete();
        }
        if (cloudBookmark.mCloudFile!=null){
            cloudBookmark.mCloudFile.delete();
        }
    }

    /**
     * Checks only that a cloud manager exists, not that it is initialized.
     */
    public void synchronize() {
        if (CloudManager.get()!=null){
            CloudManager.get().syncSaveAndUpdate();
        }
    }

    /**
     * Always returns true, whether or not the event name was recognised.
     */
    @Override
    public boolean uiEvent(String evtName, Object evtData) {

        if (evtName.equals("evCloudManagerInitialized")){
            fireBookmarksUpdatedEvent();
        } else
        if (evtName.equals("evCloudManagerSync")){
            CloudSync s = (CloudSync)evtData;
            // Fires only when the sync downloaded values or the file index, the data that bookmark
            // lists are built from.
            if (s.valuesDownloaded() || s.fileIndexDownloaded()){
                fireBookmarksUpdatedEvent();
            }
        } else
        if (evtName.equals("evCloudManagerFileReady")){
            // Files without a type default to "bookmark". Only "cut_out" and "text_cut" files
            // trigger an update when they become ready.
            String type = ((CloudFile) evtData).getMeta(META_KEY_TYPE,"bookmark"); //default
            if (type.equals("cut_out") || type.equals("text_cut")){
                fireBookmarksUpdatedEvent();
            }
        }

        return true;
    }

}
