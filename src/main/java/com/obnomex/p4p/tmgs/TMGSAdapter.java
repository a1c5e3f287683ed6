/*
 * Feeds search results into a sticky-header RecyclerView. The item list comes from the query
 * response. Each item's type plus the compact flag picks a layout resource that also serves as the
 * view type, and the host fragment creates and binds the holders. Date separators act as sticky
 * headers. Binding a load-more item asks the host to fetch more, once per item id.
 */
package com.obnomex.p4p.tmgs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obnomex.p4plib.R;
import com.obnomex.uilib.StickyHeaderRecyclerViewAdapter;

import java.util.List;

public class TMGSAdapter extends StickyHeaderRecyclerViewAdapter<TMGSItemViewHolder> {

    protected int mItemLayoutId;
    protected int mItemCompactLayoutId;
    protected List<TMGSItem> mItems;
    protected TMGSFragment mHostFragment;
    protected boolean mCompactView;
    /**
     * Unique id of the last load-more item that started loading, so rebinding the same item does
     * not fire another request.
     */
    protected long mLastTriggeredLoadMoreItemId;

    public TMGSFragment getHostFragment() {
        return mHostFragment;
    }

    @Override
    public int getItemCount() {
        // A null list, set when the query has no response, shows as empty.
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public long getItemId(int position) {
        // Out-of-range positions get id 0 instead of throwing.
        if (position >= mItems.size()) return 0;
        return mItems.get(position).getUniqueId();
    }

    /**
     * Returns a layout resource id that onCreateViewHolder inflates directly. Articles and article
     * bookmarks use the image layout only when they have an image and compact mode is off;
     * otherwise they use the compact or regular text layout. Page bookmarks and cuts switch only
     * on compact mode.
     */
    @Override
    public int getItemViewType(int position) {
        if (position >= mItems.size()) return 0;
        TMGSItem item = mItems.get(position);
        switch (item.getType()) {
            case ARTICLE:
                return (item.getImageUri() == null || mCompactView) ? (mCompactView ? R.layout.p4p_tmgs_item_compact : R.layout.p4p_tmgs_item) : R.layout.p4p_tmgs_img_item;
            case ARTICLE_BOOKMARK:
                return (item.getImageUri() == null || mCompactView) ? mCompactView ? R.layout.p4p_tmgs_item_bm_av_compact : R.layout.p4p_tmgs_item_bm_av : R.layout.p4p_tmgs_img_item;
            case PAGE_CUT_BOOKMARK:
                return mCompactView ? R.layout.p4p_tmgs_item_bm_cut_compact : R.layout.p4p_tmgs_item_bm_cut;
            case PAGE_BOOKMARK:
                return mCompactView ? R.layout.p4p_tmgs_item_bm_page_compact : R.layout.p4p_tmgs_item_bm_page;
            case DATE_SEPARATOR:
                return R.layout.p4p_tmgs_item_date_sep;
            case SPEC_LAYOUT_OTHER_RESULTS:
                return R.layout.p4p_tmgs_item_displaying_other_results;
            case SPEC_LAYOUT_LOAD_MORE:
                return R.layout.p4p_tmgs_item_load_more;
        }
        return 0;
    }

    @Override
    public boolean isStickyHeader(int position) {
        return mItems.get(position).getType() == TMGSItem.ItemType.DATE_SEPARATOR;
    }

    /**
     * Layouts depend on the compact flag, so every row is re-bound to pick up its new view type.
     */
    public void setCompactItemsMode(boolean compactMode) {
        mCompactView = compactMode;
        notifyDataSetChanged();
    }

    public void setDataSource(TMGSQuery query) {
        // Shows the response's displayed items; without a response the adapter is empty.
        if (query.getReponse() != null) {
            mItems = query.getReponse().getDisplayedItems();
        } else {
            mItems = null;
        }
        notifyDataSetChanged();
    }

    public TMGSAdapter(TMGSFragment host) {
        this(R.layout.p4p_tmgs_item, R.layout.p4p_tmgs_item_compact, host);
    }

    public TMGSAdapter(int itemLayoutId, int itemCompactMode, TMGSFragment host) {
        mHostFragment = host;
        mItemLayoutId = itemLayoutId;
        mItemCompactLayoutId = itemCompactMode;
        // Items report their unique ids, so RecyclerView can keep rows matched across data set
        // changes.
        setHasStableIds(true);
    }

    @Override
    public void onBindViewHolder(TMGSItemViewHolder holder, int position) {
        TMGSItem item = mItems.get(position);
        // Comparing with the last triggered id asks the host once per load-more item, even when
        // RecyclerView binds it again while scrolling.
        if (item.getType() == TMGSItem.ItemType.SPEC_LAYOUT_LOAD_MORE && item.getUniqueId() != mLastTriggeredLoadMoreItemId) {
            mLastTriggeredLoadMoreItemId = item.getUniqueId();
            mHostFragment.onLoadMoreTriggered(position);
        }
        // The host can customise binding; without a host the holder sets itself up from the item.
        if (mHostFragment != null) {
            mHostFragment.onBindItemViewHolder(holder, item);
        } else {
            holder.setup(item);
        }
    }

    @Override
    public TMGSItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is the layout id from getItemViewType, inflated without attaching so
        // RecyclerView can add the view itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return mHostFragment.createItemViewHolder(this, itemView, viewType);
    }
}
