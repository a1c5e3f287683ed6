/*
 * Drives the search UI. It watches the search EditText, starts searches through the provider once
 * the phrase is long enough, and serves as the ListView adapter and click handler for results.
 * Provider callbacks come from the search thread and are ignored unless they belong to
 * mCurrentTask. List refreshes are posted to the main looper through mNotifyDataSetChanged, which
 * recomputes mCount. The list shows one row per result, plus one status row while a scan runs or
 * after it completes. Clicking a result stores it as mSelectedResult and moves the reader to its
 * page.
 */
package com.obnomex.pdf.engine.search;

import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.PdfTileListener;
import com.obnomex.pdf.engine.PdfRawPage;
import com.obnomex.pdf.engine.PdfTileManager;

import java.util.ArrayList;
import java.util.List;

public class PdfTextSearchController extends BaseAdapter implements PdfTextSearchListener, AdapterView.OnItemClickListener, TextWatcher {
    
    protected PdfTextSearchProvider mProvider;
    protected List<PdfTextSearchResult> mCurrentResults = new ArrayList<>();
    protected PdfTextSearchTask mCurrentTask;

    protected ListView mResultsList;
    protected EditText mSearchEdit;

    /**
     * Replaced by a resource value in the constructor.
     */
    protected int mMinSearchPhraseLen = 3;
    protected boolean mScanComplete = false;

    /**
     * The row count given to the ListView. It is changed only inside runnables that run on the
     * main thread just before notifyDataSetChanged, so the list and its count change together.
     */
    protected int mCount = 0;
    protected String mScanCompletedTextTemplate, mScanningText;

    protected PdfTextSearchResult mSelectedResult;
    /**
     * Non-null while a scan is running and used as the status row's page label; null makes the
     * status row report completion.
     */
    protected int[] mCurrentScanTargetLogicalPageNo;
    
    public PdfTextSearchController(PdfTextSearchProvider provider) {
        this.mProvider = provider;

        this.mMinSearchPhraseLen = PdfReaderActivity.get().getResources().getInteger(R.integer.pdfTextSearchMinPhraseLen);
        this.mScanCompletedTextTemplate = PdfReaderActivity.get().getResources().getString(R.string.pdf_text_search_scanning_completed);
    }
    
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public synchronized void afterTextChanged(final Editable s) {
        try{
            clearSelectedResult();
            this.mScanComplete = false;
            final String phrase = s.toString();

            // A phrase that differs only in case keeps the task here, but the provider still
            // replaces it below when the phrase is long enough.
            if (this.mCurrentTask != null && !this.mCurrentTask.getSearchPhrase().equalsIgnoreCase(phrase)) {
                this.mCurrentTask.cancel();
                this.mCurrentScanTargetLogicalPageNo = null;
            }

            PdfReaderActivity.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // For a phrase shorter than the minimum, earlier results stay listed but the
                    // status row is dropped, since mCount does not include it.
                    mCount = mCurrentResults.size();

                    if (phrase.length() >= mMinSearchPhraseLen) {
                        mCount = 0;
                        mCurrentResults.clear();

                        mCurrentTask = mProvider.searchText(phrase, PdfTextSearchController.this);
                    }

                    notifyDataSetChanged();
                }
            });
        }
        catch (Throwable t) {
        }
    }
    
    public void cancel() {
        try{
            this.mProvider.cancel();
        }
        catch (Throwable t) {}
    }

    public synchronized void clearSelectedResult() {
        this.mSelectedResult = null;
    }

    protected ItemViewHolder createItemViewHolder(View convertView) {
        return new ItemViewHolder(convertView);
    }

    @Override
    public synchronized int getCount() {
        return this.mCount;
    }

    @Override
    public synchronized Object getItem(int position) {
        return null;
    }

    @Override
    public synchronized long getItemId(int position) {
        return position;
    }

    protected int getItemLayoutId() {
        return R.layout.pdf_text_search_result_item;
    }

    public int getMinSearchPhraseLen() {
        return this.mMinSearchPhraseLen;
    }

    public synchronized PdfTextSearchResult getSelectedResult() {
        return this.mSelectedResult;
    }

    @Override
    public synchronized View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(getItemLayoutId(), parent, false);
            convertView.setTag(createItemViewHolder(convertView));
        }

        ItemViewHolder holder = (ItemViewHolder)convertView.getTag();
        // The row just past the results is the status row added by mNotifyDataSetChanged. For
        // example, with 4 results while scanning, mCount is 5 and row 4 shows the page being
        // scanned.
        if (position == this.mCurrentResults.size()) {
            if (this.mCurrentScanTargetLogicalPageNo == null) holder.setupAsScanCompletedIndicator(this.mCurrentResults.size());
            else holder.setupAsScannedPageIndicator(this.mCurrentScanTargetLogicalPageNo);
        }
        else {
            holder.setup(this.mCurrentResults.get(position));
        }
        return convertView;
    }

    @Override
    public synchronized void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final ItemViewHolder holder = (ItemViewHolder)view.getTag();
        // Clicks on a row whose holder has never shown a result are ignored.
        if (holder == null || holder.getResult() == null) return;

        try{
            // Stops the running search before moving to the chosen page.
            this.mProvider.cancel();
        }
        catch (Throwable t) {}

        // The selection and page change are posted to the main thread, because the views and the
        // reader activity are touched there.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mSelectedResult = holder.getResult();
                PdfReaderActivity.get().getOverlayController().hideClouds();
                PdfReaderActivity.get().getOverlayController().hide();
                PdfReaderActivity.get().selectLogicalPageIdx(holder.getResult().getRawPage().getLogicalPageIdx(), false);
                PdfReaderActivity.get().postInvalidate(500);
            }
        });
        parent.postInvalidateDelayed(200);
    }

    @Override
    public synchronized void pdfTextSearchOnNewResults(PdfTextSearchTask task, List<PdfTextSearchResult> newResults, List<PdfTextSearchResult> allResults) {
        try{
            // Drops callbacks from a replaced task, so that late results for an old phrase are not
            // mixed in.
            if (task != this.mCurrentTask) return;

            // The list grows here on the search thread under the lock. mCount catches up only when
            // the posted runnable runs.
            this.mCurrentResults.addAll(newResults);
            new Handler(Looper.getMainLooper()).post(this.mNotifyDataSetChanged);
            this.mResultsList.postInvalidateDelayed(500);
        }
        catch (Throwable t) {}
    }

    @Override
    public synchronized void pdfTextSearchOnPageScan(PdfTextSearchTask task, PdfRawPage page, List<PdfTextSearchResult> results) {
        try{
            if (task != this.mCurrentTask) return;
            this.mCurrentScanTargetLogicalPageNo = page.getLogicalPageNumber();
            new Handler(Looper.getMainLooper()).post(this.mNotifyDataSetChanged);
            this.mResultsList.postInvalidateDelayed(500);
        }
        catch (Throwable t) {}
    }

    @Override
    public synchronized void pdfTextSearchOnSearchCompleted(PdfTextSearchTask task, List<PdfTextSearchResult> completeResults) {
        try{
            if (task != this.mCurrentTask) return;

            // Replaced with the task's own complete list, so the shown results match it exactly.
            this.mCurrentResults.clear();
            this.mCurrentResults.addAll(completeResults);
            
            // Clearing the task and page and setting mScanComplete turns the status row into a
            // completion row showing the result count.
            this.mCurrentTask = null;
            this.mScanComplete = true;
            this.mCurrentScanTargetLogicalPageNo = null;
            new Handler(Looper.getMainLooper()).post(this.mNotifyDataSetChanged);
            this.mResultsList.postInvalidateDelayed(500);
        }
        catch (Throwable t){
        }
    }

    protected Runnable mNotifyDataSetChanged = new Runnable() {
        @Override
        public void run() {
            mCount = mCurrentResults.size();
            // Adds the status row; for example, 3 results after completion give a count of 4.
            if (mScanComplete || mCurrentScanTargetLogicalPageNo != null) mCount++;
            notifyDataSetChanged();
        }
    };

    public synchronized void setResultsListView(ListView list) {
        this.mResultsList = list;
        this.mResultsList.setAdapter(this);
        this.mResultsList.setOnItemClickListener(this);
    }

    public synchronized void setSearchEdit(EditText searchEdit) {
        this.mSearchEdit = searchEdit;
        // The running phrase is restored before the listener is added, so setText does not start a
        // new search.
        if (this.mCurrentTask != null) this.mSearchEdit.setText(this.mCurrentTask.getSearchPhrase());
        this.mSearchEdit.addTextChangedListener(this);
    }

    /**
     * Each row's holder also listens for its thumbnail tile. Recycled rows reassign mResult
     * through setup.
     */
    protected class ItemViewHolder implements PdfTileListener {

        protected ImageView mThumbImg, mThumbDoubleImg;
        protected TextView mTitle, mText;
        protected PdfTextSearchResult mResult;

        public ItemViewHolder(View view) {
            this.mTitle = (TextView)view.findViewById(R.id.pdfTextSearchResultTitle);
            this.mText = (TextView)view.findViewById(R.id.pdfTextSearchResultText);
            this.mThumbImg = (ImageView)view.findViewById(R.id.pdfTextSearchResultThumbImg);
            this.mThumbDoubleImg = (ImageView)view.findViewById(R.id.pdfTextSearchResultDoubleThumbImg);
        }

        public PdfTextSearchResult getResult() {
            return this.mResult;
        }

        @Override
        public void onTileAvailable(final PdfTileManager.Tile tile, boolean hq) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Because rows are recycled, a late tile is shown only if it belongs to the
                    // page of the result the holder now shows.
                    if (tile.getRawPageIdx() == mResult.getRawPage().getIdx()) {
                        if (mResult.getRawPage().isSinglePage()) mThumbImg.setImageBitmap(tile != null ? tile.getBitmap() : null);
                        else mThumbDoubleImg.setImageBitmap(tile != null ? tile.getBitmap() : null);
                    }
                }
            });
        }

        public void setup(PdfTextSearchResult result) {
            this.mResult = result;
            // Returns a tile to show now, or null; the holder is passed as the listener for a
            // later delivery.
            PdfTileManager.Tile t = PdfReaderActivity.get().getTileManager().requestThumbTile(result.getRawPage().getIdx(), this);
            if (this.mResult.getRawPage().isSinglePage()) {
                this.mThumbImg.setVisibility(View.VISIBLE);
                this.mThumbDoubleImg.setVisibility(View.GONE);
                this.mThumbImg.setImageBitmap(t != null ? t.getBitmap() : null);
            }
            else {
                this.mThumbImg.setVisibility(View.GONE);
                this.mThumbDoubleImg.setVisibility(View.VISIBLE);
                this.mThumbDoubleImg.setImageBitmap(t != null ? t.getBitmap() : null);
            }

            this.mTitle.setVisibility(View.VISIBLE);
            this.mText.setVisibility(View.VISIBLE);

            // TITLE : pagina
            String s1 = PdfReaderActivity.get().getOverlayController().formatThumbPageIdxText(result.getRawPage().getLogicalPageNumber());
            this.mTitle.setText(s1);
            this.mText.setText(result.getResultText());
        }

        public void setupAsScanCompletedIndicator(int numResults) {
            try {
                this.mThumbImg.setVisibility(View.GONE);
                this.mThumbDoubleImg.setVisibility(View.GONE);
                this.mTitle.setVisibility(View.GONE);
                this.mText.setVisibility(View.VISIBLE);
                // The completion template is formatted with the number of results.
                this.mText.setText(String.format(mScanCompletedTextTemplate, numResults));
            }
            catch (Throwable t){}
        }

        public void setupAsScannedPageIndicator(int[] pageNo) {
            try{
                this.mThumbImg.setVisibility(View.GONE);
                this.mThumbDoubleImg.setVisibility(View.GONE);
                this.mTitle.setVisibility(View.VISIBLE);
                this.mText.setVisibility(View.VISIBLE);
                this.mTitle.setText(R.string.pdf_text_search_item_scanning);
                // Reads the controller's current page field rather than the pageNo argument.
                this.mText.setText(PdfReaderActivity.get().getOverlayController().formatThumbPageIdxText(PdfTextSearchController.this.mCurrentScanTargetLogicalPageNo));
            }
            catch (Throwable t) {}
        }
    }
}
