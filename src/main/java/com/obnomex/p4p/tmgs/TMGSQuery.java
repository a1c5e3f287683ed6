/*
 * Builds and runs paged POST queries against a search, topic-monitor and bookmark API, and parses
 * the streamed JSON replies into item lists ready for display. A Builder fills a query's fields
 * and turns them into the POST parameter map once, in build(). execute, loadNextSubset and
 * loadFromServerAndCache then run on the manager's executor, while loadNextSubsetSync and
 * loadFromCache work on the caller's thread. Replies reach processJson, which parses them with a
 * Response chosen by query type and merges each new page after the pages already held. A static
 * table keeps only the most recently started query of each type current, and mHttpReq marks a
 * request in flight until a finalize method advances the page index and posts an update event.
 */
package com.obnomex.p4p.tmgs;

import android.util.SparseArray;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PHttp;
import com.obnomex.p4p.core.P4PDataSource;
import com.obnomex.p4plib.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts both as the stream processor handed to each HTTP request and as an event receiver; its
 * state sits in instance fields shared between the caller's thread and executor runs, and only
 * mHttpReq and mResp are volatile.
 */
@SuppressWarnings("Convert2Diamond")
public class TMGSQuery extends P4PHttp.GSONStreamProcessor implements EvReceiver {

    /**
     * POST parameter names sent to the API; PARAM_PAGE_IDX is rewritten just before each request,
     * and loadNextSubsetSync also rewrites the per-page count and the accessible ids.
     */
    public static final String PARAM_PHRASE = "phrase";
    public static final String PARAM_APP_ID = "appId";
    public static final String PARAM_PERSIST = "persist";
    public static final String PARAM_PERSIST_FILTERS = "persistFilters";
    public static final String PARAM_SSO_ID = "ssoId";
    public static final String PARAM_DOWNLOADED_ISSUES_IDS = "downloadedDocumentsIds";
    public static final String PARAM_ACCESSIBLE_ISSUES_IDS = "boughtDocumentsIds";
    public static final String PARAM_SECOND_SEARCH = "secondSearch";
    public static final String PARAM_NUM_ITEMS_PER_PAGE = "numItemsPerPage";
    public static final String PARAM_PAGE_IDX = "pageNum";
    public static final String PARAM_RANGE = "range";

    public static final String PARAM_FOLDER_ID = "folderId";
    public static final String PARAM_DEACTIVATE_FOLDERS = "deactivateFolders";
    public static final String PARAM_BOOKMARKS = "bookmarks";

    /**
     * Filter keys with a dual role: build posts them from the query's filter, and parseFilters
     * reads the same names back from the reply's filters object.
     */
    public static final String K_ONLY_ACCESSIBLE = "onlyBought";
    public static final String K_ONLY_DOWNLOADED = "onlyDownloaded";
    public static final String K_CONTENT_TYPE = "docType";
    public static final String K_GROUPS_IDS = "pdfPlacesIds";
    public static final String K_DATE_START = "dateStart";
    public static final String K_DATE_END = "dateEnd";

    /**
     * Picks the API URL and the Response subclass: folder add, delete and list parse into
     * FoldersResponse, the new-hits count into CountResponse, and every other type into the full
     * Response.
     */
    public enum TYPE {
        SEARCH, TOPIC_MONITOR_GET, TOPIC_MONITOR_ADD, TOPIC_MONITOR_DELETE, TOPIC_MONITOR_LIST, TOPIC_MONITOR_NEW_HITS_COUNT, TOPIC_MONITOR_MERGE, BOOKMARKS_ORGANIZE
    }

    /**
     * Parsed result of one reply or of several merged pages; as an inner class it reads the
     * enclosing query's type, bookmarks, date format and page size while parsing.
     */
    public class Response extends P4PDataSource.DataSourceObject {

        public static final String K_FILTERS = "filters";
        public static final String K_TM_FOLDERS = "folders";
        public static final String K_RESPONSE = "response";
        public static final String K_RESPONSE_HEADER = "responseHeader";

        public static final String K_DOCS = "docs";
        public static final String K_START = "start";
        public static final String K_TOTAL_NUM_FOUND = "numFound";
        public static final String K_GSID = "id";
        public static final String K_TITLE = "title";
        public static final String K_SUBTITLE = "subtitle";
        public static final String K_BODY = "body";
        public static final String K_IMAGE_SRC = "image_src";
        public static final String K_HIGHLIGHTING = "highlighting";
        public static final String K_TITLE_HIGHLIGHT = "title_highlight";
        public static final String K_SUBTITLE_HIGHLIGHT = "subtitle_highlight";
        public static final String K_BODY_HIGHLIGHT = "body_highlight";

        public static final String K_SECOND_SEARCH_RESULTS = "secondSearch";


        /**
         * Folders are held three ways: in server order, by lower-cased clean phrase and by server
         * folder id. A later folder with an equal key replaces the earlier one in a map, but both
         * stay in the list.
         */
        protected List<TMGSTopicFolder> mTopicFolders = new ArrayList<TMGSTopicFolder>();
        protected Map<String, TMGSTopicFolder> mTopicFoldersByPhrase = new HashMap<String, TMGSTopicFolder>();
        protected Map<String, TMGSTopicFolder> mTopicFoldersByGsId = new HashMap<String, TMGSTopicFolder>();
        /**
         * Docs in server order; after parse this list holds only the docs that were paired with a
         * highlight entry and, for bookmarks, with a bookmark.
         */
        protected List<TMGSArticle> mArticlesSortedFromServer = new ArrayList<TMGSArticle>();

        /**
         * mResultItems holds only article items; mDisplayedItems is rebuilt from it and adds
         * notice, date header and load-more rows around them.
         */
        protected List<TMGSItem> mResultItems = new ArrayList<TMGSItem>();
        protected List<TMGSItem> mDisplayedItems = new ArrayList<TMGSItem>();

        protected int mStartIdx = 0;
        /**
         * Stays -1 until a numFound value is read, so -1 means the reply carried no total.
         */
        protected int mTotalResults = -1;

        protected TMGSFilter mFilter;

        /**
         * Highlight items keyed by server id; these, not the docs, become the result items, with
         * the matching doc attached to each.
         */
        protected Map<String, TMGSItem> mHighlightItemsById = new HashMap<String, TMGSItem>();

        protected boolean mDisplayingSecondSearchResults = false;
        protected boolean mCanLoadMoreResults = false;

        /**
         * Rebuilds the display list from scratch: an optional notice row for second-search
         * results, then the result items with date headers, then an optional load-more row.
         */
        protected void generateDisplayedItems() {
            mDisplayedItems.clear();

            if (mDisplayingSecondSearchResults) {
                mDisplayedItems.add(new TMGSItem(R.layout.p4p_tmgs_item_displaying_other_results));
            }

            // Headers compare only neighbours, so item dates A, A, B, A give headers A, B, A;
            // starting from the epoch gives the first item a header unless its date is that exact
            // instant.
            Date lastDate = new Date(0);

            for (int i = 0; i < mResultItems.size(); i++) {
                TMGSItem item = mResultItems.get(i);
                if (!lastDate.equals(item.getDate())) {
                    mDisplayedItems.add(new TMGSItem(item.getDate()));
                    lastDate = item.getDate();
                }

                mDisplayedItems.add(item);

            }

            if (mCanLoadMoreResults) {
                mDisplayedItems.add(new TMGSItem(R.layout.p4p_tmgs_item_load_more));
            }
        }

        public List<TMGSItem> getArticleItems() {
            return mResultItems;
        }

        public List<TMGSItem> getDisplayedItems() {
            return mDisplayedItems;
        }

        public TMGSFilter getFilter() {
            return mFilter;
        }

        public int getStartIdx() {
            return mStartIdx;
        }

        public List<TMGSTopicFolder> getTopicFolders() {
            return mTopicFolders;
        }

        public Map<String, TMGSTopicFolder> getTopicFoldersByGsId() {
            return mTopicFoldersByGsId;
        }

        public Map<String, TMGSTopicFolder> getTopicFoldersByPhrase() {
            return mTopicFoldersByPhrase;
        }

        public int getTotalResults() {
            return mTotalResults;
        }


        public boolean isDisplayingSecondSearchResults() {
            return mDisplayingSecondSearchResults;
        }

        /**
         * Entry point for cached or downloaded data: decodes the stream as UTF-8 and runs the same
         * parse as a live reply; the reader is closed only when parse returns normally.
         */
        @Override
        public void loadStateFromOriginalStream(long parsingTimestamp, InputStream inputStream) throws Exception {
            InputStreamReader is = new InputStreamReader(inputStream, "utf-8");
            JsonReader reader = new JsonReader(is);
            parse(reader);
            reader.close();
        }

        public boolean canLoadMoreResults() {
            return mCanLoadMoreResults;
        }

        /**
         * Combines this newer page with the older result other into a new Response, with the older
         * items first; neither input's list is altered. Paging stays open only when both sides are
         * full: with 20 items per page, 20 held plus 20 new gives 40 items and more can load,
         * while 20 plus 7 ends paging.
         */
        protected Response merge(Response other) {
            Response merged = new Response();


            merged.mResultItems.addAll(other.mResultItems);
            merged.mResultItems.addAll(this.mResultItems);
            // The folder list, folder lookup maps, filter and totals come from the newest page;
            // the start index is that of the earliest page, which leads the merged list.
            merged.mTopicFolders = this.mTopicFolders;
            merged.mTopicFoldersByPhrase = this.mTopicFoldersByPhrase;
            merged.mTopicFoldersByGsId = this.mTopicFoldersByGsId;
            // Falls back to the older filter when the newest reply had no filters object to parse.
            merged.mFilter = this.mFilter != null ? this.mFilter : other.mFilter;
            merged.mTotalResults = this.mTotalResults;
            merged.mStartIdx = other.mStartIdx;

            if (this.mResultItems.size() < mMaxItemsPerPage || other.mResultItems.size() < mMaxItemsPerPage) {
                merged.mCanLoadMoreResults = false;
            } else {
                merged.mCanLoadMoreResults = true;
            }

            merged.generateDisplayedItems();

            return merged;
        }

        /**
         * Reads one reply object, dispatching top-level keys case-insensitively and skipping
         * unknown ones. A reply that is not an object throws, and processJson catches that.
         */
        public void parse(JsonReader json) throws Exception {
            JsonToken token = json.peek();

            if (token != JsonToken.BEGIN_OBJECT) {
                throw new IllegalArgumentException();
            }

            json.beginObject();
            String name;
            while (json.hasNext()) {
                name = json.nextName();
                if (name.equalsIgnoreCase(K_TM_FOLDERS)) {
                    parseFolders(json);
                } else if (name.equalsIgnoreCase(K_RESPONSE)) {
                    parseResponse(json);
                } else if (name.equalsIgnoreCase(K_RESPONSE_HEADER)) {
                    parseResponseHeader(json);
                } else if (name.equalsIgnoreCase(K_FILTERS)) {
                    parseFilters(json);
                } else if (name.equalsIgnoreCase(K_HIGHLIGHTING)) {
                    parseHighlighting(json);
                } else if (name.equalsIgnoreCase(K_SECOND_SEARCH_RESULTS)) {
                    // When true, generateDisplayedItems puts the notice row first.
                    mDisplayingSecondSearchResults = json.nextBoolean();
                } else {
                    json.skipValue();
                }

            }
            json.endObject();


            // Pairing waits until the whole object is read, so docs and highlighting may come in
            // either order. Bookmark organising also needs the doc's bookmark id to match a
            // bookmark given to the Builder, whose keys are decimal ids; only article bookmarks
            // get the doc attached, but each kept item carries its bookmark.
            if (mType == TYPE.BOOKMARKS_ORGANIZE) {

                TMGSItem item;
                for (Iterator<TMGSArticle> iter = mArticlesSortedFromServer.iterator(); iter.hasNext(); ) {
                    TMGSArticle article = iter.next();
                    item = mHighlightItemsById.get(article.getGsId());

                    if (item == null) {
                        iter.remove();
                        continue;
                    }

                    String bookmarkId = article.getBookmarkId();

                    TMGSBookmark bookmark = mBookmarks.get(bookmarkId);
                    if (bookmark == null) {
                        iter.remove();
                        continue;
                    }

                    if (bookmark.getType() == TMGSBookmark.TYPE.ARTICLE_BOOKMARK) {
                        bookmark.setArticle(article);
                    }

                    item.setBookmark(bookmark);

                    mResultItems.add(item);
                }
                // Counted after pruning: a page keeps paging open only if exactly mMaxItemsPerPage
                // docs were matched, so a full server page with one unmatched doc reports no
                // further pages.
                this.mCanLoadMoreResults = (mArticlesSortedFromServer.size() == mMaxItemsPerPage);

            } else {

                TMGSItem item;
                // Docs without a highlight entry are dropped, so a page whose docs all lack
                // highlights yields no items.
                for (Iterator<TMGSArticle> iter = mArticlesSortedFromServer.iterator(); iter.hasNext(); ) {
                    TMGSArticle article = iter.next();
                    item = mHighlightItemsById.get(article.getGsId());

                    if (item == null) {
                        iter.remove();
                        continue;
                    }

                    item.setArticle(article);
                    mResultItems.add(item);
                }
                this.mCanLoadMoreResults = (mArticlesSortedFromServer.size() == mMaxItemsPerPage);

            }

            generateDisplayedItems();
        }

        /**
         * Returns the first string of a highlight array, or an empty string when the array is
         * empty or its first value is not a string; any further values are skipped so the reader
         * ends just after the array.
         */
        protected String parseContentArray(JsonReader json) throws IOException {
            json.beginArray();

            String res = "";

            if (json.peek() != JsonToken.END_ARRAY) {
                try {
                    // If nextString fails here the value is not consumed; it is skipped below
                    // together with any further values.
                    res = json.nextString();
                } catch (Throwable t) {
                    res = "";
                }
            }
            while (json.hasNext()) {
                json.skipValue();
            }

            json.endArray();

            return res;
        }

        /**
         * Builds mFilter from the reply's filters object. Bookmark organising starts from the
         * app's default bookmark filter and other types from a new builder, so keys missing from
         * the reply keep those starting values.
         */
        protected void parseFilters(JsonReader json) throws Exception {
            json.beginObject();

            TMGSFilter.Builder fbuild = null;
            if (TMGSQuery.this.getType() == TYPE.BOOKMARKS_ORGANIZE) {
                fbuild = new TMGSFilter.Builder(TMGSManager.get().getAppCallback().getDefaultBookmarksFilter());
            } else {
                fbuild = new TMGSFilter.Builder();
            }

            String name;
            String value;

            String[] split;
            while (json.hasNext()) {
                name = json.nextName();

                if (name.equals(K_ONLY_ACCESSIBLE)) {
                    fbuild.setOnlyAccessible(json.nextBoolean());
                } else if (name.equals(K_ONLY_DOWNLOADED)) {
                    fbuild.setOnlyDownloaded(json.nextBoolean());

                } else if (name.equals(K_CONTENT_TYPE)) {
                    fbuild.setSelectedContentTypeOption(json.nextString());

                } else if (name.equals(K_DATE_START)) {
                    // Dates use the enclosing query's yyyy-MM-dd format; a parse failure
                    // propagates out of parse and so discards the whole reply.
                    fbuild.setStartDate(mSdf.parse(json.nextString()));

                } else if (name.equals(K_DATE_END)) {
                    fbuild.setEndDate(mSdf.parse(json.nextString()));

                } else if (name.equals(K_GROUPS_IDS)) {
                    // Group ids come as one comma-separated string: "3,,7" selects 3 and 7 and
                    // ignores the empty entry, and a non-numeric entry stops the loop, leaving the
                    // ids before it selected.
                    try {
                        value = json.nextString();
                        split = value.split(",");
                        for (int i = 0; i < split.length; i++) {
                            if (split[i].length() > 0) {
                                fbuild.setPdfGroupSelected(Integer.parseInt(split[i]), true);
                            }

                        }
                    } catch (Throwable t) {
                        // malformed group ids are ignored
                    }

                } else {
                    json.skipValue();
                }
            }

            json.endObject();

            mFilter = fbuild.build();
        }

        /**
         * Appends each doc to mArticlesSortedFromServer in array order; TMGSArticle reads its own
         * object from the reader using the one formatter shared by the whole array.
         */
        protected void parseDocsArray(JsonReader json) throws IOException {
            json.beginArray();

            TMGSArticle article;
            // The pattern uses 'HH' (24-hour); the 'Z' is a literal, so the zone is set to UTC.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            while (json.hasNext()) {
                article = new TMGSArticle(json, sdf);
                mArticlesSortedFromServer.add(article);
            }
            json.endArray();

        }

        /**
         * Reads an array of folder objects; when building a folder throws, skipValue is called and
         * the loop goes on with the next entry.
         */
        protected void parseFolders(JsonReader json) throws IOException {
            json.beginArray();
            TMGSTopicFolder folder;
            while (json.hasNext()) {
                try {
                    folder = new TMGSTopicFolder(json);
                    mTopicFolders.add(folder);
                    mTopicFoldersByPhrase.put(folder.getCleanPhrase().toLowerCase(), folder);
                    mTopicFoldersByGsId.put(folder.getGsFolderId(), folder);
                } catch (Throwable t) {
                    json.skipValue();
                }

            }
            json.endArray();

        }

        /**
         * Reads an object that maps each server id to its highlight fields and builds one item per
         * id, with empty strings for any text field that is absent; a repeated id replaces the
         * earlier item.
         */
        protected void parseHighlighting(JsonReader json) throws IOException {
            json.beginObject();

            TMGSItem item;
            String gsId;
            String title;
            String subtitle;
            String body;
            List<String> imgSources;
            String name;
            while (json.hasNext()) {
                gsId = json.nextName();
                json.beginObject();

                title = "";
                subtitle = "";
                body = "";
                // Stays null until a string URL is read, so setImgSources is called only for items
                // with at least one image URL.
                imgSources = null;

                String imgUrl;
                while (json.hasNext()) {
                    name = json.nextName();

                    if (name.equals(K_TITLE_HIGHLIGHT)) {
                        title = parseContentArray(json);

                    } else if (name.equals(K_SUBTITLE_HIGHLIGHT)) {
                        subtitle = parseContentArray(json);


                    } else if (name.equals(K_BODY_HIGHLIGHT)) {
                        body = parseContentArray(json);


                    } else if (name.equals(K_IMAGE_SRC)) {
                        json.beginArray();
                        imgSources = null;
                        // Non-string entries make nextString throw without advancing, so they are
                        // skipped in the catch.
                        while (json.peek() != JsonToken.END_ARRAY) {
                            try {
                                imgUrl = json.nextString();
                                if (imgSources == null) {
                                    imgSources = new ArrayList<String>();
                                }
                                imgSources.add(imgUrl);
                            } catch (Throwable t) {
                                json.skipValue();
                            }


                        }
                        json.endArray();


                    } else {
                        json.skipValue();
                    }

                }

                json.endObject();

                item = new TMGSItem(gsId, title, subtitle, body);
                if (imgSources != null) {
                    item.setImgSources(imgSources);
                }
                mHighlightItemsById.put(item.getGsId(), item);
            }

            json.endObject();

        }

        /**
         * Only docs, numFound and start are read; docs are stored unpaired and matched to
         * highlights later in parse.
         */
        protected void parseResponse(JsonReader json) throws IOException {
            json.beginObject();

            String name;

            while (json.hasNext()) {
                name = json.nextName();

                if (name.equals(K_DOCS)) {
                    parseDocsArray(json);
                } else if (name.equals(K_TOTAL_NUM_FOUND)) {
                    mTotalResults = json.nextInt();
                } else if (name.equals(K_START)) {
                    mStartIdx = json.nextInt();

                } else {
                    json.skipValue();
                }

            }
            json.endObject();

        }

        /**
         * The header object is consumed without any of its values being read.
         */
        protected void parseResponseHeader(JsonReader json) throws IOException {
            json.skipValue();
        }
    }

    /**
     * Creates the query up front, so the TMGSQuery constructor's event registration and manager
     * reads happen when the Builder is made. Setters write straight into the query and build()
     * turns the fields into POST parameters once, so a setter called after build changes the field
     * but not what is posted.
     */
    public static class Builder {

        protected SimpleDateFormat mSdf = new SimpleDateFormat("yyyy-MM-dd");
        TMGSQuery query = new TMGSQuery();

        /**
         * Fills a fresh response with count fake items dated from now onward. The date moves a day
         * ahead after items whose index divides by 4 or 7, so count 8 puts item 0 on day 0, items
         * 1 to 4 on day 1 and items 5 to 7 on day 2; every third item reuses its subtitle as
         * headline.
         */
        public Builder addDummyItems(int count) {
            Calendar cal = Calendar.getInstance();

            query.mResp = query.new Response();

            if (query.mResp.mResultItems.size() > 0) {
                cal.setTime(query.mResp.mResultItems.get(query.mResp.mResultItems.size() - 1).getDate());
            }

            for (int i = 0; i < count; i++) {
                String headline = "Dummy item title " + i;
                String subtitle = "Dummy item headline / subtitle for dummy item " + i + " with longer extended text to test varying item height";
                if (i % 3 == 0) {
                    headline = subtitle;
                }
                TMGSItem ti = new TMGSItem("dummyGsId-" + i,
                        headline,
                        subtitle,
                        "Dummy item intro text. Lorem ipsum dolor sit amet, consectetur adipiscing elit, sed do eiusmod tempor incididunt ut labore et dolore magna aliqua. Ut enim ad minim veniam, quis nostrud exercitation ullamco laboris nisi ut aliquip ex ea commodo consequat. Duis aute irure dolor in reprehenderit in voluptate velit esse cillum dolore eu fugiat nulla pariatur. Excepteur sint occaecat cupidatat non proident, sunt in culpa qui officia deserunt mollit anim id est laborum.");

                ti.setArticle(new TMGSArticle(cal.getTime()));

                query.mResp.mResultItems.add(ti);

                if (i % 4 == 0 || i % 7 == 0) {
                    cal.add(Calendar.DAY_OF_YEAR, 1); // advancing only now and then lets several items share one date
                }
            }

            query.mResp.generateDisplayedItems();

            return this;
        }

        /**
         * Reads the fields set so far into a new parameter map. Shared values come from the
         * manager: accessible and downloaded issue ids, page size and the place ranges for the
         * type; the SSO id is included only when set.
         */
        public TMGSQuery build() {
            query.mReqPostParams = new HashMap<String, String>();
            query.mReqPostParams.put(PARAM_APP_ID, query.mAppId);
            if (query.mSsoId != null) {
                query.mReqPostParams.put(PARAM_SSO_ID, query.mSsoId);
            }

            query.mReqPostParams.put(PARAM_APP_ID, query.mAppId);

            query.mReqPostParams.put(PARAM_ACCESSIBLE_ISSUES_IDS, TMGSManager.get().getAccessibleIssuesIdsString());
            query.mReqPostParams.put(PARAM_DOWNLOADED_ISSUES_IDS, TMGSManager.get().getDownloadedIssuesIdsString());
            query.mReqPostParams.put(PARAM_NUM_ITEMS_PER_PAGE, Integer.toString(TMGSManager.get().getAppCallback().getResultsPagingItemsCount()));
            query.mReqPostParams.put(PARAM_RANGE, TMGSManager.get().getAppCallback().getPdfPlaceRanges(query.mType).toString());


            TMGSFilter f = query.mFilter;
            // Filter values are posted only when a filter is set; dates are formatted as
            // yyyy-MM-dd, and the content type is left out when the filter has none selected.
            if (f != null) {
                query.mReqPostParams.put(K_ONLY_ACCESSIBLE, Boolean.toString(f.getFlagOnlyAccessibleIssues()));
                query.mReqPostParams.put(K_ONLY_DOWNLOADED, Boolean.toString(query.mFilter.getFlagOnlyDownloadedIssues()));

                String contentTypePostValue = query.mFilter.getSelectedContentTypeString();
                if (contentTypePostValue != null) {
                    query.mReqPostParams.put(K_CONTENT_TYPE, contentTypePostValue);
                }

                query.mReqPostParams.put(K_GROUPS_IDS, query.mFilter.getSelectedPdfGroupsIdsString());
                query.mReqPostParams.put(K_DATE_START, mSdf.format(query.mFilter.getStartDate()));
                query.mReqPostParams.put(K_DATE_END, mSdf.format(query.mFilter.getEndDate()));

            }


            switch (query.mType) {
                case TOPIC_MONITOR_ADD:
                    query.mReqPostParams.put(PARAM_PHRASE, query.mPhrase);
                    break;
                case TOPIC_MONITOR_GET:
                    // Set only when setTopicFolders got a list; an empty list, or one whose
                    // folders are all active, posts an empty string.
                    String txt = query.mDeactivatedThemeFolderIds;
                    if (txt != null) {
                        query.mReqPostParams.put(PARAM_DEACTIVATE_FOLDERS, txt);
                    }
                    query.mReqPostParams.put(PARAM_PERSIST_FILTERS, Boolean.toString(query.mPersistFilters));
                    break;
                case TOPIC_MONITOR_DELETE:
                    // Needs a topic folder to have been set, as its id is read directly.
                    query.mReqPostParams.put(PARAM_FOLDER_ID, query.mTopicFolder.getGsFolderId());
                    break;
                case SEARCH:
                    query.mReqPostParams.put(PARAM_SECOND_SEARCH, Boolean.toString(query.mCanPerformSecondSearch));
                    query.mReqPostParams.put(PARAM_PERSIST, Boolean.toString(query.mPersist));
                    query.mReqPostParams.put(PARAM_PHRASE, query.mPhrase);
                    break;
                case BOOKMARKS_ORGANIZE:

                    // Posted as a single JSON array string of objects with id, documentId,
                    // articleId (empty when the bookmark has none) and createdAt; with no
                    // bookmarks set the array is empty.
                    JSONArray jbookmarks = new JSONArray();

                    try {
                        if (query.mBookmarks != null) {
                            JSONObject jbookmark;
                            for (TMGSBookmark b : query.mBookmarks.values()) {
                                jbookmark = new JSONObject();
                                jbookmark.put("id", b.getId());
                                jbookmark.put("documentId", b.getIssueId());
                                jbookmark.put("articleId", b.getArticleId() == null ? "" : b.getArticleId());
                                jbookmark.put("createdAt", b.getCreatedAt());

                                jbookmarks.put(jbookmark);
                            }

                        }
                    } catch (Throwable t) {
                        // keep the bookmarks collected so far
                    }
                    query.mReqPostParams.put(PARAM_BOOKMARKS, jbookmarks.toString());
                    break;
            }
            return query;
        }

        public Builder setAppId(String appId) {
            query.mAppId = appId;
            return this;
        }

        /**
         * Adds to any bookmarks set earlier, keyed by the decimal id so parse can look each one up
         * by a doc's bookmark id; a repeated id keeps the last bookmark.
         */
        public Builder setBookmarks(List<TMGSBookmark> bookmarks) {
            if (query.mBookmarks == null) {
                query.mBookmarks = new HashMap<String, TMGSBookmark>();
            }
            for (TMGSBookmark b : bookmarks) {
                query.mBookmarks.put(Integer.toString(b.getId()), b);
            }
            return this;
        }

        public Builder setFilter(TMGSFilter filter) {
            query.mFilter = filter;
            return this;
        }

        public Builder setPersist(boolean persist) {
            query.mPersist = persist;
            return this;
        }

        public Builder setPersistFilters(boolean persistFilters) {
            query.mPersistFilters = persistFilters;
            return this;
        }

        public Builder setSearchPhrase(String phrase) {
            query.mPhrase = phrase;
            return this;
        }

        public Builder setSecondSearch(boolean isItSecondSearch) {
            query.mCanPerformSecondSearch = isItSecondSearch;
            return this;
        }

        public Builder setSsoId(String ssoId) {
            query.mSsoId = ssoId;
            return this;
        }

        public Builder setTopicFolder(TMGSTopicFolder topicFolder) {
            query.mTopicFolder = topicFolder;
            return this;
        }

        /**
         * Records the list and the comma-joined ids of its inactive folders: inactive folders with
         * ids 12 and 40 give "12,40" once the trailing comma is dropped.
         */
        public Builder setTopicFolders(List<TMGSTopicFolder> topicFolders) {

            query.mThemeFolders = topicFolders;
            if (topicFolders == null) {
                query.mDeactivatedThemeFolderIds = null;
            } else {
                StringBuilder sb = new StringBuilder();
                for (TMGSTopicFolder folder : topicFolders) {
                    if (!folder.isActive()) {
                        sb.append(folder.getGsFolderId()).append(',');
                    }
                }

                if (sb.length() > 0) {
                    sb.deleteCharAt(sb.length() - 1);
                }
                query.mDeactivatedThemeFolderIds = sb.toString();
            }

            return this;
        }

        public Builder setType(TYPE type) {
            query.mType = type;
            return this;
        }
    }

    /**
     * Reads only numFound from a flat object and leaves the item and display lists empty.
     */
    class CountResponse extends Response {
        @Override
        public void parse(JsonReader json) throws IOException {
            json.beginObject();

            String name;
            while (json.hasNext()) {
                name = json.nextName();
                if (name.equals(K_TOTAL_NUM_FOUND)) {
                    mTotalResults = json.nextInt();

                } else {
                    json.skipValue();
                }

            }
            json.endObject();
        }
    }

    /**
     * Expects the whole reply to be a bare array of folder objects rather than an object.
     */
    class FoldersResponse extends Response {

        @Override
        public void parse(JsonReader json) throws IOException {
            parseFolders(json);
        }

    }

    /**
     * Latest started query per type, keyed by the type's ordinal and guarded by locking on the
     * array itself; runs check it just before sending, so an older queued query of the same type
     * skips its request.
     */
    private static SparseArray<TMGSQuery> instancesByType = new SparseArray<TMGSQuery>();

    private static boolean isCurrent(TMGSQuery query) {
        synchronized (instancesByType) {
            return instancesByType.get(query.getType().ordinal()) == query;
        }

    }

    private static void register(TMGSQuery query) {
        synchronized (instancesByType) {
            instancesByType.put(query.getType().ordinal(), query);
        }
    }

    protected long mTimestampMillis;
    protected TMGSFilter mFilter;
    protected String mPhrase;
    protected String mSsoId;
    protected TMGSTopicFolder mTopicFolder;
    protected HashMap<String, TMGSBookmark> mBookmarks;
    protected boolean mPersist;
    protected boolean mPersistFilters;
    protected boolean mCanPerformSecondSearch;
    /**
     * Page index to request next; it starts at 1 and advances only after a successful load, so
     * after a failure the same page is asked for again.
     */
    protected int mNextResultsPageIdx;
    /**
     * Page size read once at construction; it decides whether a parsed or merged page counts as
     * full.
     */
    protected int mMaxItemsPerPage;
    protected TYPE mType;
    protected String mAppId;

    protected Map<String, String> mReqPostParams;

    /**
     * Set by the first successful load; nothing in this class clears it.
     */
    private boolean success = false;


    /**
     * Non-null while a request from execute or the subset loaders is in flight; execute,
     * loadNextSubset and both cache loaders return early while it is set.
     */
    protected volatile P4PHttp.Request mHttpReq;
    /**
     * Current result set; processJson replaces it with a merged copy, and the cache loaders
     * replace it with a fresh Response.
     */
    protected volatile Response mResp;


    protected SimpleDateFormat mSdf = new SimpleDateFormat("yyyy-MM-dd");
    protected List<TMGSTopicFolder> mThemeFolders;
    protected String mDeactivatedThemeFolderIds = null;

    /**
     * Listens for HTTP completion and data-source load events, and starts as a SEARCH query for
     * page 1 with second search off.
     */
    protected TMGSQuery() {
        EV.register("P4PHttp_asyncReqDone", this);
        EV.register("evP4PDataSourceLoaded", this);
        mTimestampMillis = TMGSManager.get().getTimestampMillis();
        mCanPerformSecondSearch = false;
        mMaxItemsPerPage = TMGSManager.get().getAppCallback().getResultsPagingItemsCount();
        mNextResultsPageIdx = 1;
        mType = TYPE.SEARCH;
    }

    private Response createResponse() {
        Response res;
        switch (mType) {
            case TOPIC_MONITOR_ADD:
            case TOPIC_MONITOR_DELETE:
            case TOPIC_MONITOR_LIST:
                res = new FoldersResponse();
                break;

            case TOPIC_MONITOR_NEW_HITS_COUNT:
                res = new CountResponse();
                break;
            case BOOKMARKS_ORGANIZE:
            case TOPIC_MONITOR_GET:
            case TOPIC_MONITOR_MERGE:
            case SEARCH:
            default:
                res = new Response();
                break;
        }
        return res;
    }


    /**
     * Does nothing while a request is in flight. It registers this query as current before
     * queuing, so a newer query of the same type that registers before the run starts makes this
     * run skip, as does a null URL for the type. The request runs synchronously on the executor
     * thread and streams its reply into processJson.
     */
    public void execute() {
        if (mHttpReq != null) {
            return;
        }
        register(this);

        Runnable t = new Runnable() {
            @Override
            public void run() {
                String url = TMGSManager.get().getApiUrl(mType);

                if (url != null && isCurrent(TMGSQuery.this)) {

                    P4PHttp.RequestBuilder builder = App.get().p4pHttp()
                            .POST(url);

                    // Written at send time, so the index already reflects any earlier successful
                    // page.
                    mReqPostParams.put(PARAM_PAGE_IDX, Integer.toString(mNextResultsPageIdx));

                    builder.postParams(mReqPostParams).processResponseWith(TMGSQuery.this);
                    mHttpReq = builder.build();
                    mHttpReq.execSync();

                    finalizeQueryRequest();

                    EV.post("EV_QUERY_RESULT_SET_UPDATED", TMGSQuery.this);
                }
            }
        };
        TMGSManager.get().getExecutor().execute(t);
    }

    /**
     * Acts only when the data source filled the current mResp, so completions for replaced
     * responses are ignored; a load from cache or server counts as success and advances the page.
     */
    protected void finalizeQueryRequest(P4PDataSource<Response> source) {
        if (source.getData() == mResp) {
            if (source.getStatus() == P4PDataSource.STATUS.LOADED_CACHE || source.getStatus() == P4PDataSource.STATUS.LOADED_SERVER) {
                success = true;
                mNextResultsPageIdx++;
            }
            EV.post("EV_QUERY_RESULT_SET_UPDATED", this);
        }
    }

    public TMGSFilter getFilter() {
        return mFilter;
    }

    public String getPhrase() {
        return mPhrase;
    }

    public Response getReponse() {
        return mResp;
    }

    public long getTimestampMillis() {
        return mTimestampMillis;
    }

    public TYPE getType() {
        return mType;
    }

    public boolean isPersistFilters() {
        return mPersistFilters;
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * Starts a cache read into a fresh response using the parameters as they stand, including the
     * last page index written. It is skipped when the type has no URL, while a request is in
     * flight, or while the current response is still loading.
     */
    public void loadFromCache(final String cacheId) {
        String url = TMGSManager.get().getApiUrl(mType);

        if (url != null) {
            if (mHttpReq != null) {
                return;
            }
            if (mResp == null || mResp.getStatus() != P4PDataSource.STATUS.LOADING) {
                mResp = createResponse();

                P4PHttp.RequestBuilder rb = App.get().p4pHttp()
                        .POST(url)
                        .postParams(mReqPostParams);
                P4PDataSource<Response> ds = new P4PDataSource(cacheId, rb, App.get().getTime());

                ds.loadFromCache(mResp, TMGSManager.get().getExecutor());
            }
        }
    }

    /**
     * Like execute, but a data source loads from the server into a fresh response that replaces
     * mResp instead of being merged, and the run ends through the data-source finalize overload.
     */
    public void loadFromServerAndCache(final String cacheId) {

        if (mHttpReq != null) {
            return;
        }

        if (mResp == null || mResp.getStatus() != P4PDataSource.STATUS.LOADING) {
            register(this);
            Runnable t = new Runnable() {
                @Override
                public void run() {
                    String url = TMGSManager.get().getApiUrl(mType);

                    if (url != null && isCurrent(TMGSQuery.this)) {
                        mResp = createResponse();
                        mReqPostParams.put(PARAM_PAGE_IDX, Integer.toString(mNextResultsPageIdx));

                        P4PHttp.RequestBuilder rb = App.get().p4pHttp()
                                .POST(url)
                                .postParams(mReqPostParams);

                        P4PDataSource ds = new P4PDataSource(cacheId, rb, App.get().getTime());

                        ds.loadFromServer(mResp, false);

                        finalizeQueryRequest(ds);
                    }
                }
            };
            TMGSManager.get().getExecutor().execute(t);
        }

    }

    /**
     * Fetches the next page on the executor, and processJson appends it after the pages already
     * held; unlike execute, it posts only the update event that finalizing sends.
     */
    public void loadNextSubset() {
        if (mHttpReq != null) {
            return;
        }

        register(this);
        Runnable t = new Runnable() {
            @Override
            public void run() {
                String url = TMGSManager.get().getApiUrl(mType);

                if (url != null && isCurrent(TMGSQuery.this)) {

                    P4PHttp.RequestBuilder builder = App.get().p4pHttp().POST(url);

                    mReqPostParams.put(PARAM_PAGE_IDX, Integer.toString(mNextResultsPageIdx));

                    builder.postParams(mReqPostParams).processResponseWith(TMGSQuery.this);
                    mHttpReq = builder.build();
                    mHttpReq.execSync();

                    finalizeQueryRequest();
                }
            }
        };
        TMGSManager.get().getExecutor().execute(t);

    }

    /**
     * Runs on the caller's thread and registers itself first, so the staleness check always
     * passes. The page size and accessible issue id it posts stay in the parameter map for later
     * loads, while mMaxItemsPerPage still decides whether the page counts as full.
     */
    public void loadNextSubsetSync(int numItemsPerPage, int accessibleIssueId) {
        String url = TMGSManager.get().getApiUrl(mType);

        register(this);

        if (url != null && isCurrent(TMGSQuery.this)) {

            P4PHttp.RequestBuilder builder = App.get().p4pHttp().POST(url);

            mReqPostParams.put(PARAM_PAGE_IDX, Integer.toString(mNextResultsPageIdx));
            mReqPostParams.put(PARAM_NUM_ITEMS_PER_PAGE, Integer.toString(numItemsPerPage));
            mReqPostParams.put(PARAM_ACCESSIBLE_ISSUES_IDS, Integer.toString(accessibleIssueId));

            builder.postParams(mReqPostParams).processResponseWith(TMGSQuery.this);
            mHttpReq = builder.build();
            mHttpReq.execSync();

            finalizeQueryRequest();
        }
    }

    /**
     * The first parsed reply becomes mResp directly; each later one calls merge as the newer side,
     * so even a CountResponse or FoldersResponse page ends up inside a full Response.
     */
    @Override
    public void processJson(JsonReader json) throws IOException {

        Response resp = createResponse();
        try {
            resp.parse(json);
            if (mResp == null) {
                mResp = resp;
            } else {
                mResp = resp.merge(mResp);
            }
        } catch (Throwable e) {
            // unparsable responses leave the current result set unchanged
        }
    }

    /**
     * An event whose data is the in-flight request finalizes that request, and a data-source
     * loaded event goes to the overload that checks it belongs to mResp; every event reports as
     * handled.
     */
    @Override
    public boolean uiEvent(String e, Object data) {

        if (data == mHttpReq) {
            finalizeQueryRequest();
        } else if (e.equals("evP4PDataSourceLoaded")) {
            finalizeQueryRequest((P4PDataSource) data);
        }


        return true;
    }

    /**
     * Must run only while mHttpReq is set; it takes success from the request's last response,
     * clears mHttpReq so the next load can start, and posts the update event.
     */
    protected void finalizeQueryRequest() {
        if (mHttpReq.getLastResponse().success()) {
            success = true;
            mNextResultsPageIdx++;
        }
        mHttpReq = null;
        EV.post("EV_QUERY_RESULT_SET_UPDATED", this);
    }

}
