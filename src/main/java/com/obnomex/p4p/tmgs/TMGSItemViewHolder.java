/*
 * Binds a TMGSItem to one list row and handles clicks on the row and on its bookmark button. The
 * constructor looks up the views for the row's layout, and any of them may be absent, so setup
 * checks each for null. setup must run before clicks, because both paths read mItem. Clicks call
 * into the adapter's host fragment to open items, to mark items for deletion in delete mode, or to
 * toggle a bookmark.
 */
package com.obnomex.p4p.tmgs;

import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4plib.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;


public class TMGSItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public static final String EMPTY_SUFFIX = "";
    public static final String COLON_SUFFIX = ", ";
    protected TMGSAdapter mAdapter;

    protected View mItemView;

    protected TMGSItem mItem;

    protected TextView mDateText;
    protected TextView mGroupNameText;
    protected TextView mTitleText;
    protected TextView mSubtitleText;
    protected TextView mText;

    protected View mNoAccessMark;
    protected View mBookmarkBtn;

    protected View mImgContainer;
    protected ImageView mImgView;

    protected View mDeleteMarkSpacing;
    protected View mDeleteMark;

    protected SimpleDateFormat mSdf;

    /**
     * Cached from the host fragment on each bind and flipped locally on each click in delete mode.
     */
    protected boolean mIsMarkedForDelete = false;
    protected boolean mDisplayGroupName = true;

    public TMGSItemViewHolder(TMGSAdapter adapter, View view, int viewType) {
        super(view);
        mAdapter = adapter;
        mItemView = view;
        mItemView.setOnClickListener(this);

        // Date separator rows only have a date text and use their own date pattern. All other
        // layouts look up the full set of views.
        if (viewType == R.layout.p4p_tmgs_item_date_sep) {
            mSdf = new SimpleDateFormat(view.getContext().getString(R.string.p4p_tmgs_separator_date_format), Locale.getDefault());
            mDateText = (TextView) view.findViewById(R.id.tmgs_item_date_text);
        } else {
            mSdf = new SimpleDateFormat(view.getContext().getString(R.string.p4p_tmgs_item_date_format), Locale.getDefault());
            mDateText = (TextView) view.findViewById(R.id.tmgs_item_date_text);
            mSubtitleText = (TextView) view.findViewById(R.id.tmgs_item_subtitle_text);
            mTitleText = (TextView) view.findViewById(R.id.tmgs_item_title_text);
            mGroupNameText = (TextView) view.findViewById(R.id.tmgs_item_groupname_text);
            mText = (TextView) view.findViewById(R.id.tmgs_item_text);

            mNoAccessMark = view.findViewById(R.id.tmgs_item_buy_mark);

            mBookmarkBtn = view.findViewById(R.id.tmgs_item_bookmark_btn);
            if (mBookmarkBtn != null) {
                mBookmarkBtn.setOnClickListener(this);
            }

            mImgContainer = view.findViewById(R.id.p4p_tmgs_item_image_container);
            mImgView = (ImageView) view.findViewById(R.id.p4p_tmgs_item_image);

            mDeleteMarkSpacing = view.findViewById(R.id.p4p_tmgs_delete_mark_spacing);
            mDeleteMark = view.findViewById(R.id.p4p_tmgs_delete_mark);
        }
    }

    /**
     * The date pattern uses "**" to close bold and "*" to open it. "**" must be replaced first,
     * otherwise it would become two opening tags. For example, "*12.03.**" becomes
     * "<b>12.03.</b>", and the suffix is then added.
     */
    private void setFormattedDate(TextView textView, Date date, String suffix) {
        final String formatted = mSdf.format(date);
        textView.setText(Html.fromHtml(formatted.replace("**", "</b>").replace("*", "<b>") + suffix), TextView.BufferType.SPANNABLE);
    }

    protected String getGroupName() {
        PdfDocument issue = null;
        // Any failure while reading the issue leaves it null, which falls back to the item's own
        // group name.
        try {
            if (mItem.getArticle() != null) {
                issue = mItem.getArticle().getIssue();
            }
            if (issue == null && mItem.getBookmark() != null) {
                issue = mItem.getBookmark().getIssue();
            }
        } catch (final Throwable ignore) {
        }
        if (TMGSManager.get().getAppCallback().showExtendedGroupName() && issue != null) {
            final PdfGroup group = issue.getGroup();
            final String groupName = group != null && group.getName() != null ? group.getName() : "";
            // The group name is prefixed only when it is non-empty and differs from the issue
            // name, ignoring case. This avoids output such as "Sport Sport".
            if (!groupName.isEmpty() && !groupName.equalsIgnoreCase(issue.getName())) {
                return groupName + " " + issue.getName();
            }
        }
        return mItem.getGroupName();
    }

    @Override
    public void onClick(View view) {
        // Special rows and separators ignore clicks.
        switch (mItem.getType()) {
            case SPEC_LAYOUT_LOAD_MORE:
            case SPEC_LAYOUT_OTHER_RESULTS:
                return;
            case DATE_SEPARATOR:
                return;
            default:
                break;
        }

        if (view == mItemView) {
            // In delete mode, a tap only toggles the delete mark and never opens the item.
            if (mAdapter.mHostFragment.isDeleteModeActive()) {
                // Flips the stored state; setup also refreshes mIsMarkedForDelete on each bind.
                final boolean newState = !mIsMarkedForDelete;
                mIsMarkedForDelete = newState;
                mAdapter.mHostFragment.setItemMarkedForDelete(mItem, newState);
                if (mDeleteMark != null) {
                    mDeleteMark.setActivated(newState);
                    mDeleteMark.postInvalidate();
                }
                return;
            }
            // Rows with a bookmark open the bookmark, which keeps its page. Otherwise the article
            // is opened.
            if (mItem.getBookmark() == null) {
                mAdapter.mHostFragment.onArticleClicked(mItem.getArticle());
            } else {
                mAdapter.mHostFragment.onBookmarkClicked(mItem.getBookmark());
            }
        } else if (view == mBookmarkBtn) {
            // Shows the state returned by the toggle, which stays active if removal failed.
            mBookmarkBtn.setActivated(mItem.toggleBookmark());
        }
    }

    public void setup(final TMGSItem item) {
        mItem = item;
        // Read on every bind because recycled holders would otherwise keep the previous item's
        // state.
        mIsMarkedForDelete = mAdapter.mHostFragment.itemMarkedForDelete(mItem);
        switch (mItem.getType()) {
            case SPEC_LAYOUT_LOAD_MORE:
            case SPEC_LAYOUT_OTHER_RESULTS:
                break;
            case DATE_SEPARATOR:
                setFormattedDate(mDateText, mItem.getDate(), EMPTY_SUFFIX);
                break;
            case ARTICLE:
            case ARTICLE_BOOKMARK:
            case PAGE_BOOKMARK:
            case PAGE_CUT_BOOKMARK:
                if (mDateText != null) {
                    setFormattedDate(mDateText, mItem.getDate(), COLON_SUFFIX);
                }
                if (mGroupNameText != null) {
                    mGroupNameText.setText(getGroupName());
                }
                if (mTitleText != null) {
                    mTitleText.setText(Html.fromHtml(mItem.getTitle()));
                }
                if (mSubtitleText != null) {
                    if (mItem.getSubtitle() == null || mItem.getSubtitle().isEmpty()) {
                        mSubtitleText.setVisibility(View.GONE);
                    } else {
                        mSubtitleText.setVisibility(View.VISIBLE);
                        mSubtitleText.setText(Html.fromHtml(mItem.getSubtitle()));
                    }
                }
                if (mText != null) {
                    mText.setText(Html.fromHtml(mItem.getTextIntro()));
                }
                if (mNoAccessMark != null) {
                    if (TMGSManager.get().getAppCallback().isIssueAccessible(mItem.getIssueId())) {
                        // INVISIBLE rather than GONE keeps the layout width stable between
                        // accessible and locked rows.
                        mNoAccessMark.setVisibility(View.INVISIBLE);
                    } else {
                        mNoAccessMark.setVisibility(View.VISIBLE);
                    }
                }
                if (mBookmarkBtn != null) {
                    mBookmarkBtn.setActivated(mItem.isBookmarked());
                }
                if (mImgContainer != null && mImgView != null) {
                    // Clearing the bitmap stops a recycled row from showing the previous item's
                    // image.
                    if (mItem.getImageUri() == null) {
                        mImgContainer.setVisibility(View.GONE);
                        mImgView.setImageBitmap(null);
                    } else {
                        mImgContainer.setVisibility(View.VISIBLE);
                        // The version tag lets the loader tell when a cached thumbnail is
                        // outdated.
                        TMGSManager.get().getAppCallback().loadImage(mAdapter.getHostFragment(), mItem.getImageUri(), mItem.getImageVersionTag(), mImgView);
                    }
                }
                if (mAdapter.mHostFragment.isDeleteModeActive()) {
                    if (mDeleteMarkSpacing != null) {
                        mDeleteMarkSpacing.setVisibility(View.VISIBLE);
                    }
                    if (mDeleteMark != null) {
                        mDeleteMark.setVisibility(View.VISIBLE);
                        mDeleteMark.setActivated(mIsMarkedForDelete);
                    }
                    // In delete mode the bookmark button is hidden so that it does not compete
                    // with the delete mark.
                    if (mBookmarkBtn != null) {
                        mBookmarkBtn.setVisibility(View.GONE);
                    }
                } else {
                    if (mDeleteMarkSpacing != null) {
                        mDeleteMarkSpacing.setVisibility(View.GONE);
                    }
                    if (mDeleteMark != null) {
                        mDeleteMark.setVisibility(View.GONE);
                    }
                    if (mBookmarkBtn != null) {
                        // Only article rows show the button. Other rows keep its space with
                        // INVISIBLE unless it is already GONE.
                        if (mItem.getType() == TMGSItem.ItemType.ARTICLE) {
                            mBookmarkBtn.setVisibility(View.VISIBLE);
                        } else if (mBookmarkBtn.getVisibility() != View.GONE) {
                            mBookmarkBtn.setVisibility(View.INVISIBLE);
                        }
                    }
                }
                break;
        }
    }

}
