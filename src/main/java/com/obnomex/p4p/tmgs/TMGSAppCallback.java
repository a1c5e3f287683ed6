package com.obnomex.p4p.tmgs;

import android.app.Activity;
import android.content.res.Configuration;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PFragment;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4p.model.PdfPlaces;
import com.obnomex.util.NetworkMonitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the TMGS search, topic monitor and bookmarks need from the app: ids, the searchable groups
 * and dates, access and download state, image loading and the bookmark store. Values computed by
 * the gen* methods are cached until destroyCache.
 */
public abstract class TMGSAppCallback {

    /**
     * The app's bookmark store.
     */
    public interface BookmarksIO {
        /**
         * Bookmarks the article; an already bookmarked article keeps its bookmark.
         */
        TMGSBookmark addBookmark(TMGSArticle article);

        /**
         * @return the bookmark of the article, or null
         */
        TMGSBookmark getBookmarkForArticle(TMGSArticle article);

        List<TMGSBookmark> getBookmarks();

        /**
         * @return true if the bookmark was in the store
         */
        boolean removeBookmark(TMGSBookmark bookmark);

        /**
         * Writes the store and hands it on to any sync the app does.
         */
        void saveAndSync();
    }

    /**
     * Cached values: null means not computed yet. They are filled lazily under the instance lock
     * and cleared by destroyCache.
     */
    protected List<PdfGroup> mSearchablePdfGroups;
    protected Date mMinSearchDate;
    protected Date mMaxSearchDate;
    protected List<PdfDocument> mDownloadedIssues;
    protected List<PdfDocument> mAccessibleDocuments;
    /**
     * Keys must not be null, because EnumMap rejects a null key on put.
     */
    protected final Map<TMGSQuery.TYPE, JSONArray> mPdfPlaceRanges = new EnumMap<>(TMGSQuery.TYPE.class);
    protected BookmarksIO mBookmarksIO;

    /* values the app has to supply */

    public abstract String getAppId();

    public abstract String getSsoid();

    /**
     * Base url of the TMGS api (GSBaseURL), or null when the feature is not configured.
     */
    public abstract String tmgsGetAPIBaseUrl();

    public abstract boolean isIssueAccessible(PdfDocument doc);

    public abstract void loadImage(Activity hostActivity, String imageUrl, String urlKey, ImageView into);

    public abstract void loadImage(Fragment hostFragment, String imageUrl, String urlKey, ImageView into);

    protected abstract List<PdfDocument> genDownloadedIssues();

    protected abstract JSONArray genPdfPlaceRanges(TMGSQuery.TYPE searchType);

    public abstract List<PdfGroup> genSearchablePdfGroups();

    public abstract Date genMinSearchDate();

    public abstract Date genMaxSearchDate();

    /* defaults the app may override */

    /**
     * @return true when the app opened the article itself
     */
    public boolean articleClicked(P4PFragment host, TMGSArticle article) {
        return false;
    }

    /**
     * @return true when the app opened the bookmark itself
     */
    public boolean onBookmarkClicked(P4PFragment host, TMGSBookmark bookmark) {
        return false;
    }

    public boolean contentTypeFilterEnabled() {
        return false;
    }

    /**
     * The date options of the filter, in the form TMGSDateOption.parseOptions reads.
     */
    public String getFilterDateSetParam() {
        return "0,0d,1d,7d,1m,1y";
    }

    public int getMaxSearchPhraseLength() {
        return 100;
    }

    public int getMinSearchPhraseLength() {
        return 3;
    }

    public Date getMinSelectableDate() {
        // Defaults to the cached search minimum, so destroyCache also resets this value.
        return getMinSearchDate();
    }

    public int getResultsPagingItemsCount() {
        return 20;
    }

    /**
     * The longest selectable date range, in the form TMGSDateRangeLimit.parseParam reads; null
     * means no limit.
     */
    public String getSelectableDateRangeLimitParam() {
        return null;
    }

    public boolean isThemenMonitorActive() {
        return true;
    }

    public boolean isUserSelectedGroup(PdfGroup group) {
        return false;
    }

    /**
     * Small screens count as smartphones (smallest width under 600dp).
     */
    public boolean isSmartphone() {
        // Needs App to be initialised. For example, a 411dp phone counts as a smartphone, and a
        // 600dp tablet does not.
        Configuration cfg = App.get().getResources().getConfiguration();
        return cfg.smallestScreenWidthDp < 600;
    }

    /**
     * @return true when there is no network, so the action cannot run
     */
    public boolean noNetworkForTMGSAction() {
        return !NetworkMonitor.get().isNetworkActive();
    }

    public boolean showExtendedGroupName() {
        return false;
    }

    /**
     * The local bookmark store, kept in the app preferences.
     */
    public synchronized BookmarksIO getBookmarksIO() {
        // A single store per callback. Two instances would hold separate in-memory lists, and
        // whichever saved last would overwrite the other.
        if (mBookmarksIO == null) {
            mBookmarksIO = new PreferencesBookmarksIO();
        }
        return mBookmarksIO;
    }

    /* cached values */

    public synchronized void destroyCache() {
        mSearchablePdfGroups = null;
        mMinSearchDate = null;
        mMaxSearchDate = null;
        mDownloadedIssues = null;
        mAccessibleDocuments = null;
        mPdfPlaceRanges.clear();
    }

    /**
     * The filter the bookmark screen starts with: all searchable groups over the whole searchable
     * date range.
     */
    public TMGSFilter getDefaultBookmarksFilter() {
        // Marks the full searchable range as the default date setup, so the dates button does not
        // show as activated for it.
        return new TMGSFilter.Builder()
                .setStartDate(getMinSearchDate())
                .setEndDate(getMaxSearchDate())
                .assumeCurrentDateSetupIsDefault()
                .build();
    }

    public synchronized Date getMinSearchDate() {
        // A null from genMinSearchDate is not cached, so gen is called again on every access.
        if (mMinSearchDate == null) {
            mMinSearchDate = genMinSearchDate();
        }
        return mMinSearchDate;
    }

    public synchronized Date getMaxSearchDate() {
        if (mMaxSearchDate == null) {
            mMaxSearchDate = genMaxSearchDate();
        }
        return mMaxSearchDate;
    }

    /**
     * The same groups for every query type; the type is passed on to the ranges only.
     */
    public synchronized List<PdfGroup> getSearchablePdfGroups(TMGSQuery.TYPE type) {
        if (mSearchablePdfGroups == null) {
            List<PdfGroup> groups = genSearchablePdfGroups();
            // A null result is cached as an empty list, so callers never get null and gen is not
            // retried until destroyCache.
            mSearchablePdfGroups = groups == null ? new ArrayList<PdfGroup>() : groups;
        }
        return mSearchablePdfGroups;
    }

    public synchronized JSONArray getPdfPlaceRanges(TMGSQuery.TYPE type) {
        JSONArray ranges = mPdfPlaceRanges.get(type);
        if (ranges == null) {
            // A missing entry is generated once per type; a null result is cached as an empty
            // array.
            ranges = genPdfPlaceRanges(type);
            if (ranges == null) {
                ranges = new JSONArray();
            }
            mPdfPlaceRanges.put(type, ranges);
        }
        return ranges;
    }

    public synchronized List<PdfDocument> getDownloadedIssues() {
        if (mDownloadedIssues == null) {
            List<PdfDocument> docs = genDownloadedIssues();
            mDownloadedIssues = docs == null ? new ArrayList<PdfDocument>() : docs;
        }
        return mDownloadedIssues;
    }

    /**
     * The documents of the searchable groups the user has access to.
     */
    public synchronized List<PdfDocument> getAccessibleDocuments() {
        if (mAccessibleDocuments == null) {
            List<PdfDocument> docs = new ArrayList<>();
            // Built from the cached groups. A later change in access shows only after
            // destroyCache.
            for (PdfGroup group : getSearchablePdfGroups(null)) {
                List<PdfDocument> groupDocs = group.getDocuments();
                // Groups without documents add nothing.
                if (groupDocs == null) continue;
                for (PdfDocument doc : groupDocs) {
                    if (isIssueAccessible(doc)) {
                        docs.add(doc);
                    }
                }
            }
            mAccessibleDocuments = docs;
        }
        return mAccessibleDocuments;
    }

    /**
     * An issue that is not in the current catalogue counts as not accessible.
     */
    public boolean isIssueAccessible(int issueId) {
        // Any failure while reading the app state counts as not accessible.
        try {
            PdfPlaces places = App.get().getState().getPdfPlaces();
            PdfDocument doc = places == null ? null : places.findDocumentById(issueId);
            return doc != null && isIssueAccessible(doc);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Bookmark store in the app preferences, one JSON array under PREF_KEY. Changes are kept in
     * memory until saveAndSync.
     */
    protected static class PreferencesBookmarksIO implements BookmarksIO {

        /**
         * Stored bookmarks live under this key; renaming it leaves the existing ones unread.
         */
        public static final String PREF_KEY = "tmgsBookmarks";

        protected List<TMGSBookmark> mBookmarks;

        /**
         * Preferences are read only once per instance. Later writes to the key by other code are
         * not seen.
         */
        protected synchronized List<TMGSBookmark> load() {
            if (mBookmarks == null) {
                mBookmarks = new ArrayList<>();
                try {
                    // "[]" makes a first start load an empty store. A bad entry ends the loop:
                    // entries read before it stay, and the rest are dropped.
                    JSONArray arr = new JSONArray(App.getPreferences().getString(PREF_KEY, "[]"));
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject o = arr.getJSONObject(i);
                        // A missing id, type or documentId, or an unknown type name, throws and
                        // ends loading at this entry.
                        mBookmarks.add(new TMGSBookmark(o.getInt("id"),
                                TMGSBookmark.TYPE.valueOf(o.getString("type")),
                                o.getInt("documentId"),
                                o.optInt("page", 0),
                                o.isNull("articleId") ? null : o.optString("articleId", null),
                                o.optLong("createdAt", 0),
                                o.isNull("imageUri") ? null : o.optString("imageUri", null),
                                o.isNull("externalImageUrl") ? null : o.optString("externalImageUrl", null),
                                o.isNull("imageVersion") ? null : o.optString("imageVersion", null)));
                    }
                } catch (Throwable t) {
                    // an unreadable store starts empty
                }
            }
            return mBookmarks;
        }

        protected static boolean sameArticle(TMGSBookmark b, TMGSArticle a) {
            // Only article bookmarks match, and a bookmark with a null article id never matches.
            return b.getType() == TMGSBookmark.TYPE.ARTICLE_BOOKMARK
                    && b.getIssueId() == a.getIssueId()
                    && b.getArticleId() != null
                    && b.getArticleId().equals(a.getArticleId());
        }

        @Override
        public synchronized TMGSBookmark addBookmark(TMGSArticle article) {
            TMGSBookmark existing = getBookmarkForArticle(article);
            if (existing != null) {
                return existing;
            }
            // The new id is one above the highest, starting at 1. For example, ids 2 and 5 give 6.
            // Removed ids are reused only if they were the highest.
            int id = 1;
            for (TMGSBookmark b : load()) {
                id = Math.max(id, b.getId() + 1);
            }
            TMGSBookmark b = new TMGSBookmark(id, TMGSBookmark.TYPE.ARTICLE_BOOKMARK, article.getIssueId(), 0,
                    article.getArticleId(), System.currentTimeMillis(), null, null, null);
            // The article is attached in memory only; it is not written, so bookmarks loaded later
            // have none.
            b.setArticle(article);
            // Kept in memory until saveAndSync.
            load().add(b);
            return b;
        }

        @Override
        public synchronized TMGSBookmark getBookmarkForArticle(TMGSArticle article) {
            if (article == null) return null;
            for (TMGSBookmark b : load()) {
                if (sameArticle(b, article)) {
                    return b;
                }
            }
            return null;
        }

        @Override
        public synchronized List<TMGSBookmark> getBookmarks() {
            // A copy, so callers can iterate while the store changes.
            return Collections.unmodifiableList(new ArrayList<>(load()));
        }

        @Override
        public synchronized boolean removeBookmark(TMGSBookmark bookmark) {
            if (bookmark == null) return false;
            for (int i = 0; i < load().size(); i++) {
                // Matched by id alone; only the first bookmark with that id is removed.
                if (load().get(i).getId() == bookmark.getId()) {
                    load().remove(i);
                    return true;
                }
            }
            return false;
        }

        @Override
        public synchronized void saveAndSync() {
            JSONArray arr = new JSONArray();
            try {
                for (TMGSBookmark b : load()) {
                    JSONObject o = new JSONObject();
                    o.put("id", b.getId());
                    o.put("type", b.getType().name());
                    o.put("documentId", b.getIssueId());
                    o.put("page", b.getPageNo());
                    // A JSON null keeps the key in the stored object. load checks isNull first,
                    // because optString turns a JSON null into the text "null".
                    o.put("articleId", b.getArticleId() == null ? JSONObject.NULL : b.getArticleId());
                    o.put("createdAt", b.getCreatedAt());
                    o.put("imageUri", b.getImageUri() == null ? JSONObject.NULL : b.getImageUri());
                    o.put("externalImageUrl", b.getExternalImageUrl() == null ? JSONObject.NULL : b.getExternalImageUrl());
                    o.put("imageVersion", b.getImageVersion() == null ? JSONObject.NULL : b.getImageVersion());
                    arr.put(o);
                }
            } catch (Throwable t) {
                // On any failure nothing is written, and the stored state stays as it was.
                return;
            }
            // apply() writes to disk asynchronously.
            App.editPreferences().putString(PREF_KEY, arr.toString()).apply();
        }
    }
}
