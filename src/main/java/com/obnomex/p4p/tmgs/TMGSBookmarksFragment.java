/*
 * Shows the user's bookmarked items in a list and lets them filter and bulk-delete them. A filter
 * change in TMGSFilterController comes back through onFiltersChanged, which starts a bookmarks
 * query; the result arrives later as an EV_QUERY_RESULT_SET_UPDATED event, and uiEvent hands it to
 * the adapter and updates the empty state. Delete mode replaces the filter buttons with mark-all,
 * cancel and confirm controls, and deletion waits for a yes in a dialog. The views are built in
 * onCreateView, which must run before onResume, uiEvent or any click. mCurrQuery is the query on
 * screen, and the static mRunPersistedFilter carries the last used filter across fragment
 * instances.
 */
package com.obnomex.p4p.tmgs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4plib.R;
import com.obnomex.uilib.AppBarLayoutScrollLock;

import java.util.Date;
import java.util.List;

/**
 * The fragment itself is the click listener, the switch listener, the event receiver and the
 * filter controller callback, so each handler tells its sources apart by comparing views or event
 * codes.
 */
public class TMGSBookmarksFragment extends TMGSFragment implements
        CompoundButton.OnCheckedChangeListener, View.OnClickListener, EvReceiver, TMGSFilterController.Callback {

    public final static String FRAGMENT_TAG = "TMGSBookmarksFragment";

    /**
     * Static, so one value is shared by every instance in the process and outlives fragment
     * recreation. It stays null until the first onCreateView seeds it from the app's default
     * bookmarks filter.
     */
    protected static TMGSFilter mRunPersistedFilter = null;

    protected View mRootView;
    protected RecyclerView mRecycler;

    protected TMGSFilterController mFilterController;
    protected TMGSAdapter mAdapter;

    protected View mDeleteActivate;
    protected View mDeleteCancel;
    protected View mDeleteConfirm;
    protected View mEmptyInfoText;
    protected View mNoResultsInfoText;
    protected TextView mDeleteMarkAll;

    protected TMGSQuery mCurrQuery;

    /**
     * Holds the timestamp of the newest query started in onFiltersChanged, and is 0 until the
     * first filter change.
     */
    protected long mLastReloadRequestTimestampMillis = 0;

    protected SwitchCompat mHeadersOnlySwitch;
    protected View mSmSwitchBar;
    protected View mTopSeparator;

    protected AppBarLayoutScrollLock mAppBarScrollLock;


    /**
     * A protected hook, called once in onCreateView, that a subclass can override to supply other
     * date bounds and PDF groups to the filter controller.
     */
    protected TMGSFilterControllerDataProvider createDataProvider(){
        return new BookmarksDataProvider();
    }

    /**
     * Leaves delete mode by clearing the marks and swapping the delete controls back for the
     * filter buttons, then redraws every row so the cleared marks show. Both cancel and a
     * confirmed deletion call it.
     */
    protected synchronized void deactivateDeleteMode(){
        mDeleteModeActive = false;
        mMarkedForDelete.clear();
        viewINVISIBLE(mDeleteMarkAll, mDeleteConfirm, mDeleteCancel);
        viewVISIBLE(mRootView, R.id.tmgsFilterBtnDates, R.id.tmgsFilterBtnIssues,
                R.id.tmgsFilterBtnOptions, R.id.tmgsFilterBtnDelete);

        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void hideKeyboard(){
        //nothing to hide here
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the headers-only switch registers this listener, and its state maps directly to the
        // adapter's compact mode.
        if(buttonView == mHeadersOnlySwitch){
            mAdapter.setCompactItemsMode(isChecked);
        }
    }

    @Override
    public void onClick(View v) {
        if(v == mDeleteActivate){
            // Enters delete mode. Confirm starts disabled and the marks start empty, so nothing
            // can be deleted until a row or mark-all is tapped, and updateDeleteModeBtns then sets
            // the mark-all label.
            mDeleteModeActive = true;
            viewINVISIBLE(mRootView, R.id.tmgsFilterBtnDates, R.id.tmgsFilterBtnIssues,
                    R.id.tmgsFilterBtnOptions, R.id.tmgsFilterBtnDelete);
            viewVISIBLE(mDeleteMarkAll, mDeleteConfirm, mDeleteCancel);
            mDeleteConfirm.setEnabled(false);
            mMarkedForDelete.clear();
            mAdapter.notifyDataSetChanged();
            updateDeleteModeBtns();
        }else if(v == mDeleteMarkAll) {
            // Marks everything while fewer items are marked than the response holds. Once all are
            // marked, the same button clears them. Without a query, response or item list, the
            // clear branch is taken.
            if(mCurrQuery != null && mCurrQuery.getReponse() != null && mCurrQuery.getReponse().getArticleItems() != null &&
                    mCurrQuery.getReponse().getArticleItems().size() > mMarkedForDelete.size()){
                mMarkedForDelete.addAll(mCurrQuery.getReponse().getArticleItems());
            }else{
                mMarkedForDelete.clear();
            }
            mAdapter.notifyDataSetChanged();
            updateDeleteModeBtns();
        }else if(v == mDeleteCancel) {
            deactivateDeleteMode();
        }else if(v == mDeleteConfirm) {
            // Nothing is removed until the user answers yes. The negative button has no listener,
            // so answering no keeps both the marks and delete mode.
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(R.string.p4p_tmgs_bm_delete_confirm_msg);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The removal must run before deactivateDeleteMode, because that call clears
                    // mMarkedForDelete.
                    TMGSManager.get().removeBookmarksForItems(mMarkedForDelete);
                    deactivateDeleteMode();
                }
            });
            builder.setNegativeButton(R.string.no, null);
            builder.create().show();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.p4p_tmgs_bookmarks_fragment, container, false);

        mAdapter = new TMGSAdapter(this);
        mRecycler = (RecyclerView) mRootView.findViewById(R.id.tmgsRecyclerView);
        mRecycler.setLayoutManager(new LinearLayoutManager(getContext()) );
        mRecycler.setAdapter(mAdapter);

        mFilterController = new TMGSFilterController((ViewGroup)mRootView, this);
        mFilterController.setTMGSFilterControllerDataProvider(createDataProvider());

        // On the first creation in a process, seeds the shared filter from the app's default
        // bookmarks filter. Later creations reuse the last filter that was actually loaded.
        if(mRunPersistedFilter == null && TMGSManager.get() != null){
            mRunPersistedFilter = TMGSManager.get().getAppCallback().getDefaultBookmarksFilter();
        }

        mFilterController.setFilter(mRunPersistedFilter, false);

        mHeadersOnlySwitch = (SwitchCompat) mRootView.findViewById(R.id.tmgsHeadersOnlySwitch);
        // The switch is optional in the layout. Without it, compact mode stays off.
        if(mHeadersOnlySwitch != null) {
            mHeadersOnlySwitch.setOnCheckedChangeListener(this);
            mAdapter.setCompactItemsMode(mHeadersOnlySwitch.isChecked());
        }else{
            mAdapter.setCompactItemsMode(false);
        }

        // The switch bar and separator may be absent, which is why setEmptyState null-checks them.
        mSmSwitchBar = mRootView.findViewById(R.id.p4p_tmgs_search_switch_bar);
        mTopSeparator = mRootView.findViewById(R.id.tmgs_search_top_separator);
        mEmptyInfoText = mRootView.findViewById(R.id.p4p_tmgs_search_info_text);
        mNoResultsInfoText = mRootView.findViewById(R.id.p4p_tmgs_no_results_text);

        mDeleteActivate = mRootView.findViewById(R.id.tmgsFilterBtnDelete);
        mDeleteActivate.setOnClickListener(this);

        mDeleteMarkAll = (TextView) mRootView.findViewById(R.id.p4p_tmgs_options_delete_select_all);
        mDeleteMarkAll.setOnClickListener(this);
        // The delete controls start INVISIBLE rather than GONE, so they keep their layout space
        // and toggling them later doesn't shift the header.
        mDeleteMarkAll.setVisibility(View.INVISIBLE);

        mDeleteCancel = mRootView.findViewById(R.id.p4p_tmgs_options_delete_cancel);
        mDeleteCancel.setOnClickListener(this);
        mDeleteCancel.setVisibility(View.INVISIBLE);

        mDeleteConfirm = mRootView.findViewById(R.id.p4p_tmgs_options_delete_confirm);
        mDeleteConfirm.setOnClickListener(this);
        mDeleteConfirm.setVisibility(View.INVISIBLE);

        return mRootView;
    }

    @Override
    public void onFiltersChanged(TMGSFilter currentFilter) {
        //load from API and update upon callback to EV_QUERY_RESULT_SET_UPDATED

        if(TMGSManager.get().getAppCallback().noNetworkForTMGSAction() ){
            // With no network, the controller is set back to its previous filter so the controls
            // match the data still on screen. The shared filter is not updated in that case.
            if(mFilterController.getPreviousFilter() != null){
                mFilterController.setFilter(mFilterController.getPreviousFilter(), false);
            }
            return;
        }

        // The filter is persisted only once a load is actually started.
        mRunPersistedFilter = currentFilter;

        TMGSQuery query = TMGSManager.get().getBookmarks(mFilterController.getCurrentFilter());
        mLastReloadRequestTimestampMillis = query.getTimestampMillis();
        query.loadFromServerAndCache("BOOKMARKS_ORGANIZE");
    }

    @Override
    public void onLoadMoreTriggered(int lastChildIndex) {
        // Paging needs an existing query. Before the first result, the trigger is ignored.
        if(mCurrQuery == null){
            return;
        }

        TMGSManager.get().getAppCallback().noNetworkForTMGSAction();

        mCurrQuery.loadNextSubset();
    }

    @Override
    public void onResume() {
        super.onResume();

        EV.register("EV_QUERY_RESULT_SET_UPDATED", this);

        // Takes the manager's last bookmarks query, so a returning user sees the previous results
        // without a reload.
        mCurrQuery = TMGSManager.get() != null ? TMGSManager.get().getLastBookmarksQuery() : null;

        if(mCurrQuery != null && mCurrQuery.getReponse() != null ){
            // The empty flag comes from the whole bookmark store and not from the query result.
            // setEmptyState then tells "no bookmarks at all" apart from "no results for this
            // filter".
            setEmptyState(TMGSManager.get().getAppCallback().getBookmarksIO().getBookmarks().isEmpty());
            mAdapter.setDataSource(mCurrQuery);

            if(mCurrQuery.getReponse().getFilter() != null){
                // The response's filter takes precedence over the persisted one, so the filter
                // controls describe the results being shown.
                mRunPersistedFilter = mCurrQuery.getReponse().getFilter();
                mFilterController.setFilter(mRunPersistedFilter, false);
            }

        }else{
            setEmptyState(true);
        }

        if(TMGSManager.get() != null){
            TMGSManager.get().getAppCallback().getBookmarksIO().saveAndSync();
            if (TMGSManager.get().getAppCallback().isSmartphone()) {
                mAppBarScrollLock = AppBarLayoutScrollLock.obtain((AppBarLayout) mRootView.findViewById(R.id.tmgsOptionsHeader));
            }
        }
    }

    /**
     * Chooses one of three screens. With empty true there are no bookmarks, so the list and filter
     * options are hidden and app-bar scrolling is locked. With empty false and at least one item
     * in the current response, the list and options are shown and scrolling unlocked. With empty
     * false and zero items, or no response, the "no results" text appears while the options stay
     * visible.
     */
    public void setEmptyState(boolean empty){
        if(empty){
            viewGONE(mRootView, R.id.p4p_tmgs_no_results_text);
            viewVISIBLE(mRootView, R.id.p4p_tmgs_no_bookmarks_text);
            viewGONE(mRootView, R.id.p4p_tmgs_options_container);
            viewINVISIBLE(mRootView, R.id.tmgs_no_results_tm_hint);
            mEmptyInfoText.setVisibility(View.GONE);
            mRecycler.setVisibility(View.INVISIBLE);
            if(mSmSwitchBar != null) mSmSwitchBar.setVisibility(View.INVISIBLE);
            if(mTopSeparator != null) mTopSeparator.setVisibility(View.INVISIBLE);
            if(mAppBarScrollLock != null) mAppBarScrollLock.lockScrolling(true, true);

        }else{
            if(mCurrQuery != null && mCurrQuery.getReponse() != null && mCurrQuery.getReponse().getArticleItems().size() > 0){
                viewVISIBLE(mRootView, R.id.p4p_tmgs_options_container);
                viewGONE(mRootView, R.id.p4p_tmgs_no_results_text);
                viewGONE(mRootView, R.id.p4p_tmgs_no_bookmarks_text);
                mEmptyInfoText.setVisibility(View.INVISIBLE);
                mRecycler.setVisibility(View.VISIBLE);
                if(mSmSwitchBar != null){
                    mSmSwitchBar.setVisibility(View.VISIBLE);
                    mHeadersOnlySwitch.setVisibility(View.VISIBLE);
                }
                if(mTopSeparator != null) mTopSeparator.setVisibility(View.VISIBLE);
                if(mAppBarScrollLock != null) mAppBarScrollLock.lockScrolling(false, true);

           }else{
                mEmptyInfoText.setVisibility(View.GONE);
                if(mSmSwitchBar != null){
                    mSmSwitchBar.setVisibility(View.GONE);
                    mHeadersOnlySwitch.setVisibility(View.GONE);
                }
                viewINVISIBLE(mRootView, R.id.tmgs_no_results_tm_hint);
                viewVISIBLE(mRootView, R.id.p4p_tmgs_no_results_text);
                viewGONE(mRootView, R.id.p4p_tmgs_no_bookmarks_text);
                // The options container stays visible here so the user can widen a filter that
                // matched nothing.
                viewVISIBLE(mRootView, R.id.p4p_tmgs_options_container);
                viewINVISIBLE(mRootView, R.id.tmgs_no_results_tm_hint);
                if(mAppBarScrollLock != null) mAppBarScrollLock.lockScrolling(true, true);
            }
        }
    }

    @Override
    public void setItemMarkedForDelete(TMGSItem item, boolean mark){
        super.setItemMarkedForDelete(item, mark);
        mAdapter.notifyDataSetChanged();
        updateDeleteModeBtns();
    }

    @Override
    public boolean uiEvent(String code, Object eventData) {
        // Returns false only when canHandleUIEvent refuses. Every other event, including ones
        // ignored here, returns true.
        if(!canHandleUIEvent()){
            return false;
        }

        if(code.equals("EV_QUERY_RESULT_SET_UPDATED")){
            final TMGSQuery query = (TMGSQuery)eventData;

            // Only results of bookmarks-organize queries are handled. Events for other query types
            // fall through untouched.
            if(query.getType() == TMGSQuery.TYPE.BOOKMARKS_ORGANIZE){
                if(query.isSuccess() && query.getReponse() != null ){
                    mCurrQuery = query;
                    mAdapter.setDataSource(mCurrQuery);

                    // Reconciles the existing marks with the new item list, and refreshes the
                    // delete buttons only when updateMarkedItems returns true.
                    if(updateMarkedItems(mCurrQuery.getReponse().getArticleItems())){
                        updateDeleteModeBtns();
                    }

                    setEmptyState(TMGSManager.get().getAppCallback().getBookmarksIO().getBookmarks().isEmpty());

                }else{
                    // On a failed load, the filter controls go back to the filter of the query
                    // still displayed: first that query's own filter, else the filter of its
                    // response, and unchanged if neither exists.
                    TMGSFilter filter = mCurrQuery != null ? mCurrQuery.getFilter() : null;
                    if(filter == null && mCurrQuery != null && mCurrQuery.getReponse() != null){
                        filter = mCurrQuery.getReponse().getFilter();
                    }
                    if(filter != null) {
                        mFilterController.setFilter(filter, false);
                    }
                }
            }
        }

        return true;
    }

    /**
     * With no result list, confirm is disabled and the label offers select-all. Otherwise confirm
     * is enabled once anything is marked, and the label flips to unselect when the marked count
     * reaches the item count. For example, with 5 items, 3 marked shows select-all and 5 marked
     * shows unselect.
     */
    protected void updateDeleteModeBtns(){
        if(mCurrQuery == null || mCurrQuery.getReponse() == null || mCurrQuery.getReponse().getArticleItems() == null){
            mDeleteConfirm.setEnabled(false);
            mDeleteMarkAll.setText(R.string.p4p_tmgs_select_all_issues);
            return;
        }
        mDeleteConfirm.setEnabled(mMarkedForDelete.size() > 0);

        if(mMarkedForDelete.size() < mCurrQuery.getReponse().getArticleItems().size()){
            mDeleteMarkAll.setText(R.string.p4p_tmgs_select_all_issues);

        }else {
            mDeleteMarkAll.setText(R.string.p4p_tmgs_unselect_all_issues);
        }
    }

    /**
     * Bounds the filter controller to the app's default bookmarks filter, read anew on each call:
     * its start date is the earliest searchable date, and its PDF groups are the choices offered.
     */
    class BookmarksDataProvider extends DefaultTMGSFilterControllerDataProvider{

        @Override
        public Date getMinSearchDate() {
            return TMGSManager.get().getAppCallback().getDefaultBookmarksFilter().getStartDate();
        }

        @Override
        public List<PdfGroup> getSearchablePdfGroups() {
            return TMGSManager.get().getAppCallback().getDefaultBookmarksFilter().getAllPdfGroupsInFilter();
        }
    }
}
