package com.obnomex.p4p.tmgs;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfPlaces;

/**
 * A bookmark kept by the app's bookmark store: a whole article, a page, or a page with a cut-out.
 * The issue is looked up in the current catalogue by its document id.
 */
public class TMGSBookmark {

    /**
     * Stored by name() in the preferences and read back with valueOf. Renaming a constant makes
     * stored bookmarks of that type, and any entries stored after them, fail to load.
     */
    public enum TYPE {
        ARTICLE_BOOKMARK,
        PAGE_BOOKMARK,
        PAGE_BOOKMARK_WITH_CUT
    }

    /**
     * All stored fields are final; only the attached article can change.
     */
    protected final int mId;
    protected final TYPE mType;
    protected final int mIssueId;
    protected final int mPageNo;
    protected final String mArticleId;
    protected final long mCreatedAt;
    protected final String mImageUri;
    protected final String mExternalImageUrl;
    protected final String mImageVersion;

    /**
     * Not persisted. It is set only on article bookmarks created in this session, and is null
     * otherwise.
     */
    protected TMGSArticle mArticle;

    /**
     * @param articleId        article id for article bookmarks, null for page bookmarks
     * @param createdAt        creation time in milliseconds
     * @param imageUri         local thumbnail uri, or null
     * @param externalImageUrl thumbnail url on the server, or null
     * @param imageVersion     version tag of the thumbnail, or null
     */
    public TMGSBookmark(int id, TYPE type, int issueId, int pageNo, String articleId, long createdAt,
                        String imageUri, String externalImageUrl, String imageVersion) {
        mId = id;
        mType = type;
        mIssueId = issueId;
        mPageNo = pageNo;
        mArticleId = articleId;
        mCreatedAt = createdAt;
        mImageUri = imageUri;
        mExternalImageUrl = externalImageUrl;
        mImageVersion = imageVersion;
    }

    public TMGSArticle getArticle() {
        return mArticle;
    }

    public String getArticleId() {
        return mArticleId;
    }

    public long getCreatedAt() {
        return mCreatedAt;
    }

    public String getExternalImageUrl() {
        return mExternalImageUrl;
    }

    public int getId() {
        return mId;
    }

    public String getImageUri() {
        return mImageUri;
    }

    public String getImageVersion() {
        return mImageVersion;
    }

    /**
     * The bookmarked issue in the current catalogue, or null when it is not there.
     */
    public PdfDocument getIssue() {
        // Unlike TMGSArticle, there is no check for a negative id; the lookup decides. Any failure
        // gives null.
        try {
            PdfPlaces places = App.get().getState().getPdfPlaces();
            return places == null ? null : places.findDocumentById(mIssueId);
        } catch (Throwable t) {
            return null;
        }
    }

    public int getIssueId() {
        return mIssueId;
    }

    public int getPageNo() {
        return mPageNo;
    }

    public TYPE getType() {
        return mType;
    }

    public void setArticle(TMGSArticle article) {
        mArticle = article;
    }
}
