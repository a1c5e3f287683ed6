package com.obnomex.html;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.GlobalAppMonitor;
import com.obnomex.p4p.cloud.CloudBookmark;
import com.obnomex.p4p.cloud.CloudBookmarksManager;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfPPDService;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * Base screen of the HTML edition reader. It reads the issue from the intent HtmlReader.Opener
 * builds (issue directory, group and issue id, release date, start page, preview limit, page by
 * page templates), loads the issue through the HtmlInterface of the subclass off the UI thread,
 * and shows it in one ViewPager. Adapters opened on top of the page adapter (e.g. the articles of
 * a page) are kept in a history that Back walks down again.
 */
public abstract class HtmlReaderActivity extends AppCompatActivity implements PdfPPDService.PPDListener {

    public static final String TAG = "HtmlReaderActivity";

    public static final String EXTRA_HTML_INDEX_FILE_PATH = "HTML_INDEX_FILE_PATH";
    public static final String EXTRA_HTML_BOOKMARKS_PREFFIX = "HTML_BOOKMARKS_PREFFIX";
    public static final String EXTRA_HTML_PREVIEW_MAX_PAGES = "HTML_PREVIEW_MAX_PAGES";
    public static final String EXTRA_HTML_START_PAGE_IDX = "HTML_START_PAGE_IDX";
    public static final String EXTRA_HTML_TITLE = "HTML_TITLE";
    public static final String EXTRA_HTML_GROUP_ID = "HTML_GROUP_ID";
    public static final String EXTRA_HTML_ISSUE_ID = "HTML_ISSUE_ID";
    public static final String EXTRA_HTML_RELEASE_DATE = "HTML_RELEASE_DATE";
    public static final String EXTRA_HTML_CLOUD_BOOKMARK_JSON = "HTML_CLOUD_BOOKMARK_JSON";
    public static final String EXTRA_ARTICLE_PATH_TO_OPEN = "extraArticlePathToOpen";

    /**
     * A negative preview limit means no preview; 0 shows every page of the (preview) issue.
     */
    public static final int NOT_IN_PREVIEW_MODE = -1;

    /**
     * Holds the page of the bottom adapter, so a recreated screen reopens the issue's pages rather
     * than an article set.
     */
    protected static final String STATE_CURR_PAGE_IDX = "htmlCurrPageIdx";

    protected ViewPager mPager;
    protected HtmlInterface mHtmlInterface;
    protected PdfDocument mDoc;
    protected PdfGroup mGroup;
    /**
     * The bookmark the reader was opened for, or null.
     */
    protected CloudBookmark mCloudBookmark;
    /**
     * Adapters below the current one, newest last.
     */
    protected ArrayList<HistoryEntry> mPagerHistory = new ArrayList<>();

    protected HtmlPagerAdapter mCurrAdapter;

    protected String mHtmlPath;
    protected String mHtmlTitle;
    protected String mBookmarksPreffix;
    protected int mStartPageIdx = 0;
    protected int mHtmlMaxPreviewPages = NOT_IN_PREVIEW_MODE;
    protected int mGroupId = -1;
    protected int mIssueId = -1;
    protected Date mIssueReleaseDate;
    protected String mPPDZipUrlTemplate;
    protected String mPPDAkamaiZipUrlTemplate;
    protected boolean mSecureDownload = false;

    private PdfPPDService.PPDBroadcastReceiver mPPDReceiver;
    private AlertDialog mPreviewModeDialog;
    private InputMethodManager mInputMethodManager;
    private boolean mHtmlLoaded = false;
    /**
     * Set by the pager listener while attachAdapter runs, so attachAdapter can tell whether the
     * attach already reported a page.
     */
    private boolean mSelectionDispatched = false;

    /**
     * An adapter that was covered by another, with the page it showed at that moment.
     */
    protected static class HistoryEntry {
        final HtmlPagerAdapter adapter;
        final int pageIdx;

        HistoryEntry(HtmlPagerAdapter adapter, int pageIdx) {
            this.adapter = adapter;
            this.pageIdx = pageIdx;
        }
    }

    /**
     * Inflates the screen and returns the pager the adapters are shown in.
     */
    protected abstract ViewPager setupLayoutOnCreate();

    /**
     * Creates the interface that reads the issue found in the given directory.
     */
    protected abstract HtmlInterface initHtmlInterface(PdfGroup group, PdfDocument doc, String htmlPath);

    /**
     * Called on the UI thread once the issue is loaded (or failed to load) and, on success, the
     * main adapter is attached.
     */
    protected void onHtmlLoadingDone(boolean loadDone) {
    }

    /**
     * Called whenever the pager shows another position, including the first page of a newly
     * attached adapter.
     */
    public void onPageSelected(int position) {
    }

    // -------------------------------------------------------------------------------------------
    // Life cycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        readPropertiesFromIntent();
        if (savedInstanceState != null) {
            // After recreation the saved page wins over the intent's start page;
            // fireHtmlLoadingDone clamps it to the page count.
            mStartPageIdx = savedInstanceState.getInt(STATE_CURR_PAGE_IDX, mStartPageIdx);
        }

        mPager = setupLayoutOnCreate();
        // The flag is set first so attachAdapter sees that this event already reported the page.
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mSelectionDispatched = true;
                storeLastReadPage();
                HtmlReaderActivity.this.onPageSelected(position);
            }
        });

        // Page files that arrive before the main adapter is attached find no current adapter and
        // are not forwarded.
        if (isPPDMode()) {
            File htmlDir = new File(mHtmlPath);
            // Kept so that onDestroy can unregister it.
            mPPDReceiver = PdfPPDService.registerPPDBroadcastReciever(this, htmlDir, this);
            PdfPPDService.requestVerifyAndDownloadPagePdfs(this, htmlDir, mPPDAkamaiZipUrlTemplate, mPPDZipUrlTemplate, mSecureDownload, true);
        }

        loadHtml();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        HtmlPagerAdapter main = getMainAdapter();
        if (mHtmlLoaded && main != null) {
            // With adapters stacked, entry 0 holds the page the first covered adapter was left at,
            // normally the issue's pages.
            outState.putInt(STATE_CURR_PAGE_IDX, mPagerHistory.isEmpty() ? main.getCurrPageIdx() : mPagerHistory.get(0).pageIdx);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        GlobalAppMonitor.componentStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GlobalAppMonitor.componentStop(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPPDReceiver != null) {
            try {
                // Unregistering a receiver that is no longer registered throws
                // IllegalArgumentException; it is ignored here.
                unregisterReceiver(mPPDReceiver);
            } catch (Throwable t) {
            }
            mPPDReceiver = null;
        }
        if (mPreviewModeDialog != null && mPreviewModeDialog.isShowing()) {
            mPreviewModeDialog.dismiss();
        }
        releaseHtml();
    }

    @Override
    public void onBackPressed() {
        // Back first closes the adapters opened on top of the issue's pages.
        if (!popPagerAdapter()) {
            super.onBackPressed();
        }
    }

    // -------------------------------------------------------------------------------------------
    // Loading

    protected void readPropertiesFromIntent() {
        Intent intent = getIntent();
        mHtmlPath = intent.getStringExtra(EXTRA_HTML_INDEX_FILE_PATH);
        mHtmlTitle = intent.getStringExtra(EXTRA_HTML_TITLE);
        mBookmarksPreffix = intent.getStringExtra(EXTRA_HTML_BOOKMARKS_PREFFIX);
        mStartPageIdx = intent.getIntExtra(EXTRA_HTML_START_PAGE_IDX, 0);
        mHtmlMaxPreviewPages = intent.getIntExtra(EXTRA_HTML_PREVIEW_MAX_PAGES, NOT_IN_PREVIEW_MODE);
        mGroupId = intent.getIntExtra(EXTRA_HTML_GROUP_ID, -1);
        mIssueId = intent.getIntExtra(EXTRA_HTML_ISSUE_ID, -1);
        // Long.MIN_VALUE marks a missing date, because 0 is a valid epoch time.
        long releaseDate = intent.getLongExtra(EXTRA_HTML_RELEASE_DATE, Long.MIN_VALUE);
        mIssueReleaseDate = releaseDate == Long.MIN_VALUE ? null : new Date(releaseDate);
        mPPDZipUrlTemplate = intent.getStringExtra(PdfPPDService.PPD_URL_TEMPLATE_EXTRA);
        mPPDAkamaiZipUrlTemplate = intent.getStringExtra(PdfPPDService.PPD_AKAMAI_URL_TEMPLATE_EXTRA);
        mSecureDownload = intent.getBooleanExtra(PdfPPDService.PPD_URL_SECURE_DOWNLOAD, false);

        mCloudBookmark = null;
        String cloudBookmarkJson = intent.getStringExtra(EXTRA_HTML_CLOUD_BOOKMARK_JSON);
        if (cloudBookmarkJson != null) {
            try {
                // A bookmark that fails to parse leaves mCloudBookmark null, and the reader still
                // opens.
                mCloudBookmark = CloudBookmarksManager.getFactory().createCloudBookmarkFromJSON(cloudBookmarkJson);
            } catch (Throwable t) {
                Log.e(TAG, "cloud bookmark", t);
            }
        }

        // Reset first, so a jump to another issue does not keep the previous issue's group and
        // document.
        mGroup = null;
        mDoc = null;
        try {
            // Lookup order: the known places by id, then the archive by issue id, then the group
            // taken from the document.
            if (App.get().getState() != null && App.get().getState().getPdfPlaces() != null) {
                mGroup = App.get().getState().getPdfPlaces().findGroupById(mGroupId);
                mDoc = App.get().getState().getPdfPlaces().findDocumentById(mIssueId);
            }
            if (mDoc == null) {
                mDoc = App.get().archive().getDocument(mIssueId);
            }
            if (mGroup == null && mDoc != null) {
                mGroup = mDoc.getGroup();
            }
        } catch (Throwable t) {
            Log.e(TAG, "document lookup", t);
        }
    }

    /**
     * Parses the issue on a worker thread; the result is handed to fireHtmlLoadingDone on the UI
     * thread.
     */
    protected void loadHtml() {
        mHtmlLoaded = false;
        try {
            mHtmlInterface = initHtmlInterface(mGroup, mDoc, mHtmlPath);
        } catch (Throwable t) {
            Log.e(TAG, "initHtmlInterface", t);
            mHtmlInterface = null;
        }
        // Kept in a local so the UI-thread check compares against the instance this load started
        // with.
        final HtmlInterface htmlInterface = mHtmlInterface;
        if (htmlInterface == null) {
            fireHtmlLoadingDone(false);
            return;
        }
        new Thread("HtmlReaderLoad") {
            @Override
            public void run() {
                boolean loaded = false;
                try {
                    loaded = htmlInterface.performLoadingHtmlIssue();
                } catch (Throwable t) {
                    Log.e(TAG, "performLoadingHtmlIssue", t);
                }
                final boolean result = loaded;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // a newer load (jumpToDocument) or the end of the screen make this result stale
                        if (htmlInterface != mHtmlInterface || isFinishing()) {
                            htmlInterface.release();
                            return;
                        }
                        fireHtmlLoadingDone(result);
                    }
                });
            }
        }.start();
    }

    /**
     * Attaches the issue's main adapter at the start page, then tells the subclass. A failed load
     * shows a message and closes the reader.
     */
    protected void fireHtmlLoadingDone(boolean htmlLoaded) {
        // main is null when loading failed or no interface could be built.
        HtmlPagerAdapter main = htmlLoaded && mHtmlInterface != null ? mHtmlInterface.getMainAdapter() : null;
        if (main == null || main.getPageCount() <= 0) {
            mHtmlLoaded = false;
            onHtmlLoadingDone(false);
            if (mHtmlInterface == null) {
                // the issue directory could not be opened at all: leave before the screen shows
                Toast.makeText(getApplicationContext(), R.string.htmlLoadingError, Toast.LENGTH_LONG).show();
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
            showMsgOkDialog(0, R.string.htmlLoadingError, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
            return;
        }
        mHtmlLoaded = true;
        // Clamps the start page, for example a saved page 12 with 10 pages gives 9, and a negative
        // page gives 0.
        int startIdx = Math.max(0, Math.min(mStartPageIdx, main.getPageCount() - 1));
        attachAdapter(main, startIdx);
        onHtmlLoadingDone(true);
    }

    protected void releaseHtml() {
        // The main adapter is skipped here and in the loop below; for it only
        // mHtmlInterface.release() follows.
        if (mCurrAdapter != null && mHtmlInterface != null && mCurrAdapter != mHtmlInterface.getMainAdapter()) {
            mCurrAdapter.destroyCache();
        }
        for (HistoryEntry entry : mPagerHistory) {
            // With no interface, every history adapter has its cache destroyed.
            if (mHtmlInterface == null || entry.adapter != mHtmlInterface.getMainAdapter()) {
                entry.adapter.destroyCache();
            }
        }
        mPagerHistory.clear();
        mCurrAdapter = null;
        if (mHtmlInterface != null) {
            mHtmlInterface.release();
        }
    }

    /**
     * Opens another HTML issue in this reader. A PDF issue cannot be shown here.
     *
     * @param sectionId   group id of the issue
     * @param docIdx      id of the issue
     * @param docPath     directory of the unpacked issue
     * @param docTitle    title shown for the issue, may be null
     * @param docDate     display date of the issue, not read here
     * @param isPdf       true for a PDF issue
     * @param articleUrl  path of an article to open once loaded, may be null
     * @return true if the issue is being loaded
     */
    public boolean jumpToDocument(int sectionId, int docIdx, String docPath, String docTitle, String docDate, boolean isPdf, String articleUrl) {
        // Checked before the intent is touched, so a refused jump leaves the current issue as it
        // is.
        if (isPdf || docPath == null || !new File(docPath).isDirectory()) {
            return false;
        }
        // Rewrites this screen's own intent, because readPropertiesFromIntent reads the new issue
        // from it.
        Intent intent = getIntent();
        intent.putExtra(EXTRA_HTML_INDEX_FILE_PATH, docPath);
        intent.putExtra(EXTRA_HTML_GROUP_ID, sectionId);
        intent.putExtra(EXTRA_HTML_ISSUE_ID, docIdx);
        // Extras not set or removed here, such as the preview limit, the bookmarks prefix and the
        // secure flag, carry over from the current issue.
        intent.putExtra(EXTRA_HTML_START_PAGE_IDX, 0);
        intent.removeExtra(EXTRA_HTML_CLOUD_BOOKMARK_JSON);
        intent.removeExtra(EXTRA_HTML_RELEASE_DATE);
        // Without the templates, isPPDMode is false for the issue jumped to.
        intent.removeExtra(PdfPPDService.PPD_URL_TEMPLATE_EXTRA);
        intent.removeExtra(PdfPPDService.PPD_AKAMAI_URL_TEMPLATE_EXTRA);
        if (docTitle != null) {
            intent.putExtra(EXTRA_HTML_TITLE, docTitle);
        } else {
            intent.removeExtra(EXTRA_HTML_TITLE);
        }
        if (articleUrl != null) {
            intent.putExtra(EXTRA_ARTICLE_PATH_TO_OPEN, articleUrl);
        } else {
            intent.removeExtra(EXTRA_ARTICLE_PATH_TO_OPEN);
        }

        // Released before the properties change, while mHtmlInterface and the adapters still
        // belong to the old issue.
        releaseHtml();
        readPropertiesFromIntent();
        // If the intent has no date, the document's own date is used.
        if (mIssueReleaseDate == null && mDoc != null) {
            mIssueReleaseDate = mDoc.getReleaseDateFull();
        }
        loadHtml();
        return true;
    }

    // -------------------------------------------------------------------------------------------
    // Adapters

    public HtmlPagerAdapter getCurrentHtmlPagerAdapter() {
        return mCurrAdapter;
    }

    protected HtmlPagerAdapter getMainAdapter() {
        return mHtmlInterface == null ? null : mHtmlInterface.getMainAdapter();
    }

    /**
     * Makes the adapter current before attaching it, so page events raised by the attach already
     * see it; the first page of the adapter is reported to the activity and the adapter even if the
     * pager position did not move.
     */
    protected void attachAdapter(HtmlPagerAdapter adapter, int pageIdx) {
        mCurrAdapter = adapter;
        mSelectionDispatched = false;
        // attach may or may not move the pager; the listener sets mSelectionDispatched only if it
        // did.
        adapter.attach(mPager, pageIdx);
        if (!mSelectionDispatched) {
            storeLastReadPage();
            // For example, two adapters that both start at position 0 raise no page change, so the
            // page is reported here.
            onPageSelected(mPager.getCurrentItem());
            adapter.onPageSelected(mPager.getCurrentItem());
        }
    }

    /**
     * Shows the adapter on top of the current one; Back returns to the current one at its page.
     */
    public void pushPagerAdapter(HtmlPagerAdapter adapter, int pageIdx) {
        if (mCurrAdapter != null) {
            // The page is recorded before the detach, so Back returns to it.
            mPagerHistory.add(new HistoryEntry(mCurrAdapter, mCurrAdapter.getCurrPageIdx()));
            mCurrAdapter.dettach(mPager);
        }
        attachAdapter(adapter, pageIdx);
    }

    /**
     * Replaces the current adapter without growing the history.
     */
    public void setPagerAdapter(HtmlPagerAdapter adapter, int pageIdx) {
        HtmlPagerAdapter old = mCurrAdapter;
        if (old != null) {
            old.dettach(mPager);
        }
        attachAdapter(adapter, pageIdx);
        // The main adapter keeps its cache because getMainAdapter still reaches it; an adapter set
        // again over itself also keeps its cache.
        if (old != null && old != adapter && old != getMainAdapter()) {
            old.destroyCache();
        }
    }

    public boolean popPagerAdapter() {
        return popPagerAdapter(-1);
    }

    /**
     * Closes the current adapter and shows the previous one.
     *
     * @param pageIdx page to show in the previous adapter, or -1 for the page it was left at
     * @return false if there is no previous adapter
     */
    public boolean popPagerAdapter(int pageIdx) {
        if (mPagerHistory.isEmpty()) {
            return false;
        }
        HistoryEntry prev = mPagerHistory.remove(mPagerHistory.size() - 1);
        HtmlPagerAdapter closed = mCurrAdapter;
        if (closed != null) {
            closed.dettach(mPager);
        }
        // -1 or any other negative value returns to the page the adapter was left at.
        attachAdapter(prev.adapter, pageIdx >= 0 ? pageIdx : prev.pageIdx);
        if (closed != null && closed != prev.adapter && closed != getMainAdapter()) {
            closed.destroyCache();
        }
        return true;
    }

    /**
     * The last read page is the page of the issue (not of an article set) shown last.
     */
    protected void storeLastReadPage() {
        // Only the main adapter, with nothing stacked under it, counts; an issue id below 0 means
        // the issue is unknown, and nothing is stored.
        if (!mPagerHistory.isEmpty() || mCurrAdapter == null || mCurrAdapter != getMainAdapter() || mIssueId < 0) {
            return;
        }
        try {
            int pageIdx = mCurrAdapter.getCurrPageIdx();
            if (HtmlReader.get() != null) {
                HtmlReader.get().setLastReadPageIdx(mIssueId, pageIdx);
            }
            // The cloud copy is kept only when the build uses cloud bookmarks.
            if (C.USES_CLOUD_BOOKMARKS && CloudBookmarksManager.get() != null) {
                CloudBookmarksManager.get().setLastReadPage(mIssueId, pageIdx);
            }
        } catch (Throwable t) {
            Log.e(TAG, "storeLastReadPage", t);
        }
    }

    // -------------------------------------------------------------------------------------------
    // Page by page download

    public boolean isPPDMode() {
        // Either template alone turns page-by-page mode on.
        return mPPDZipUrlTemplate != null || mPPDAkamaiZipUrlTemplate != null;
    }

    /**
     * A page file arrived; the current adapter decides what to reload.
     */
    @Override
    public void ppdPagePdfReady(int pageNo, int rawPageIdx, boolean[] readyForPages) {
        try {
            if (mCurrAdapter != null) {
                // Failures are logged, so a bad page event does not end the screen.
                mCurrAdapter.ppdPagePdfReady(pageNo, rawPageIdx, readyForPages);
            }
        } catch (Throwable t) {
            Log.e(TAG, "ppdPagePdfReady", t);
        }
    }

    // -------------------------------------------------------------------------------------------
    // Issue properties

    public int getIssueId() {
        return mIssueId;
    }

    public int getGroupId() {
        return mGroupId;
    }

    public Date getIssueReleaseDate() {
        // The date from the intent wins; the document's date only fills in when it is missing.
        if (mIssueReleaseDate == null && mDoc != null) {
            return mDoc.getReleaseDateFull();
        }
        return mIssueReleaseDate;
    }

    public String getHtmlTitle() {
        return mHtmlTitle;
    }

    public boolean isHtmlPreviewMode() {
        // 0 also counts as preview mode, with every page of the preview issue shown.
        return mHtmlMaxPreviewPages >= 0;
    }

    /**
     * Pages shown in preview mode; 0 means all pages of the preview issue.
     */
    public int getHtmlMaxPreviewPages() {
        return mHtmlMaxPreviewPages;
    }

    // -------------------------------------------------------------------------------------------
    // Dialogs and keyboard

    /**
     * The dialog offered at the last page of a preview: buying closes the reader, back to the
     * screen that offers the issue.
     */
    public AlertDialog getPreviewModeDialog() {
        // Built once and reused; onDestroy dismisses it if it is still showing.
        if (mPreviewModeDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.pdfPreviewModePopupTitle);
            builder.setMessage(R.string.pdfPreviewModePopupMsg);
            builder.setNegativeButton(R.string.pdfPreviewModeNoThanksOpt, null);
            builder.setPositiveButton(R.string.pdfPreviewModeBuyOpt, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            mPreviewModeDialog = builder.create();
            // Taps outside do not close it; a button or Back must.
            mPreviewModeDialog.setCanceledOnTouchOutside(false);
        }
        return mPreviewModeDialog;
    }

    /**
     * A 0 title or text id leaves that part out; a 0 button id uses the system OK label.
     */
    public AlertDialog showMsgOkDialog(int iTitle, int iText, int iOk, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (iTitle != 0) {
            builder.setTitle(iTitle);
        }
        if (iText != 0) {
            builder.setMessage(iText);
        }
        if (iOk == 0) {
            builder.setPositiveButton(android.R.string.ok, listener);
        } else {
            builder.setPositiveButton(iOk, listener);
        }
        AlertDialog dlg = builder.create();
        dlg.show();
        return dlg;
    }

    public void hideKeyboard(View v) {
        if (v != null) {
            mInputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
        }
    }

    public void showKeyboard(View v) {
        if (v != null) {
            mInputMethodManager.showSoftInput(v, 0);
        }
    }
}
