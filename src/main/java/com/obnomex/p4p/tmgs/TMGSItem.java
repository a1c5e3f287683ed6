/*
 * Builds the rows of a list that mixes articles, bookmarks, date separators and two special layout
 * rows, and gives each row a 64-bit id whose top byte marks its kind. An item starts as an article
 * through the public constructor and can then be turned into an article or bookmark row by
 * setArticle or setBookmark, which also set its date and id. Separator and special rows come from
 * the protected constructors. The image, group name and issue id getters prefer the bookmark's
 * data and fall back to the article.
 */
package com.obnomex.p4p.tmgs;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.obnomex.p4p.App;
import com.obnomex.p4plib.R;

import java.io.File;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class TMGSItem {

    //*** ITEM ID MASKS ***//
    protected static final long ID_NO_PREFFIX_MASK = 0x00FF_FFFF_FFFF_FFFFL;          //(64-8=)56bit masked

    protected static final long ID_PREFFIX_ONLY_MASK = 0xFF00_0000_0000_0000L;

    protected static final long ARTICLE_ITEM_ID_PREFFIX = 0xA700_0000_0000_0000L;

    protected static final long DATE_SEP_ITEM_ID_PREFFIX = 0xB700_0000_0000_0000L;

    protected static final long PAGE_BOOKMARK_ITEM_ID_PREFFIX = 0xC700_0000_0000_0000L;

    protected static final long PAGE_CUT_BOOKMARK_ITEM_ID_PREFFIX = 0xC800_0000_0000_0000L;

    //what is inserted in the recyclerview
    enum ItemType {
        ARTICLE,
        ARTICLE_BOOKMARK,
        PAGE_BOOKMARK,
        PAGE_CUT_BOOKMARK,
        DATE_SEPARATOR,
        SPEC_LAYOUT_LOAD_MORE,
        SPEC_LAYOUT_OTHER_RESULTS,
    }

    /**
     * Sorts newer items first. Every item compared needs a non-null date, or Date.after throws.
     */
    public static Comparator<TMGSItem> CMP_BY_DATE_DESC = new Comparator<TMGSItem>() { //newer come first
        @Override
        public int compare(TMGSItem o1, TMGSItem o2) {
            final TMGSItem i1 = o1;
            final TMGSItem i2 = o2;
            if (i1.getDate().after(i2.getDate())) {
                return -1;
            } else if (i2.getDate().after(i1.getDate())) {
                return 1;
            }
            return 0;
        }
    };

    protected TMGSArticle mArticle;
    protected TMGSBookmark mBookmark;

    protected String mGsId;
    protected String mTitle;
    protected String mSubtitle;
    protected String mTextIntro;


    /**
     * Stays null and the id stays zero when the special-item constructor gets a value matching
     * neither layout.
     */
    protected ItemType mType;
    protected int mGroupId;
    protected int mIssueId;         /* The originating issue id  */
    protected long mUniqueId;    /* unique item id  */

    protected Date mDate;

    private List<String> imgSources;

    public TMGSItem(String gsId, String title, String subtitle, String textIntro) {
        mGsId = gsId;
        mType = ItemType.ARTICLE;
        mTitle = title;
        mSubtitle = subtitle;
        mTextIntro = textIntro;
    }

    /**
     * Only the two layout resource ids are recognised. The load-more row takes the current time as
     * its id, while the other-results row uses the layout id itself.
     */
    protected TMGSItem(long specialItemId) {
        if (specialItemId == R.layout.p4p_tmgs_item_load_more) {
            mType = ItemType.SPEC_LAYOUT_LOAD_MORE;
            mUniqueId = System.currentTimeMillis();
        } else if (specialItemId == R.layout.p4p_tmgs_item_displaying_other_results) {
            mType = ItemType.SPEC_LAYOUT_OTHER_RESULTS;
            mUniqueId = specialItemId;
        }
    }

    public TMGSArticle getArticle() {
        return mArticle;
    }

    public TMGSBookmark getBookmark() {
        return mBookmark;
    }

    public Date getDate() {
        return mDate;
    }


    public String getGroupName() {
        if (mBookmark != null) {
            if (mBookmark.getIssue() != null) {
                return mBookmark.getIssue().getName();
            } else if (mBookmark.getArticle() != null) {
                return mBookmark.getArticle().getIssue().getName();
            }
        }
        // Reached when there is no bookmark, or the bookmark has neither an issue nor an article.
        if (mArticle != null) {
            if (mArticle.getIssue() != null) {
                return mArticle.getIssue().getName();
            }
        }
        return "";
    }

    public String getGsId() {
        return mGsId;
    }

    @Nullable
    public String getImageUri() {
        // Explicit image sources win over any bookmark image.
        if (imgSources != null && !imgSources.isEmpty()) {
            return imgSources.get(0);
        }
        if (mBookmark != null) {
            if (mBookmark.getImageUri() != null) {
                try {
                    Uri uri;
                    uri = Uri.parse(mBookmark.getImageUri());
                    File f = null;
                    // A URI without a path makes the File constructor throw, and the catch below
                    // then returns the stored URI.
                    if (uri != null) {
                        f = new File(uri.getPath());
                    }
                    // A local file is used only if it exists. If it is missing and there is no
                    // external URL, the method falls through and returns null.
                    if (f != null && f.exists()) {
                        return mBookmark.getImageUri();
                    } else if (mBookmark.getExternalImageUrl() != null) {
                        return mBookmark.getExternalImageUrl();
                    }
                } catch (Exception e) {
                    return mBookmark.getImageUri(); //we cannot differentiate between local and external url here. use default.
                }
            } else if (mBookmark.getExternalImageUrl() != null) {
                return mBookmark.getExternalImageUrl();
            }
        }
        return null;
    }

    public String getImageVersionTag() {
        //using the article's issue's coverversion to determine whether we have a newer thumbnail as the downloaded one
        if (mArticle != null && mArticle.getIssue() != null) {
            return mArticle.getIssue().getCoverVersion();
        }

        // Bookmark types read the bookmark's own version, so mBookmark must be set for them.
        switch (mType) {
            case ARTICLE://using the article's issue's coverversion to determine wheter we have a newer thumbnail as the downloaded one
                if (mArticle != null && mArticle.getIssue() != null) {
                    return mArticle.getIssue().getCoverVersion();
                }
                break;
            case ARTICLE_BOOKMARK:  //using the bookmarks image version to determine whether we have a newer thumbnail as the downloaded one
            case PAGE_BOOKMARK:
            case PAGE_CUT_BOOKMARK:
                return mBookmark.getImageVersion();
            default:
                break;
        }
        return "";
    }

    public int getIssueId() {
        // The bookmark's issue takes priority. -1 means the item has neither a bookmark nor an
        // article.
        if (mBookmark != null) {
            return mBookmark.getIssueId();
        } else if (mArticle != null) {
            return mArticle.getIssueId();
        }
        return -1;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public String getTextIntro() {
        return mTextIntro;
    }

    public String getTitle() {
        return mTitle;
    }

    public ItemType getType() {
        return mType;
    }

    public long getUniqueId() {
        return mUniqueId;
    }

    public boolean isBookmarked() {
        // Re-reads the bookmark from the manager each time and stores it, so the answer tracks
        // changes made elsewhere. Bookmark row types always answer false.
        if (mType == ItemType.ARTICLE) {
            mBookmark = TMGSManager.get().getBookmark(mArticle);
            return mBookmark != null;
        }
        return false;
    }

    public void setArticle(TMGSArticle article) {
        mArticle = article;
        mDate = mArticle.getDate();
        //generate the unique id for this item
        mUniqueId = mIssueId;
        // Places the issue id in the upper 32 bits. The mask on the next steps drops its top 8
        // bits, so issue 5 with a hash of 0x1234 gives 0xA700_0005_0000_1234.
        mUniqueId = mUniqueId << 32;
        // The article id hash is taken as an unsigned 32 bit value, so it fills only the lower 32
        // bits and leaves the issue id in the upper bits intact.
        mUniqueId |= mArticle.getArticleId().hashCode() & 0xFFFF_FFFFL;
        mUniqueId &= ID_NO_PREFFIX_MASK;
        mUniqueId |= ARTICLE_ITEM_ID_PREFFIX;
    }

    /**
     * Page bookmarks take the issue release date and a page-number title. Article bookmarks go
     * through setArticle for the date and article fields, but their id is overwritten below.
     */
    public void setBookmark(TMGSBookmark bookmark) {
        mBookmark = bookmark;
        if (mBookmark.getArticle() == null) {
            mDate = mBookmark.getIssue().getReleaseDateFull();
            mTitle = App.get().getString(R.string.p4p_tmgs_bm_pagenumber_prefix, mBookmark.getPageNo());
        } else {
            setArticle(bookmark.getArticle());
        }
        mIssueId = mBookmark.getIssueId();

        // unique id: creation time stamp, then 26 bits of issue id, then 12 bits of page number
        mUniqueId = mBookmark.getCreatedAt();
        // Shifting by 26 and then 12 moves the creation time 38 bits up, so after the 56-bit mask
        // only its low 18 bits remain. For example, issue 5 and page 3 fill the low bits as (5 <<
        // 12) | 3 = 0x5003.
        mUniqueId = mUniqueId << 26;
        mUniqueId |= mIssueId & 0x03FF_FFFF;
        mUniqueId = mUniqueId << 12;
        mUniqueId |= mBookmark.getPageNo() & 0x0FFF;
        // Only these three bookmark types set a prefix and a row type.
        switch (mBookmark.getType()) {
            case PAGE_BOOKMARK:
                mUniqueId &= ID_NO_PREFFIX_MASK;
                mUniqueId |= PAGE_BOOKMARK_ITEM_ID_PREFFIX;
                mType = ItemType.PAGE_BOOKMARK;
                break;
            case PAGE_BOOKMARK_WITH_CUT:
                mUniqueId &= ID_NO_PREFFIX_MASK;
                mUniqueId |= PAGE_CUT_BOOKMARK_ITEM_ID_PREFFIX;
                mType = ItemType.PAGE_CUT_BOOKMARK;
                break;
            case ARTICLE_BOOKMARK:
                mUniqueId &= ID_NO_PREFFIX_MASK;
                mUniqueId |= ARTICLE_ITEM_ID_PREFFIX;
                mType = ItemType.ARTICLE_BOOKMARK;
                break;
        }
    }

    public void setImgSources(List<String> imgSources) {
        this.imgSources = imgSources;
    }

    /**
     * @return true if the item is now bookmarked, false if not
     */
    public boolean toggleBookmark() {
        switch (mType) {
            case ARTICLE:
                mBookmark = TMGSManager.get().getBookmark(mArticle);
                if (mBookmark == null) {
                    mBookmark = TMGSManager.get().addBookmark(mArticle);
                } else {
                    if (TMGSManager.get().removeBookmark(mBookmark)) {
                        mBookmark = null;
                    }
                }
                return mBookmark != null;
        }
        return false;
    }

    protected TMGSItem(Date dateSeparator) {
        mType = ItemType.DATE_SEPARATOR;
        mDate = dateSeparator;
        // the lower 56 bits hold the time stamp, the highest byte the item type prefix
        mUniqueId = mDate.getTime();
        mUniqueId &= ID_NO_PREFFIX_MASK;
        mUniqueId |= DATE_SEP_ITEM_ID_PREFFIX;
    }

}
