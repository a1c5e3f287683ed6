/*
 * Drives the PDF reader's overlay. It acts as the adapter for a horizontal strip of page
 * thumbnails, and it handles clicks on the toolbar buttons and on the popup clouds they open for
 * bookmarks, sharing, cutting and search. The raw page indices on screen are kept in
 * mCurrRawPageIdx, which show, onPdfPageChanged or refreshState set. Thumbnail highlighting,
 * bookmark state and page sharing all read that field. Thumbnails and shared page images come from
 * the activity's tile manager through callbacks, which the nested classes receive and hand back to
 * the UI thread.
 */
package com.obnomex.pdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.obnomex.p4p.App;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.engine.PdfRawPage;
import com.obnomex.pdf.engine.PdfTileManager;
import com.obnomex.pdf.engine.search.PdfTextSearchController;
import com.obnomex.permissions.PermissionHandler;
import com.obnomex.uilib.HorizontalListView;

import java.io.File;
import java.util.ArrayList;

/**
 * Adapter whose item count is zero while the overlay is hidden. It is also the item-click listener
 * of the thumbnail strip and the click listener of every overlay button.
 */
public class PdfOverlayController extends BaseAdapter
        implements AdapterView.OnItemClickListener, View.OnClickListener {
    public static final String TAG = PdfOverlayController.class.getSimpleName();

    /**
     * View holder stored as the tag of each thumbnail item view. It also listens for tiles, so a
     * thumbnail that had no bitmap when bound is filled in later.
     */
    public class PageThumbItemViewHolder implements PdfTileListener {
        protected TextView mPageNoText;
        protected ImageView mSinglePageThumbImage;
        protected ImageView mDoublePageThumbImage;
        protected View mBookmark;
        protected View mBg;
        /**
         * Page currently bound to this holder. onTileAvailable compares the tile's index with it,
         * so a holder reused for another page drops tiles for the page it showed before.
         */
        protected PdfRawPage mPage;

        /**
         * The inflated layout must contain all five ids, because setup uses each field without a
         * null check.
         */
        public PageThumbItemViewHolder(View assosiatedView) {
            mPageNoText = (TextView) assosiatedView.findViewById(R.id.pdfOThumbPageNoTextView);
            mSinglePageThumbImage = (ImageView) assosiatedView.findViewById(R.id.pdfOThumbSinglePageImage);
            mDoublePageThumbImage = (ImageView) assosiatedView.findViewById(R.id.pdfOThumbDoublePageImage);
            mBookmark = assosiatedView.findViewById(R.id.pdfOThumbBookmark);
            mBg = assosiatedView.findViewById(R.id.pdfOThumbCurrMarkLayout);
        }

        /**
         * Binds one page: bookmark marker, current-page highlight, page label and thumbnail image.
         * getView passes the adapter position as pageIdx, so it is also the raw page index used
         * for the tile request.
         */
        public void setup(PdfRawPage page, final int pageIdx) {
            mPage = page;
            // INVISIBLE rather than GONE keeps the marker's space, so the item layout does not
            // shift between pages with and without a bookmark.
            if (hasBookmark(mPage))
                mBookmark.setVisibility(View.VISIBLE);
            else
                mBookmark.setVisibility(View.INVISIBLE);
            // Highlights the page when it is one of the one or two raw pages in mCurrRawPageIdx.
            if (isCurrentPage(page))
                mBg.setBackgroundColor(getPdfActivity().getResources().getColor(R.color.pdf_page_thumb_curr_mark));
            else
                mBg.setBackgroundColor(Color.TRANSPARENT);
            // The label uses the page's logical page numbers: one number for a single page, two
            // for a double page.
            mPageNoText.setText(formatThumbPageIdxText(page.getLogicalPageNumber()));
            // Single pages draw into the single image view and double pages into the double one.
            // The unused view is GONE in the first case and INVISIBLE in the second.
            if (page.isSinglePage()) {
                mDoublePageThumbImage.setVisibility(View.GONE);
                mSinglePageThumbImage.setVisibility(View.VISIBLE);
                // Whatever requestThumbTile returns now is shown at once. A null tile or bitmap
                // clears the image, so a recycled view does not keep the previous page's picture.
                // The holder is passed as listener so a later tile arrives through
                // onTileAvailable.
                final PdfTileManager.Tile tile = getPdfActivity().getTileManager().requestThumbTile(pageIdx, this);
                if (tile != null && tile.getBitmap() != null)
                    mSinglePageThumbImage.setImageBitmap(tile.getBitmap());
                else
                    mSinglePageThumbImage.setImageBitmap(null);
            } else {
                mDoublePageThumbImage.setVisibility(View.VISIBLE);
                final PdfTileManager.Tile tile = getPdfActivity().getTileManager().requestThumbTile(pageIdx, this);
                if (tile != null && tile.getBitmap() != null)
                    mDoublePageThumbImage.setImageBitmap(tile.getBitmap());
                else
                    mDoublePageThumbImage.setImageBitmap(null);
                mSinglePageThumbImage.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Image updates are posted to the main looper, so this callback can arrive on any thread.
         * isTileExact is not used.
         */
        @Override
        public void onTileAvailable(final PdfTileManager.Tile tile, final boolean isTileExact) {
            // Example: a holder rebound from raw page 3 to raw page 7 ignores a late tile for page
            // 3, since 3 differs from 7. Tiles without a bitmap are ignored too.
            if (mPage.getIdx() == tile.getRawPageIdx() && tile.getBitmap() != null) {
                if (mPage.isSinglePage())
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            mSinglePageThumbImage.setImageBitmap(tile.getBitmap());
                            mSinglePageThumbImage.postInvalidate();
                        }
                    });
                else
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            mDoublePageThumbImage.setImageBitmap(tile.getBitmap());
                            mDoublePageThumbImage.postInvalidate();
                        }
                    });

            }
        }
    }

    /**
     * Collects rendered page files for sharing. Each file reported ready counts down pendingCount.
     * At zero, the request runs itself on the UI thread to open a send chooser. The request is
     * handed to showBlockingProgress, and its onCancel sets the cancelled flag.
     */
    public class SendPageByMailRequest implements PdfTileFileListener, Runnable, DialogInterface.OnCancelListener {
        File[] files;
        /**
         * Logical page numbers, used only for the mail subject and body. The files are named after
         * raw indices.
         */
        int[] pageIdx;
        /**
         * Starts at files.length. Example: two pages give 2, the first callback leaves 1, and the
         * second reaches 0 and posts run. A repeated callback for the same file also counts down.
         */
        int pendingCount;
        /**
         * Once set, later-ready files are only marked for deletion and the count stops falling, so
         * run is not started from here.
         */
        boolean cancelled = false;

        public SendPageByMailRequest(File[] files, int[] pageIdx) {
            this.files = files;
            this.pendingCount = files.length;
            this.pageIdx = pageIdx;
        }

        @Override
        public void onPdfTileFileReady(File file, int rawPageIdx, int scale) {
            if (cancelled)
                file.deleteOnExit();
            else {
                --pendingCount;
                if (pendingCount == 0)
                    activity.runOnUiThread(this);
            }
        }

        /**
         * Runs on the UI thread through runOnUiThread. It hides the progress first, then builds an
         * ACTION_SEND_MULTIPLE intent with an HTML type, subject, optional body and one stream URI
         * per file.
         */
        @Override
        public void run() {
            activity.hideBlockingProgress();
            try {
                if (!cancelled) {
                    final Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    sendIntent.setType("text/html");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getSubject(pageIdx));
                    final String mailBody = getBody(pageIdx);
                    if (mailBody != null)
                        sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(mailBody));
                    ArrayList<Uri> uris = new ArrayList<Uri>();
                    for (int i = 0; i < files.length; i++) {
                        // Below Android N, plain file URIs are used. From N on, FileProvider
                        // content URIs use the authority package name plus ".fileprovider", which
                        // must match a provider the app declares.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                            uris.add(Uri.fromFile(files[i]));
                        else
                            uris.add(FileProvider.getUriForFile(getPdfActivity().getApplicationContext(), getPdfActivity().getPackageName() + ".fileprovider", files[i]));
                    }
                    sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                    // If no app can take the chooser intent, an alert with an OK button is shown
                    // instead. It is skipped while the activity is finishing.
                    try {
                        activity.startActivity(Intent.createChooser(sendIntent, activity.getString(R.string.share_mail_choose_app)));
                    } catch (ActivityNotFoundException ex) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(R.string.NoEmail);
                        builder.setPositiveButton(R.string.OK, null);
                        AlertDialog alert = builder.create();
                        if (!activity.isFinishing())
                            alert.show();
                    }
                }

                // The files are only marked for removal when the VM exits. Deleting them here
                // could remove them before the chosen app reads them.
                for (int i = 0; i < files.length; i++)
                    files[i].deleteOnExit();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * Hook for subclasses. Returning null adds no EXTRA_TEXT.
         */
        protected String getBody(int[] pageIdx) {
            return null;
        }

        /**
         * Fills the subject format resource with the app name and the page numbers joined by ", ".
         * Example: {4, 5} gives "4, 5".
         */
        protected String getSubject(int[] pageIdx) {
            return String.format(activity.getString(R.string.pdf_share_page_email_subject), activity.getString(R.string.app_name), getFormatPageNoString(pageIdx));
        }

        /**
         * Only sets the flag. Renders already requested keep running and are handled in
         * onPdfTileFileReady.
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            cancelled = true;
        }
    }

    protected HorizontalListView mOverlayThumbsList;
    /**
     * Raw indices of the pages on screen: one entry for a single page, two when a spread is shown.
     * It stays null until show, refreshState or onPdfPageChanged sets it. onShow, the bookmark
     * buttons and sharing index it without a null check.
     */
    protected int[] mCurrRawPageIdx;
    protected View mOverlayContainer;

    /**
     * Backdrop made visible whenever a cloud opens. Clicking it closes every cloud, and hideClouds
     * and onBack close clouds by performing that click.
     */
    protected View mOverlayOuterLayout;
    protected EditText mSearchEdit;

    protected InputMethodManager mInputMethodManager;

    /**
     * Popups opened by toolbar buttons. Each is looked up in init and may stay null when the
     * layout lacks it.
     */
    protected View mSearchCloud;
    protected View mBookmarkSetCloud;
    protected View mBookmarkUnsetCloud;
    protected View mSharePageCloud;
    protected View mCutOptCloud;

    protected View mBookmarkSetBtn;
    protected View mBookmarkUnsetBtn;
    protected ImageView mBookmarkBtn;
    protected ImageView mThumbGridBtn;
    protected ImageView mSharePageBtn;
    protected ImageView mSearchOptBtn;

    protected View mSharePageByEmailBtn;

    protected View mCutOptBtn;
    protected View mCutRectBtn;
    protected View mCutFreeShapeBtn;

    protected TextView mPdfTitleTextView;
    protected ListView mSearchResultsList;

    /**
     * Read once in the constructor. The single format takes one integer and the double format two;
     * the title string is not used in this class.
     */
    protected String mSinglePageFormatStr;
    protected String mDoublePageFormatStr;
    protected String mTitlePageNumberStr;

    /**
     * Pixel sizes of shared page images, from integer resources. Double pages use the double width
     * with the same height.
     */
    protected int mSharePageImgWidth;
    protected int mSharePageImgDoubleWidth;
    protected int mSharePageImgHeight;

    /**
     * Every raw page of the document, indexed by raw page index. Adapter positions map one to one
     * onto it.
     */
    protected PdfRawPage[] mRawPages;
    /**
     * When false, show, hide and onBack do nothing, and cut modes leave the overlay up. It is
     * replaced from a boolean resource at the end of the constructor.
     */
    protected boolean mOverlayToggleEnabled = true;

    private PdfReaderActivity activity;
    /**
     * Everything comes from the activity returned by PdfReaderActivity.get(). That activity must
     * already have its views and pages set up when this runs.
     */
    public PdfOverlayController() {
        activity = PdfReaderActivity.get();
        mSinglePageFormatStr = activity.getString(R.string.pdf_singlePageFormat);
        mDoublePageFormatStr = activity.getString(R.string.pdf_doublePageFormat);
        mTitlePageNumberStr = activity.getString(R.string.pdf_firstPage);

        mSharePageImgWidth = activity.getResources().getInteger(R.integer.pdfSharePageImgWidthPx);
        mSharePageImgDoubleWidth = activity.getResources().getInteger(R.integer.pdfSharePageImgDoubleWidthPx);
        mSharePageImgHeight = activity.getResources().getInteger(R.integer.pdfSharePageImgHeightPx);

        mRawPages = activity.getAllPdfRawPages();
        // mOverlayContainer is still null while init runs, so isShown is false and any getCount
        // call made by setAdapter returns 0.
        mOverlayContainer = init();
        mOverlayToggleEnabled = activity.getResources().getBoolean(R.bool.pdfOverlayToggleEnabled);

    }

    /**
     * One entry uses the single format. Otherwise the double format gets the first two entries and
     * ignores the rest. Example: {7} gives the single format with 7. An empty array throws
     * ArrayIndexOutOfBoundsException.
     */
    public String formatThumbPageIdxText(int[] pageIdx) {
        if (pageIdx.length == 1)
            return String.format(mSinglePageFormatStr, pageIdx[0]);
        return String.format(mDoublePageFormatStr, pageIdx[0], pageIdx[1]);
    }

    /**
     * Items are not exposed through the adapter. getView reads mRawPages directly, and every id is
     * 0.
     */
    @Override
    public Object getItem(int pos) {
        return null;
    }

    @Override
    public long getItemId(int pos) {
        return 0;
    }

    /**
     * Reports no items while the overlay is hidden, so the strip builds no views and requests no
     * thumbnails. onShow calls notifyDataSetChanged to make them appear.
     */
    @Override
    public int getCount() {
        if (!isShown())
            return 0;
        return mRawPages.length;
    }

    /**
     * Example: {3, 4, 5} gives "3, 4, 5". The array needs at least one entry.
     */
    public String getFormatPageNoString(int[] pageIdx) {
        String pageNo = Integer.toString(pageIdx[0]);
        for (int i = 1; i < pageIdx.length; i++)
            pageNo = pageNo + ", " + pageIdx[i];
        return pageNo;
    }

    public PdfReaderActivity getPdfActivity() {
        return activity;
    }

    /**
     * Reuses the holder kept in the convert view's tag. New holders come from
     * createPageThumbItemViewHolder, so subclasses can supply their own.
     */
    @Override
    public View getView(int pos, View v, ViewGroup parent) {
        if (v == null) {
            v = LayoutInflater.from(getPdfActivity()).inflate(R.layout.pdf_page_thumb_item, parent, false);
            v.setTag(createPageThumbItemViewHolder(v));
        }
        ((PageThumbItemViewHolder)v.getTag()).setup(mRawPages[pos], pos);
        return v;
    }

    protected PageThumbItemViewHolder createPageThumbItemViewHolder(View v){
        return new PageThumbItemViewHolder(v);
    }

    public boolean handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        // The index activity returns the chosen raw page index plus 1 as its result code, so the
        // result is reduced by one here.
        if (requestCode == PdfIndexActivity.INDEX_REQUEST_CODE
                && resultCode != Activity.RESULT_CANCELED
                && resultCode - 1 >= 0) {
            // Example: result code 6 selects raw page 5 without animation. RESULT_OK, which is -1,
            // gives -2 and is rejected. An index past the last page is rejected by selectRawPage.
            selectRawPage(resultCode - 1, false);
            return true;
        }
        return false;
    }

    /**
     * Per-page check used by the thumbnails. The int[] overload checks the whole current view.
     */
    protected boolean hasBookmark(PdfRawPage page) {
        return getPdfActivity().hasBookmark(page);
    }

    /**
     * onHide is an empty hook for subclasses.
     */
    public void hide() {
        if (mOverlayToggleEnabled) {
            mOverlayContainer.setVisibility(View.INVISIBLE);
            onHide();
        }
    }

    /**
     * Reuses onClick's close path for the backdrop.
     */
    public void hideClouds() {
        if (this.mOverlayOuterLayout != null && this.mOverlayOuterLayout.getVisibility() == View.VISIBLE) {
            this.mOverlayOuterLayout.performClick();
        }
    }

    /**
     * Looks up each overlay view and wires listeners. It hides buttons whose feature is
     * unavailable, then shrinks the clouds' and title's right margins by the width of buttons that
     * are GONE. Most views are optional and null-checked. Returns the container that show and hide
     * toggle.
     */
    protected View init() {
        final View view = activity.findViewById(R.id.pdfReaderOverlayViewContainer);

        mInputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        // In preview mode the toolbar is made INVISIBLE, so it keeps its space.
        if (getPdfActivity().isPdfPreviewMode()) {
            View toolBar = activity.findViewById(R.id.pdfOverlayToolbarLayout);
            if (toolBar != null) {
                toolBar.setVisibility(View.INVISIBLE);
            }
        }

        mOverlayThumbsList = (HorizontalListView) activity.findViewById(R.id.pdfOverlayThumbsListView);
        if (mOverlayThumbsList != null) {
            mOverlayThumbsList.setAdapter(this);
            mOverlayThumbsList.setOnItemClickListener(this);
        }

        mBookmarkBtn = (ImageView) activity.findViewById(R.id.pdfOverlayBookmarkBtn);
        if (mBookmarkBtn != null) {
            // Without a bookmark prefix the button is GONE, which later triggers the margin shrink
            // for it.
            if (getPdfActivity().getPdfBookmarksPreffix() == null) {
                mBookmarkBtn.setVisibility(View.GONE);
            } else
                mBookmarkBtn.setOnClickListener(this);
        }

        mThumbGridBtn = (ImageView) activity.findViewById(R.id.pdfOverlayThumbGridBtn);
        if (mThumbGridBtn != null) {
            if (PdfReader.get().getPdfIndexActivityClass() == null) {
                mThumbGridBtn.setVisibility(View.GONE);
            } else
                mThumbGridBtn.setOnClickListener(this);
        }

        mSharePageBtn = (ImageView) activity.findViewById(R.id.pdfOverlayShareBtn);
        if (mSharePageBtn != null) {
            // When sharing is off the button is INVISIBLE rather than GONE, so the share-width
            // margin shrink below, keyed on GONE, does not apply.
            if (activity.getPdfSendPageByEmail()) {
                mSharePageBtn.setVisibility(View.VISIBLE);
                mSharePageBtn.setOnClickListener(this);
            } else
                mSharePageBtn.setVisibility(View.INVISIBLE);
        }

        mSharePageCloud = activity.findViewById(R.id.pdfShareOptionsCloud);

        mSharePageByEmailBtn = activity.findViewById(R.id.pdfSharePageByEmailBtn);
        if (mSharePageByEmailBtn != null) {
            mSharePageByEmailBtn.setOnClickListener(this);
        }

        mCutOptBtn = activity.findViewById(R.id.pdfOverlayCutOptionBtn);
        // The rect and free-shape buttons are looked up only when the cut button exists, and they
        // are used without null checks. The layout must contain them together.
        if (mCutOptBtn != null) {
            mCutOptBtn.setOnClickListener(this);

            mCutOptCloud = activity.findViewById(R.id.pdfCutOptionsCloud);

            mCutRectBtn = activity.findViewById(R.id.pdfRectCutBtn);
            mCutRectBtn.setOnClickListener(this);

            mCutFreeShapeBtn = activity.findViewById(R.id.pdfFreeCutBtn);
            mCutFreeShapeBtn.setOnClickListener(this);
        }

        mOverlayOuterLayout = activity.findViewById(R.id.pdfOverlayOuterLayout);
        if (mOverlayOuterLayout != null) {
            mOverlayOuterLayout.setOnClickListener(this);
        }

        mBookmarkSetCloud = activity.findViewById(R.id.pdfBookmarkSetCloud);
        mBookmarkUnsetCloud = activity.findViewById(R.id.pdfBookmarkUnsetCloud);

        mBookmarkSetBtn = activity.findViewById(R.id.pdfSetBookmarkBtn);
        if (mBookmarkSetBtn != null) {
            mBookmarkSetBtn.setOnClickListener(this);
        }

        mBookmarkUnsetBtn = activity.findViewById(R.id.pdfUnsetBookmarkBtn);
        if (mBookmarkUnsetBtn != null) {
            mBookmarkUnsetBtn.setOnClickListener(this);
        }

        mPdfTitleTextView = (TextView) activity.findViewById(R.id.pdfOverlayTopBarTitleTextView);
        if (mPdfTitleTextView != null) {
            if (activity.getPdfTitle() != null)
                mPdfTitleTextView.setText(activity.getPdfTitle());
        }

        mSearchOptBtn = (ImageView) activity.findViewById(R.id.pdfOverlaySearchOptionBtn);
        if (mSearchOptBtn != null) {
            // Search is offered only when the activity has a text search controller. The cloud,
            // edit field and results list are then required.
            final PdfTextSearchController pdfSearchController = activity.getTextSearch();
            if (pdfSearchController == null)
                mSearchOptBtn.setVisibility(View.GONE);
            else {
                mSearchOptBtn.setOnClickListener(this);

                mSearchCloud = activity.findViewById(R.id.pdfSearchCloud);
                mSearchEdit = (EditText) mSearchCloud.findViewById(R.id.pdfSearchEditText);
                mSearchResultsList = (ListView) mSearchCloud.findViewById(R.id.pdfSearchListView);
                // Touching the results hides the keyboard. Returning false lets the list still
                // scroll and take clicks.
                mSearchResultsList.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View view, MotionEvent theEvent) {

                        mInputMethodManager.hideSoftInputFromWindow(mSearchEdit.getApplicationWindowToken(), 0);
                        return false;
                    }
                });

                pdfSearchController.setSearchEdit(mSearchEdit);
                pdfSearchController.setResultsListView(mSearchResultsList);

                // If the edit field already holds text, the search cloud opens at once through the
                // same click path.
                if (mSearchEdit.getText().length() > 0)
                    mSearchOptBtn.performClick();
            }
        }

        // The title and search cloud shrink only when the margin is at least the button width, so
        // they never go negative. Example: margin 120 and width 48 give 72, while margin 30 stays
        // 30. The cut and bookmark clouds shrink unconditionally.
        if (this.mSharePageBtn != null && this.mSharePageBtn.getVisibility() == View.GONE) {
            if (this.mCutOptCloud != null) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mCutOptCloud.getLayoutParams();
                lp.rightMargin -= this.mSharePageBtn.getWidth();
                this.mCutOptCloud.setLayoutParams(lp);
            }
            if (this.mBookmarkSetCloud != null) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) this.mBookmarkSetCloud.getLayoutParams();
                lp.rightMargin -= this.mSharePageBtn.getWidth();
                this.mBookmarkSetCloud.setLayoutParams(lp);
            }
            if (this.mBookmarkUnsetCloud != null) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) this.mBookmarkUnsetCloud.getLayoutParams();
                lp.rightMargin -= this.mSharePageBtn.getWidth();
                this.mBookmarkUnsetCloud.setLayoutParams(lp);
            }
            if (this.mPdfTitleTextView != null) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) this.mPdfTitleTextView.getLayoutParams();
                if (lp.rightMargin >= this.mSharePageBtn.getWidth())
                    lp.rightMargin -= this.mSharePageBtn.getWidth();
                this.mPdfTitleTextView.setLayoutParams(lp);
            }
            if (this.mSearchCloud != null) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) this.mSearchCloud.getLayoutParams();
                if (lp.rightMargin >= this.mSharePageBtn.getWidth())
                    lp.rightMargin -= this.mSharePageBtn.getWidth();
                this.mSearchCloud.setLayoutParams(lp);
            }
        }
        // Same shrink for a removed bookmark button. The bookmark clouds are left as they are.
        if (this.mBookmarkBtn != null && this.mBookmarkBtn.getVisibility() == View.GONE) {
            if (this.mCutOptCloud != null) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mCutOptCloud.getLayoutParams();
                lp.rightMargin -= this.mBookmarkBtn.getWidth();
                this.mCutOptCloud.setLayoutParams(lp);
            }

            if (this.mPdfTitleTextView != null) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) this.mPdfTitleTextView.getLayoutParams();
                if (lp.rightMargin >= this.mBookmarkBtn.getWidth())
                    lp.rightMargin -= this.mBookmarkBtn.getWidth();
                this.mPdfTitleTextView.setLayoutParams(lp);
            }

            if (this.mSearchCloud != null) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) this.mSearchCloud.getLayoutParams();
                if (lp.rightMargin >= this.mBookmarkBtn.getWidth())
                    lp.rightMargin -= this.mBookmarkBtn.getWidth();
                this.mSearchCloud.setLayoutParams(lp);
            }
        }
        // Same shrink for a removed search button, applied to the cut cloud and the title only.
        if (this.mSearchOptBtn != null && this.mSearchOptBtn.getVisibility() == View.GONE) {
            if (this.mCutOptCloud != null) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) this.mCutOptCloud.getLayoutParams();
                lp.rightMargin -= this.mSearchOptBtn.getWidth();
                this.mCutOptCloud.setLayoutParams(lp);
            }
            if (this.mPdfTitleTextView != null) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) this.mPdfTitleTextView.getLayoutParams();
                if (lp.rightMargin >= this.mSearchOptBtn.getWidth())
                    lp.rightMargin -= this.mSearchOptBtn.getWidth();
                this.mPdfTitleTextView.setLayoutParams(lp);
            }
        }
        return view;
    }

    /**
     * Returns false while no current page is set. Otherwise it matches either entry of a spread.
     */
    protected boolean isCurrentPage(PdfRawPage page) {
        if (mCurrRawPageIdx == null)
            return false;
        if (mCurrRawPageIdx[0] == page.getIdx())
            return true;
        return mCurrRawPageIdx.length > 1 && mCurrRawPageIdx[1] == page.getIdx();
    }

    public boolean isShown() {
        if (mOverlayContainer == null)
            return false;
        return (mOverlayContainer.getVisibility() == View.VISIBLE);
    }

    /**
     * Closes an open cloud if the backdrop is visible, otherwise hides the overlay. Does nothing
     * when toggling is disabled.
     */
    public void onBack() {
        if (mOverlayToggleEnabled) {
            if (mOverlayOuterLayout != null && mOverlayOuterLayout.getVisibility() == View.VISIBLE)
            {
                mOverlayOuterLayout.performClick();
            } else
                hide();
        }
    }

    /**
     * Dispatches by view identity. Buttons that open a cloud show the backdrop together with the
     * cloud. Action buttons inside a cloud hide both, then act on mCurrRawPageIdx.
     */
    @Override
    public void onClick(View btn) {
        if (btn == mBookmarkBtn) {
            mOverlayOuterLayout.setVisibility(View.VISIBLE);
            // Which cloud opens depends on whether the current view already has a bookmark.
            if (hasBookmark(mCurrRawPageIdx))
                mBookmarkUnsetCloud.setVisibility(View.VISIBLE);
            else
                mBookmarkSetCloud.setVisibility(View.VISIBLE);
        } else if (btn == mBookmarkSetBtn) {
            mOverlayOuterLayout.setVisibility(View.GONE);
            mBookmarkSetCloud.setVisibility(View.GONE);
            setBookmark(mCurrRawPageIdx);
        } else if (btn == mBookmarkUnsetBtn) {
            mOverlayOuterLayout.setVisibility(View.GONE);
            mBookmarkUnsetCloud.setVisibility(View.GONE);
            unsetBookmark(mCurrRawPageIdx);
        } else if (btn == mThumbGridBtn) {
            // The index activity's result comes back through handleOnActivityResult.
            final Intent intent = new Intent(getPdfActivity(), PdfReader.get().getPdfIndexActivityClass());
            getPdfActivity().startActivityForResult(intent, PdfIndexActivity.INDEX_REQUEST_CODE);
            getPdfActivity().overridePendingTransition(R.anim.slide_in, 0);
        } else if (btn == mSharePageBtn) {
            mOverlayOuterLayout.setVisibility(View.VISIBLE);
            mSharePageCloud.setVisibility(View.VISIBLE);
        } else if (btn == mSharePageByEmailBtn) {
            mOverlayOuterLayout.setVisibility(View.GONE);
            mSharePageCloud.setVisibility(View.GONE);

            // Rendering starts only once storage permission is granted.
            PermissionHandler.get()
                    .execWithPermissions(PermissionHandler.STORAGE_PERMISSION)
                    .onGranted(new Runnable() {
                        @Override
                        public void run() {
                            // One file per shown raw page in the app's external cache dir, named
                            // by filling a format resource with the raw index.
                            File shareFolder = App.get().getExternalCacheDir();
                            final File[] files = new File[mCurrRawPageIdx.length];
                            for (int i = 0; i < files.length; i++)
                                files[i] = new File(shareFolder, String.format(activity.getString(R.string.pdf_share_document_name), mCurrRawPageIdx[i]));
                            // The request gets logical page numbers for the subject, while files
                            // and rendering use raw indices.
                            final SendPageByMailRequest request = createSendPageByMailRequest(files, getPdfActivity().getCurrLogicalPageNo());

                            // The request closes the progress in its run once every file is ready,
                            // and it is passed here so cancelling can set its flag.
                            activity.showBlockingProgress(R.string.pdf_generating_page_to_share, request);
                            for (int i = 0; i < files.length; i++) {
                                PdfRawPage p = PdfReaderActivity.get().getPdfLib().getPage(mCurrRawPageIdx[i]);
                                // Width depends on whether the page is single or double. Pages are
                                // saved as JPEG at quality 85, with the request as listener.
                                activity.getTileManager().requestRenderToFile(mCurrRawPageIdx[i], p.isSinglePage() ? mSharePageImgWidth : mSharePageImgDoubleWidth, mSharePageImgHeight, files[i], Bitmap.CompressFormat.JPEG, 85, request);
                            }
                        }
                    }).execute(getPdfActivity());

        } else if (btn == mCutOptBtn) {
            mOverlayOuterLayout.setVisibility(View.VISIBLE);
            mCutOptCloud.setVisibility(View.VISIBLE);
        } else if (btn == mCutRectBtn) {
            mOverlayOuterLayout.setVisibility(View.GONE);
            mCutOptCloud.setVisibility(View.GONE);
            // The overlay hides only if the activity entered the cut mode.
            if (activity.initCutRectMode() && mOverlayToggleEnabled)
                hide();
        } else if (btn == mCutFreeShapeBtn) {
            mOverlayOuterLayout.setVisibility(View.GONE);
            mCutOptCloud.setVisibility(View.GONE);
            if (activity.initCutFreeShapeMode() && mOverlayToggleEnabled)
                hide();
        } else if (btn == mSearchOptBtn) {
            if (mOverlayOuterLayout != null)
                mOverlayOuterLayout.setVisibility(View.VISIBLE);
            mSearchCloud.setVisibility(View.VISIBLE);
            mSearchEdit.requestFocus();
            // The keyboard opens only when the phrase is shorter than the minimum or there are no
            // results. Otherwise existing results stay fully visible.
            if (mSearchEdit.getText().length() < activity.getTextSearch().getMinSearchPhraseLen()
                    || activity.getTextSearch().getCount() == 0) {
                mInputMethodManager.showSoftInput(mSearchEdit, 0);
            }
        } else if (btn == mOverlayOuterLayout) {
            // Closes every cloud that exists, hides the keyboard and cancels any running text
            // search.
            mOverlayOuterLayout.setVisibility(View.GONE);
            if (mBookmarkSetCloud != null)
                mBookmarkSetCloud.setVisibility(View.GONE);
            if (mBookmarkUnsetCloud != null)
                mBookmarkUnsetCloud.setVisibility(View.GONE);
            if (mSharePageCloud != null)
                mSharePageCloud.setVisibility(View.GONE);
            if (mCutOptCloud != null)
                mCutOptCloud.setVisibility(View.GONE);
            if (mSearchCloud != null)
                mSearchCloud.setVisibility(View.GONE);
            if (mSearchEdit != null) {
                mInputMethodManager.hideSoftInputFromWindow(mSearchEdit.getApplicationWindowToken(), 0);
                activity.getTextSearch().cancel();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
        // The position is the raw page index.
        selectRawPage(pos, false);
    }

    /**
     * Ignored while hidden: mCurrRawPageIdx is then left as it is, and show or refreshState sets
     * it when the overlay appears. Any exception is swallowed.
     */
    public void onPdfPageChanged(final int[] pageIdx) {
        try {
            if (isShown()) {
                mCurrRawPageIdx = pageIdx;
                notifyDataSetChanged();
                if (mOverlayThumbsList != null)
                    mOverlayThumbsList.scrollToItem(mCurrRawPageIdx[0]);
                if (mBookmarkBtn != null) {
                    if (hasBookmark(pageIdx))
                        mBookmarkBtn.setImageResource(R.drawable.btn_pdf_bookmark_checked);
                    else
                        mBookmarkBtn.setImageResource(R.drawable.btn_pdf_bookmark_unchecked);
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Called by show after the container becomes visible. notifyDataSetChanged is needed because
     * getCount changes from 0 to the page count.
     */
    protected void onShow() {
        notifyDataSetChanged();
        if (mOverlayThumbsList != null)
            mOverlayThumbsList.scrollToItem(mCurrRawPageIdx[0]);
        if (mBookmarkBtn != null) {
            if (hasBookmark(mCurrRawPageIdx))
                mBookmarkBtn.setImageResource(R.drawable.btn_pdf_bookmark_checked);
            else
                mBookmarkBtn.setImageResource(R.drawable.btn_pdf_bookmark_unchecked);
        }
    }

    protected void onHide() {

    }

    /**
     * Syncs with the activity's current raw page indices. The arrays are compared by reference, so
     * a new array with equal contents still replaces the old one. onPdfPageChanged then acts only
     * while the overlay is shown.
     */
    public void refreshState() {
        if (mCurrRawPageIdx == null && getPdfActivity() != null)
            mCurrRawPageIdx = getPdfActivity().getCurrRawPageIdx();
        else if (mCurrRawPageIdx != null && getPdfActivity() != null && mCurrRawPageIdx != getPdfActivity().getCurrRawPageIdx())
            mCurrRawPageIdx = getPdfActivity().getCurrRawPageIdx();
        if (mCurrRawPageIdx != null)
            onPdfPageChanged(mCurrRawPageIdx);
    }

    /**
     * Factory hook that lets subclasses supply a request with their own subject or body.
     */
    protected SendPageByMailRequest createSendPageByMailRequest(File[] files, int[] pageIdx) {
        return new SendPageByMailRequest(files, pageIdx);
    }

    protected boolean selectLogicalPage(int pageIdx, boolean animate) {
        // Wraps the single logical index in a one-element array.
        return PdfReaderActivity.get().selectLogicalPageIdx(new int[]{pageIdx}, animate);
    }

    protected boolean selectRawPage(int pageIdx, boolean animate) {
        // Out-of-range indices return false without calling the activity. Otherwise the page's
        // logical indices are selected.
        if (pageIdx < 0 || pageIdx >= mRawPages.length)
            return false;
        return PdfReaderActivity.get().selectLogicalPageIdx(mRawPages[pageIdx].getLogicalPageIdx(), animate);
    }

    protected void setBookmark(int[] rawPageIdx) {
        getPdfActivity().setBookmark(rawPageIdx);
    }

    /**
     * Does nothing for null or when toggling is disabled. The index is stored before onShow, which
     * reads it.
     */
    public final void show(int[] rawPageIdx) {
        if (rawPageIdx == null || !mOverlayToggleEnabled)
            return;
        mCurrRawPageIdx = rawPageIdx;
        mOverlayContainer.setVisibility(View.VISIBLE);
        onShow();
    }

    protected void unsetBookmark(int[] rawPageIdx) {
        getPdfActivity().unsetBookmark(rawPageIdx);
    }

    protected boolean hasBookmark(int[] rawPageIdx) {
        return getPdfActivity().hasBookmark(rawPageIdx);
    }
}
