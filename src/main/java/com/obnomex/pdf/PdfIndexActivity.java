/*
 * Lists every raw page of the open PDF as a grid of thumbnails and returns the tapped page to the
 * caller through the activity result. onCreate takes the page list, the page-number format strings
 * and the tile manager from the running PdfReaderActivity. The grid adapter binds each cell
 * through a PageThumbItemViewHolder, which asks the tile manager for a thumbnail and fills it in
 * later through onTileAvailable if none is ready. In PPD mode a broadcast receiver lives from
 * onStart to onStop, and each ppdPagePdfReady call redraws the whole grid.
 */
package com.obnomex.pdf;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnomex.p4plib.R;
import com.obnomex.pdf.engine.PdfRawPage;
import com.obnomex.pdf.engine.PdfTileManager;

public class PdfIndexActivity extends PdfReaderBaseActivity implements AdapterView.OnItemClickListener, PdfPPDService.PPDListener {

    public static final int INDEX_REQUEST_CODE = 8922;
    public static final String TAG = PdfOverlayController.class.getSimpleName();
    /**
     * Both format strings come from the reader activity in onCreate; formatThumbPageIdxText fills
     * the single one with one logical page number and the double one with two.
     */
    protected String mSinglePageFormatStr;
    protected String mDoublePageFormatStr;
    protected GridView mGrid;
    private PdfReaderActivity readerActivity;
    GridAdapter gridAdapter;
    /**
     * One grid cell per entry, and a cell's grid position is its index in this array.
     */
    protected PdfRawPage[] mRawPages;
    protected PdfPPDService.PPDBroadcastReceiver mPPDBroadcastReceiver;

    public void close(){
        finish();

        // A zero enter animation leaves the screen underneath unanimated while this one slides
        // out; the override must follow finish() to apply to this transition.
        int transitionIn= 0;
        int transitionOut= R.anim.slide_out;
        overridePendingTransition(transitionIn, transitionOut);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pdf_reader_index_activity);

        // The reader activity must already be running, since its strings, pages, tile manager and
        // bookmarks are read through it.
        readerActivity = PdfReaderActivity.get();
        mSinglePageFormatStr = readerActivity.getString(R.string.pdf_singlePageFormat);
        mDoublePageFormatStr = readerActivity.getString(R.string.pdf_doublePageFormat);

        mRawPages = readerActivity.getAllPdfRawPages();
        mGrid = (GridView)findViewById(R.id.pdfIndexGrid);

        gridAdapter = createGridAdapter();
        mGrid.setAdapter(gridAdapter);
        // Scrolls so the first of the current raw pages is visible when the index opens.
        mGrid.setSelection(mCurrRawPagesIdx[0]);
        mGrid.setOnItemClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // Result 0 means no page was chosen; a tap returns position + 1, so the two never collide.
        setResult(0);
        close();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {

        // The offset keeps page 0 apart from the "nothing chosen" result: tapping position 0
        // returns 1, position 7 returns 8.
        setResult(position+1);
        close();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The receiver is registered only in PPD mode, and onStop unregisters it only when it was
        // set.
        if(isPPDMode()){
            mPPDBroadcastReceiver =
                    PdfPPDService.registerPPDBroadcastReciever(this, getPdfDir(), this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if(mPPDBroadcastReceiver != null){
            unregisterReceiver(mPPDBroadcastReceiver);
        }

    }
    @Override
    public void ppdPagePdfReady(int firstIdx, int lastIdx, boolean[] rawPageIdxPdfReady) {
        // The notification may arrive off the UI thread, so the refresh is posted to it; the index
        // range and flags are not used, and every visible cell rebinds.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(gridAdapter != null){
                    gridAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Caches the child views of one grid cell and listens for that cell's thumbnail tile; rawPage
     * records which page the cell currently shows.
     */
    protected class PageThumbItemViewHolder implements PdfTileListener {

        TextView titleText;
        ImageView coverImage;
        View bookmarkMark;
        View coverContainer;
        PdfRawPage rawPage;

        public PageThumbItemViewHolder(View root){
            titleText = (TextView)root.findViewById(R.id.pdfIndexItemTitleText);
            coverImage = (ImageView)root.findViewById(R.id.pdfIndexCoverImageView);
            bookmarkMark = root.findViewById(R.id.pdfIndexBookmarkMark);
            coverContainer = root.findViewById(R.id.pdfIndexCoverContainer);
        }

        @Override
        public void onTileAvailable(final PdfTileManager.Tile tile, boolean asyncLoad) {
            // A recycled cell may have been rebound since its request. If it asked for page 3 but
            // now shows page 10, the tile's index 3 no longer matches and it is dropped, as is a
            // tile with no bitmap.
            if(rawPage.getIdx() != tile.getRawPageIdx() || tile.getBitmap() == null) return;
            // Posting through the view moves the bitmap update onto the UI thread.
            coverImage.post(new Runnable() {
                @Override
                public void run() {
                    coverImage.setImageBitmap(tile.getBitmap());
                }
            });
        }

        public void setup(PdfRawPage rawPage, int position){
            this.rawPage = rawPage;
            if(hasBookmark(rawPage)){
                bookmarkMark.setVisibility(View.VISIBLE);
            }else{
                // INVISIBLE rather than GONE keeps the cell layout the same with or without a
                // bookmark.
                bookmarkMark.setVisibility(View.INVISIBLE);
            }

            if(isCurrentPage(rawPage)){
                coverContainer.setBackgroundColor(getResources().getColor(R.color.pdf_page_thumb_curr_mark));
            }else{
                // Color 0 is transparent, which clears a highlight left over from a recycled cell.
                coverContainer.setBackgroundColor(0);
            }

            titleText.setText(formatThumbPageIdxText(rawPage.getLogicalPageNumber()));

            // Position works as the page index because cells map one-to-one onto mRawPages. A
            // ready tile is drawn at once; otherwise this holder gets it through onTileAvailable.
            PdfTileManager.Tile tile = PdfReaderActivity.get().getTileManager().requestThumbTile(position, this);
            if(tile != null && tile.getBitmap() != null){
                coverImage.setImageBitmap(tile.getBitmap());
            }else{
                // Clearing the image stops a recycled cell from showing the previous page's
                // thumbnail while the new one loads.
                coverImage.setImageBitmap(null);
            }
        }
    }

    /**
     * Subclasses can override this hook to supply their own holder; createGridAdapter works the
     * same way for the adapter.
     */
    protected PageThumbItemViewHolder createPageThumbItemViewHolder(View root){
        return new PageThumbItemViewHolder(root);
    }

    protected class GridAdapter extends BaseAdapter{


        @Override
        public int getCount() {
            return mRawPages.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            PageThumbItemViewHolder holder;
            // A fresh cell is inflated and its holder stored as its tag; a recycled cell reuses
            // the stored holder and is rebound by setup.
            if(convertView == null){
                convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.pdf_index_item,parent, false);
                holder = createPageThumbItemViewHolder(convertView);
                convertView.setTag(holder);
            }else{
                holder = (PageThumbItemViewHolder)convertView.getTag();
            }

            PdfRawPage rawPage = mRawPages[position];
            holder.setup(rawPage, position);

            return convertView;
        }
    }

    protected GridAdapter createGridAdapter(){
        return new GridAdapter();
    }

    protected boolean isCurrentPage(PdfRawPage rawPage){

        // mCurrRawPagesIdx holds one raw index, or two for a double-page view. With [4, 5], pages
        // 4 and 5 are both highlighted.
        if(mCurrRawPagesIdx == null) return false;

        if(mCurrRawPagesIdx[0] == rawPage.getIdx()){
            return true;
        }else if(mCurrRawPagesIdx.length>1 && mCurrRawPagesIdx[1] == rawPage.getIdx()){
            return true;
        }else{
            return false;
        }
    }

    protected boolean hasBookmark(PdfRawPage rawPage){
        return PdfReaderActivity.get().hasBookmark(rawPage);
    }

    public String formatThumbPageIdxText(int[] logicPages){
        // Any array longer than one uses only its first two entries: {3} gives the single format
        // with 3, {4, 5} gives the double format with 4 and 5.
        if(logicPages.length == 1){
            return String.format(mSinglePageFormatStr, logicPages[0]);
        }else{
            return String.format(mDoublePageFormatStr,logicPages[0],logicPages[1]);
        }
    }

    public void layoutCloseIndex(View v){
        // Closes with the same result as back, 0, meaning no page was chosen.
        setResult(0);
        close();
    }
}
