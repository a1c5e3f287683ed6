/*
 * Coordinates the app's topic monitor, search and bookmark requests by building TMGSQuery objects
 * from the app callback's app id and SSO id, then running them with execute, loadFromCache or
 * loadFromServerAndCache. uiEvent receives each finished query as the payload of
 * EV_QUERY_RESULT_SET_UPDATED and dispatches on its type. Depending on the type, it updates the
 * shared folder list and its two lookup maps, the last query of that kind, or the new-hits count,
 * and posts EV_TOPIC_FOLDERS_UPDATED or EV_NEW_TM_HITS_COUNT. Five app lifecycle events clear the
 * cached issue id strings and can start the startup loads. init must run before get returns a
 * non-null instance.
 */
package com.obnomex.p4p.tmgs;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class TMGSManager implements EvReceiver {

    public static final boolean DBG = false;
    /**
     * Null until init runs, and replaced whenever init is given a different callback.
     */
    protected static TMGSManager mSingleton;
    /**
     * Preference key written by searchInfoPopupShown and read by shouldShowSearchInfoPopup, so the
     * popup is offered at most once per stored preference set.
     */
    public static final String PREF_SEARCH_INFO_WAS_SHOWN = "prefTmgsSearchInfoWasShown";

    /**
     * posted with the current number of new topic monitor hits
     * */
    public static final String EV_NEW_TM_HITS_COUNT = "EV_NEW_TM_HITS_COUNT";
    /**
     * uiEvent casts the payload of this event to TMGSQuery without checking it.
     */
    public static final String EV_QUERY_RESULT_SET_UPDATED = "EV_QUERY_RESULT_SET_UPDATED";
    /**
     * posted after the topic folders have changed
     */
    public static final String EV_TOPIC_FOLDERS_UPDATED = "EV_TOPIC_FOLDERS_UPDATED";

    public static final String EV_TOPIC_FOLDERS_STATE_CHANGED = "EV_TOPIC_FOLDERS_STATE_CHANGED";

    /**
     * Cache keys: each startup load uses the same key for its cached read and its server refresh,
     * and uiEvent reuses CACHE_TM_GET when it reloads the topic monitor.
     */
    public static final String CACHE_TM_GET = "TOPIC_MONITOR_GET";
    public static final String CACHE_TM_LIST = "TOPIC_MONITOR_LIST";
    public static final String CACHE_BOOKMARKS_ORGANIZE = "BOOKMARKS_ORGANIZE";


    protected TMGSAppCallback mAppCallback;

    //Caches/Maps
    protected Map<String, TMGSTopicFolder> mTopicFoldersByPhrase;
    /**
     * Both maps are replaced together with mTopicFolders in updateFolders. getTopicFolderByPhrase
     * lower-cases its argument, so a phrase-map key containing uppercase letters could never be
     * found.
     */
    protected Map<String, TMGSTopicFolder> mTopicFoldersByGsId;
    protected List<TMGSTopicFolder> mTopicFolders;

    /**
     * Taken from mTotalResults of the last successful TOPIC_MONITOR_NEW_HITS_COUNT response.
     */
    protected int mTmNewHitscount = 0;

    protected TMGSQuery mLastSearchQuery;
    protected TMGSQuery mLastTmGetQuery;
    protected TMGSQuery mLastBookmarksQuery;
    /**
     * Has a single worker thread, so tasks submitted through getExecutor run one at a time in
     * submission order.
     */
    protected Executor mExecutor = Executors.newSingleThreadScheduledExecutor();

    public static TMGSManager get() {
        return mSingleton;
    }


    /**
     * Compares callbacks by reference. Passing the same callback again keeps the existing
     * instance, while a different one builds a new instance, and that instance registers for
     * events again.
     */
    public static void init(TMGSAppCallback callback) {
        if (mSingleton == null || mSingleton.getAppCallback() != callback)
            mSingleton = new TMGSManager(callback);

    }

    /**
     * Subscribes to the query result event and five app lifecycle events, which are all handled in
     * uiEvent.
     */
    protected TMGSManager(final TMGSAppCallback callback) {
        mAppCallback = callback;
        EV.register("evAppInitDone", this);
        EV.register("evDocAccessUpdated", this);
        EV.register("evZipDirReady", this);
        EV.register("evZipDirRemoved", this);
        EV.register(EV_QUERY_RESULT_SET_UPDATED, this);
        EV.register("evSsoStateChanged", this);

    }

    public Executor getExecutor() {
        return mExecutor;
    }

    /* API */

    public TMGSQuery search(String searchTerm, TMGSFilter filter) {
        // Invalid input throws. A failure inside the builder is swallowed instead, so the method
        // returns null and mLastSearchQuery keeps its previous value.
        if (!isValidSearchTerm(searchTerm) || filter == null)
            throw new IllegalArgumentException();

        TMGSQuery query = null;
        try {

            TMGSQuery.Builder qb = new TMGSQuery.Builder();
            qb.setAppId(mAppCallback.getAppId())
                    .setSsoId(mAppCallback.getSsoid())
                    .setSearchPhrase(searchTerm)
                    .setSecondSearch(true)
                    .setFilter(filter);
            // The query is only built here. Running it is left to the caller.
            query = qb.build();

            mLastSearchQuery = query;

        } catch (Throwable ignored) {

        }
        return query;
    }

    public void resetLastSearchQuery() {
        mLastSearchQuery = null;
    }

    public boolean isValidSearchTerm(String term) {
        // Both bounds are inclusive. With a minimum of 3 and a maximum of 50, "ab" fails, "abc"
        // passes, and a 51-character term fails.
        return (term != null && term.length()>=mAppCallback.getMinSearchPhraseLength() && term.length()<=mAppCallback.getMaxSearchPhraseLength());
    }

    public boolean shouldShowSearchInfoPopup(){
        // The popup is shown only while the topic monitor is active and the preference flag is
        // still false.
        if (!mAppCallback.isThemenMonitorActive())
            return false;
        return !App.getPreferences().getBoolean(PREF_SEARCH_INFO_WAS_SHOWN,false);
    }

    public void searchInfoPopupShown(){
        App.editPreferences().putBoolean(PREF_SEARCH_INFO_WAS_SHOWN, true).apply();
    }

    public TMGSTopicFolder getTopicFolderByPhrase(String phrase) {
        if (mTopicFoldersByPhrase == null)
            return null;
        // A null phrase throws NullPointerException once the map exists, but returns null before
        // any folders have loaded.
        return mTopicFoldersByPhrase.get(phrase.toLowerCase());
    }

    public TMGSTopicFolder getTopicFolderByGsId(String gsId) {
        if(mTopicFoldersByGsId == null)
            return null;
        else
            return mTopicFoldersByGsId.get(gsId);
    }

    public TMGSAppCallback getAppCallback() {
        return mAppCallback;
    }

    protected String mAccessibleIssuesIdsStringCache;
    protected String mDownloadedIssuesIdsStringCache;

    /**
     * Clearing both strings makes the next getter rebuild them from the callback's current
     * document lists.
     */
    public void destroyCache() {
        mAppCallback.destroyCache();
        mAccessibleIssuesIdsStringCache = null;
        mDownloadedIssuesIdsStringCache = null;

    }


    public List<TMGSTopicFolder> getTopicFolders() {
        return mTopicFolders;
    }

    public long getTimestampMillis() {
        return System.currentTimeMillis();
    }

    public int getTmNewHitsCount() {
        return mTmNewHitscount;
    }

    /**
     * Built lazily on first use and reused until destroyCache runs, which happens on every
     * lifecycle event handled in uiEvent.
     */
    public String getAccessibleIssuesIdsString() {
        if (mAccessibleIssuesIdsStringCache == null)
            mAccessibleIssuesIdsStringCache = PdfDocument.genIssuesIdsCommaSeparatedString(mAppCallback.getAccessibleDocuments());
        return mAccessibleIssuesIdsStringCache;
    }

    public String getDownloadedIssuesIdsString() {
        if (mDownloadedIssuesIdsStringCache == null)
            mDownloadedIssuesIdsStringCache = PdfDocument.genIssuesIdsCommaSeparatedString(mAppCallback.getDownloadedIssues());
        return mDownloadedIssuesIdsStringCache;
    }


    /**
     * Runs immediately. When the successful result arrives, uiEvent updates the folders and
     * reloads the topic monitor.
     */
    public void executeTopicMonitorMerge() {
        TMGSQuery.Builder qb = new TMGSQuery.Builder();
        qb.setType(TMGSQuery.TYPE.TOPIC_MONITOR_MERGE)
                .setAppId(mAppCallback.getAppId())
                .setSsoId(mAppCallback.getSsoid());




        TMGSQuery q = qb.build();
        q.execute();
    }

    /* private */

    protected void updateFolders(final TMGSQuery q) {

        // A response without a folder list leaves every field unchanged and posts nothing.
        List<TMGSTopicFolder> folders = q.getReponse().getTopicFolders();
        if (folders == null)
            return;

        //Do not update the topics/folders twice and do not send duplicate
        //notifications that might confuse the gui unnecessarily
        if(folders.equals(mTopicFolders))
            return;

        // The list and both maps come from the same response so that lookups stay consistent with
        // the list.
        mTopicFolders = folders;
        mTopicFoldersByPhrase = q.getReponse().getTopicFoldersByPhrase();
        mTopicFoldersByGsId = q.getReponse().getTopicFoldersByGsId();

        EV.post(EV_TOPIC_FOLDERS_UPDATED, q);

    }

    /**
     * Builds a query with persisted filters but does not run it. Any failure returns null.
     */
    public TMGSQuery getTopicMonitor(TMGSFilter filter, List<TMGSTopicFolder> folders) {
        try{

            TMGSQuery.Builder tqb = new TMGSQuery.Builder();
            tqb.setType(TMGSQuery.TYPE.TOPIC_MONITOR_GET)
                    .setAppId(mAppCallback.getAppId())
                    .setSsoId(mAppCallback.getSsoid())
                    .setTopicFolders(folders)
                    .setPersistFilters(true)
                    .setFilter(filter);

            return tqb.build();
        }catch (Throwable ignored){
            return null;
        }
    }

    /**
     * An exception stops the loop and is swallowed. Bookmarks removed before it stay removed, and
     * saveAndSync still runs once. Returns true if at least one removal succeeded.
     */
    public boolean removeBookmarksForItems(Collection<TMGSItem> items){
        boolean rem = false;
        try{
            for (TMGSItem i : items){
                if (i.getBookmark() != null){
                    if (mAppCallback.getBookmarksIO().removeBookmark(i.getBookmark())){
                        rem = true;
                    }
                }
            }
        }catch (Throwable ignored){

        }
        mAppCallback.getBookmarksIO().saveAndSync();
        return rem;
    }

    public boolean removeBookmark(TMGSBookmark b){
        // saveAndSync runs even when nothing was removed.
        boolean rem = mAppCallback.getBookmarksIO().removeBookmark(b);
        mAppCallback.getBookmarksIO().saveAndSync();
        return rem;
    }

    public TMGSBookmark getBookmark(TMGSArticle a){
        return mAppCallback.getBookmarksIO().getBookmarkForArticle(a);
    }
    public TMGSBookmark addBookmark(TMGSArticle a){
        TMGSBookmark ret = mAppCallback.getBookmarksIO().addBookmark(a);
        mAppCallback.getBookmarksIO().saveAndSync();
        return ret;
    }

    /**
     * Takes the BookmarksIO bookmark list at build time. The query is returned without being run.
     */
    public TMGSQuery getBookmarks(TMGSFilter filter){
        TMGSQuery.Builder tqb = new TMGSQuery.Builder();
        tqb.setType(TMGSQuery.TYPE.BOOKMARKS_ORGANIZE)
                .setAppId(mAppCallback.getAppId())
                .setSsoId(mAppCallback.getSsoid())
                .setFilter(filter)
                .setBookmarks(mAppCallback.getBookmarksIO().getBookmarks());

        return tqb.build();
    }

    public TMGSQuery getLastTmQuery() {
        return mLastTmGetQuery;
    }
    public TMGSQuery getLastBookmarksQuery(){
        return mLastBookmarksQuery;
    }
    public TMGSQuery getLastSearchQuery() {
        return mLastSearchQuery;
    }

    /**
     * When no bookmark query exists yet and persistedOnly is false, a cached query is loaded and
     * kept first. A fresh query is then always built and loaded from server and cache. That fresh
     * query is not stored here; uiEvent stores it only if its successful result arrives.
     */
    public void loadBookmarksOnStart(boolean persistedOnly){
        if (mLastBookmarksQuery == null && !persistedOnly){
            TMGSQuery.Builder builder = new TMGSQuery.Builder();
            builder.setType(TMGSQuery.TYPE.BOOKMARKS_ORGANIZE)
                    .setAppId(mAppCallback.getAppId())
                    .setSsoId(mAppCallback.getSsoid())
                    .setFilter(mAppCallback.getDefaultBookmarksFilter())
                    .setBookmarks(mAppCallback.getBookmarksIO().getBookmarks());
            mLastBookmarksQuery = builder.build();
            mLastBookmarksQuery.loadFromCache(CACHE_BOOKMARKS_ORGANIZE);
        }

        TMGSQuery.Builder builder = new TMGSQuery.Builder();
        builder.setType(TMGSQuery.TYPE.BOOKMARKS_ORGANIZE)
                .setAppId(mAppCallback.getAppId())
                .setSsoId(mAppCallback.getSsoid())
                .setFilter(mAppCallback.getDefaultBookmarksFilter())
                .setBookmarks(mAppCallback.getBookmarksIO().getBookmarks());
        TMGSQuery bq = builder.build();

        // Not assigned to mLastBookmarksQuery here. It replaces the field only through the
        // BOOKMARKS_ORGANIZE branch of uiEvent.
        bq.loadFromServerAndCache(CACHE_BOOKMARKS_ORGANIZE);
    }

    public void loadTopicMonitorOnStart(boolean persistedOnly) {

        // Same cache-first pattern as for bookmarks. mTopicFolders may still be null here on a
        // first start.
        if (mLastTmGetQuery == null && !persistedOnly) {
            TMGSQuery.Builder tqb = new TMGSQuery.Builder();
            tqb.setType(TMGSQuery.TYPE.TOPIC_MONITOR_GET)
                    .setAppId(mAppCallback.getAppId())
                    .setSsoId(mAppCallback.getSsoid())
                    .setTopicFolders(mTopicFolders);

            mLastTmGetQuery = tqb.build();

            mLastTmGetQuery.loadFromCache(CACHE_TM_GET);


        }

        // The folder list is requested alongside the topic monitor get query. Both are loaded from
        // server and cache, and each success goes through updateFolders.
        TMGSQuery.Builder tqb = new TMGSQuery.Builder();
        tqb.setType(TMGSQuery.TYPE.TOPIC_MONITOR_LIST)
                .setAppId(mAppCallback.getAppId())
                .setSsoId(mAppCallback.getSsoid());


        TMGSQuery tlq = tqb.build();
        tlq.loadFromServerAndCache(CACHE_TM_LIST);


        tqb = new TMGSQuery.Builder();
        tqb.setType(TMGSQuery.TYPE.TOPIC_MONITOR_GET)
                .setAppId(mAppCallback.getAppId())
                .setSsoId(mAppCallback.getSsoid())
                .setTopicFolders(mTopicFolders);

        TMGSQuery tgq = tqb.build();

        tgq.loadFromServerAndCache(CACHE_TM_GET);


        // Also refreshes the new-hits count on every startup load, including loads with
        // persistedOnly set.
        refreshTopicMonitorNewHitsIndicator();
    }

    public void refreshTopicMonitorNewHitsIndicator(){

        TMGSQuery.Builder tmGetNewHitsCount = new TMGSQuery.Builder();
        tmGetNewHitsCount.setType(TMGSQuery.TYPE.TOPIC_MONITOR_NEW_HITS_COUNT)
                .setAppId(mAppCallback.getAppId())
                .setSsoId(mAppCallback.getSsoid());
        tmGetNewHitsCount.build().execute();
    }

    /**
     * Runs an add query immediately. uiEvent then updates the folders and reloads the topic
     * monitor.
     */
    public void setTopicForPhrase(String searchPhrase) {


        TMGSQuery.Builder tmAddQuery = new TMGSQuery.Builder();

        tmAddQuery.setType(TMGSQuery.TYPE.TOPIC_MONITOR_ADD)
                .setSearchPhrase(searchPhrase)
                .setAppId(mAppCallback.getAppId())
                .setSsoId(mAppCallback.getSsoid());
        TMGSQuery q = tmAddQuery.build();

        q.execute();

    }

    public void unsetTopicForPhrase(String searchTerm) {
        // Phrases without a known folder are ignored, because the delete query needs the folder
        // object.
        TMGSTopicFolder folder = getTopicFolderByPhrase(searchTerm);
        if (folder == null)
            return;
        TMGSQuery.Builder tmDelQuery = new TMGSQuery.Builder();
        tmDelQuery.setType(TMGSQuery.TYPE.TOPIC_MONITOR_DELETE)
                .setTopicFolder(folder)
                .setAppId(mAppCallback.getAppId())
                .setSsoId(mAppCallback.getSsoid());

        TMGSQuery q = tmDelQuery.build();
        q.execute();
    }

    public void unsetTopicByGsId(String gsId){
        // Same as unsetTopicForPhrase but looks the folder up by its GS id.
        TMGSTopicFolder folder = getTopicFolderByGsId(gsId);
        if (folder == null)
            return;
        TMGSQuery.Builder tmDelQuery = new TMGSQuery.Builder();
        tmDelQuery.setType(TMGSQuery.TYPE.TOPIC_MONITOR_DELETE)
                .setTopicFolder(folder)
                .setAppId(mAppCallback.getAppId())
                .setSsoId(mAppCallback.getSsoid());

        TMGSQuery q = tmDelQuery.build();
        q.execute();
    }

    /**
     * Appends a fixed path to the callback's base URL, for example base plus "/tm/get" for
     * TOPIC_MONITOR_GET. A null base URL is caught and printed, and the method returns null. A
     * type not listed in the switch also returns null.
     */
    public String getApiUrl(TMGSQuery.TYPE qType) {
        try {
            String baseUrl = mAppCallback.tmgsGetAPIBaseUrl();

            if (baseUrl == null)
                throw new IllegalStateException("TM/GS/BM base api url ( GSBaseURL param ) not set!");

            switch (qType) {
                case SEARCH:
                    return baseUrl + "/search";
                case TOPIC_MONITOR_GET:
                    return baseUrl + "/tm/get";
                case TOPIC_MONITOR_ADD:
                    return baseUrl + "/tm/add";
                case TOPIC_MONITOR_DELETE:
                    return baseUrl + "/tm/delete";
                case BOOKMARKS_ORGANIZE:
                    return baseUrl + "/bookmarks";
                case TOPIC_MONITOR_LIST:
                    return baseUrl + "/tm/list";
                case TOPIC_MONITOR_NEW_HITS_COUNT:
                    return baseUrl + "/tm/newarticlesnum";
                case TOPIC_MONITOR_MERGE:
                    return baseUrl + "/tm/merge";
                default:
                    break;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }



    /* EvHandler */



    @Override
    public boolean uiEvent(String s, Object o) {

        // Only successful queries with a response reach the switch.
        if (s.equals(EV_QUERY_RESULT_SET_UPDATED)) {

            TMGSQuery q = (TMGSQuery) o;

            // Failed or empty results are dropped, but the method still returns true.
            if (!q.isSuccess() || q.getReponse() == null)
                return true;

            switch (q.getType()) {
                case SEARCH:
                    updateFolders(q);
                    break;
                // Add, delete and merge change the folder set on the server, so the folders are
                // updated first. The topic monitor is then reloaded with the new folder list and
                // with the last get query's filter, or null if no get query has run yet.
                case TOPIC_MONITOR_ADD:
                case TOPIC_MONITOR_DELETE:
                case TOPIC_MONITOR_MERGE:
                    updateFolders(q);
                    getTopicMonitor(mLastTmGetQuery != null ? mLastTmGetQuery.getFilter() : null, mTopicFolders)
                            .loadFromServerAndCache(CACHE_TM_GET);
                    break;
                case TOPIC_MONITOR_GET:
                    // Stored before updateFolders, so a later reload after add, delete or merge
                    // reuses this query's filter.
                    mLastTmGetQuery = q;
                    updateFolders(q);
                    break;
                case TOPIC_MONITOR_NEW_HITS_COUNT:
                    // Saved, then posted as the event payload so listeners need not read it back.
                    mTmNewHitscount = q.getReponse().mTotalResults;
                    EV.post(EV_NEW_TM_HITS_COUNT, mTmNewHitscount);
                    break;
                case BOOKMARKS_ORGANIZE:
                    // Only recorded. Bookmark results do not touch the folder list.
                    mLastBookmarksQuery = q;
                    break;
                case TOPIC_MONITOR_LIST:
                    updateFolders(q);
                    break;
                default:
                    break;

            }
        } else if (s.equals("evAppInitDone") ||
                s.equals("evDocAccessUpdated") ||
                s.equals("evZipDirReady") ||
                s.equals("evZipDirRemoved") ||
                s.equals("evSsoStateChanged")) {

            // All five lifecycle events clear the id caches first, so the next query sees the
            // current accessible and downloaded issues.
            destroyCache();

            // evAppInitDone starts a full load only if no topic monitor query exists yet.
            // evDocAccessUpdated reloads with persistedOnly set, which skips the cache-read step.
            // The other three events only clear caches.
            if (s.equals("evAppInitDone") && mLastTmGetQuery == null) {
                loadTopicMonitorOnStart(false);
            } else if (s.equals("evDocAccessUpdated")) {
                loadTopicMonitorOnStart(true);
            }

        }
        return true;
    }

}
