package com.obnomex.pdf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.p4p.pdfmedia.PdfArticleJsonHtmlLoader;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4p.pdfmedia.PdfMediaManager;
import com.obnomex.p4p.tracking.ArticleTimeTracker;
import com.obnomex.p4plib.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

/**
 * Article view of a PDF issue: swipes through article layers (article_json items filled into the
 * HTML template, article_html items loaded from their files), one web view per article, with
 * adjustable font size. Opened from the reader with {@link #showArticle}, which passes the
 * issue's articles in page order; subclasses may pass their own set instead
 * ({@link #decodeCustomArticleJsonList}).
 */
public class PdfArticleViewActivity extends PdfReaderBaseActivity implements ViewPager.OnPageChangeListener {

    public static final String TAG = PdfArticleViewActivity.class.getSimpleName();

    /**
     * Base URL of the article pages: the template dir when true, otherwise the media dir
     * (so relative links in article content resolve there). Template assets are addressed
     * through {{AV_TEMPLATE_BASE_URL}} either way.
     */
    public static boolean USE_HTML_TEMPLATE_DIR_AS_BASE_URL = false;

    public static final String EXTRA_MEDIA_DIR_PATH = "pdfMediaDirPath";
    public static final String EXTRA_SELECTED_MEDIA_IDX = "pdfSelectedMediaIdx";
    public static final String EXTRA_ARTICLE_RAW_PAGE_IDX = "pdfArticleRawPageIdx";
    public static final String EXTRA_ARTICLE_MEDIA_IDX = "pdfArticleMediaIdx";
    public static final String EXTRA_CUSTOM_SET_OF_ARTICLES = "CustomSetOfArticles";
    public static final String EXTRA_CUSTOM_SET_OF_ARTICLES_FILE_PATH = "CustomSetOfArticlesFilePath";

    public static final String PREFS_NAME = "pdfAV";
    public static final String PREFS_KEY_FONT_SIZE = "pdfAvFontSize";

    protected String[] mArticleJsonHtmlTemplateFontSizes = new String[]{"80%", "100%", "120%", "140%"};
    /**
     * Index into mArticleJsonHtmlTemplateFontSizes.
     */
    protected int mSize = 1;

    protected List<PdfMedia.PdfMediaItem> mArticles = new ArrayList<PdfMedia.PdfMediaItem>();
    protected int mSelectedArticleIdx = 0;

    protected PdfMedia mPdfMedia;
    protected PdfArticleJsonHtmlLoader mArticleJsonLoader;

    protected ViewPager mArticleViewPager;
    protected ArticlePagerAdapter mPagerAdapter;
    protected View mPageCtrl;
    protected TextView mPageCtrlText;
    protected ArticleFragment mCurrArticleFragment;
    protected final WeakHashMap<ArticleFragment, Boolean> mLiveFragments = new WeakHashMap<ArticleFragment, Boolean>();

    /**
     * Opens the article view on the given article_json or article_html item, with all articles of
     * the issue in page order to swipe through.
     *
     * @return false when no article view activity is configured or the item is not an article
     */
    public static boolean showArticle(PdfReaderActivity activity, PdfMedia.PdfMediaItem item, PdfMedia pdfMedia) {
        if (activity == null || item == null || pdfMedia == null || PdfReader.get() == null
                || PdfReader.get().getArticleViewActivityClass() == null || !isArticle(item)) {
            return false;
        }

        ArrayList<Integer> rawPageIdx = new ArrayList<Integer>();
        ArrayList<Integer> mediaIdx = new ArrayList<Integer>();
        int selected = -1;
        int pageCount = Math.max(pdfMedia.getPagesCount(), item.getRawPageIdx() + 1);
        for (int page = 0; page < pageCount; page++) {
            List<PdfMedia.PdfMediaItem> media = pdfMedia.getMediaForPage(page);
            if (media == null) continue;
            for (PdfMedia.PdfMediaItem m : media) {
                if (!isArticle(m)) continue;
                if (m == item || (m.getRawPageIdx() == item.getRawPageIdx() && m.getIdx() == item.getIdx())) {
                    selected = rawPageIdx.size();
                }
                rawPageIdx.add(m.getRawPageIdx());
                mediaIdx.add(m.getIdx());
            }
        }
        if (selected < 0) {
            // not listed in the media of its page: show it alone
            rawPageIdx.clear();
            mediaIdx.clear();
            rawPageIdx.add(item.getRawPageIdx());
            mediaIdx.add(item.getIdx());
            selected = 0;
        }

        try {
            Intent intent = new Intent(activity, PdfReader.get().getArticleViewActivityClass());
            if (pdfMedia.getMediaDir() != null) {
                intent.putExtra(EXTRA_MEDIA_DIR_PATH, pdfMedia.getMediaDir().getAbsolutePath());
            }
            intent.putExtra(EXTRA_ARTICLE_RAW_PAGE_IDX, toArray(rawPageIdx));
            intent.putExtra(EXTRA_ARTICLE_MEDIA_IDX, toArray(mediaIdx));
            intent.putExtra(EXTRA_SELECTED_MEDIA_IDX, selected);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.pdf_av_show_in, R.anim.pdf_av_show_out);
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "showArticle", t);
            return false;
        }
    }

    protected static boolean isArticle(PdfMedia.PdfMediaItem item) {
        return item instanceof PdfMedia.PdfArticleJson || item instanceof PdfMedia.PdfArticleHtml;
    }

    private static int[] toArray(List<Integer> list) {
        int[] ret = new int[list.size()];
        for (int i = 0; i < ret.length; i++) ret[i] = list.get(i);
        return ret;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // LIFECYCLE
    /////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pdf_article_activity);

        mSize = clampFontSize(loadFontSize());
        mPdfMedia = resolvePdfMedia();

        mArticles = new ArrayList<PdfMedia.PdfMediaItem>();
        Intent intent = getIntent();
        boolean decoded;
        if (intent.hasExtra(EXTRA_CUSTOM_SET_OF_ARTICLES) || intent.hasExtra(EXTRA_CUSTOM_SET_OF_ARTICLES_FILE_PATH)) {
            decoded = decodeCustomArticleJsonList(mArticles, intent);
        } else {
            decoded = decodeArticleList(mArticles, intent);
        }
        if (isFinishing()) {
            return;
        }
        if (!decoded || mArticles.isEmpty()) {
            Log.w(TAG, "no articles to show");
            finish();
            return;
        }

        if (savedInstanceState != null) {
            mSelectedArticleIdx = savedInstanceState.getInt(EXTRA_SELECTED_MEDIA_IDX, 0);
        } else {
            mSelectedArticleIdx = intent.getIntExtra(EXTRA_SELECTED_MEDIA_IDX, 0);
        }
        mSelectedArticleIdx = Math.max(0, Math.min(mSelectedArticleIdx, mArticles.size() - 1));

        onCreateSpec(savedInstanceState);
    }

    /**
     * Builds the pager over mArticles and the page control; subclasses adjust mArticles before and
     * add their views after calling this.
     */
    protected void onCreateSpec(Bundle savedInstanceState) {
        mArticleViewPager = (ViewPager) findViewById(R.id.pdfArticleViewPager);
        mPageCtrl = findViewById(R.id.pdfArticlePageCtrlContainer);
        if (mPageCtrl instanceof ViewGroup) {
            mPageCtrlText = new TextView(this);
            ((ViewGroup) mPageCtrl).addView(mPageCtrlText);
        }

        View back = findViewById(R.id.pdfArticleBackButton);
        if (back != null) {
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
        View fontMax = findViewById(R.id.pdfArticleFontMax);
        if (fontMax != null) {
            fontMax.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    layoutOnIncFontSize(v);
                }
            });
        }
        View fontMin = findViewById(R.id.pdfArticleFontMin);
        if (fontMin != null) {
            fontMin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    layoutOnDecFontSize(v);
                }
            });
        }

        mPagerAdapter = new ArticlePagerAdapter(getSupportFragmentManager());
        mArticleViewPager.setAdapter(mPagerAdapter);
        mArticleViewPager.setCurrentItem(mSelectedArticleIdx, false);
        // registered after the first selection, so subclasses see selections only once their
        // views are set up (they select the first article themselves)
        mArticleViewPager.addOnPageChangeListener(this);
        updatePageCtrl();
    }

    @Override
    protected void onStart() {
        super.onStart();
        connectMerkService();
    }

    /**
     * Binds the article bookmark (Merkzettel) service while the view is started; subclasses that
     * keep article bookmarks bind it here and unbind it in onStop.
     */
    protected void connectMerkService() {
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_SELECTED_MEDIA_IDX, mSelectedArticleIdx);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.pdf_av_show_in, R.anim.pdf_av_show_out);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // ARTICLES
    /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * The open reader's media when it shows the same issue, else the media.json of the media dir
     * given in the intent (an empty media set when there is none).
     */
    protected PdfMedia resolvePdfMedia() {
        String path = getIntent().getStringExtra(EXTRA_MEDIA_DIR_PATH);
        File dir = path != null ? new File(path) : getPdfDir();
        PdfReaderActivity reader = PdfReaderActivity.get();
        if (reader != null && reader.getPdfMedia() != null && reader.getPdfMedia().getMediaDir() != null
                && reader.getPdfMedia().getMediaDir().equals(dir)) {
            return reader.getPdfMedia();
        }
        PdfMedia media = dir != null ? PdfMediaManager.getMedia(dir) : null;
        if (media == null) {
            media = PdfMedia.fromJSON("{}", dir);
        }
        return media;
    }

    public PdfMedia getPdfMedia() {
        return mPdfMedia;
    }

    public List<PdfMedia.PdfMediaItem> getArticles() {
        return mArticles;
    }

    public int getArticleCount() {
        return mArticles == null ? 0 : mArticles.size();
    }

    /**
     * Fills outList with the items named by the intent's raw page and media index arrays.
     *
     * @return false when the intent names no items or one of them is missing
     */
    protected boolean decodeArticleList(List<PdfMedia.PdfMediaItem> outList, Intent intent) {
        int[] pages = intent.getIntArrayExtra(EXTRA_ARTICLE_RAW_PAGE_IDX);
        int[] idx = intent.getIntArrayExtra(EXTRA_ARTICLE_MEDIA_IDX);
        if (pages == null || idx == null || pages.length != idx.length || mPdfMedia == null) {
            return false;
        }
        for (int i = 0; i < pages.length; i++) {
            PdfMedia.PdfMediaItem found = null;
            List<PdfMedia.PdfMediaItem> media = mPdfMedia.getMediaForPage(pages[i]);
            if (media != null) {
                for (PdfMedia.PdfMediaItem m : media) {
                    if (m.getIdx() == idx[i]) {
                        found = m;
                        break;
                    }
                }
            }
            if (found == null) {
                return false;
            }
            outList.add(found);
        }
        return true;
    }

    /**
     * For subclasses that pass their own articles (extras CustomSetOfArticles or
     * CustomSetOfArticlesFilePath); this class knows no such format.
     */
    protected boolean decodeCustomArticleJsonList(List<PdfMedia.PdfMediaItem> outList, Intent intent) {
        return false;
    }

    /**
     * Template loader for article_json items; null when the article template is missing.
     */
    public PdfArticleJsonHtmlLoader getArticleJsonLoader() {
        if (mArticleJsonLoader == null) {
            try {
                File mediaDir = mPdfMedia != null && mPdfMedia.getMediaDir() != null ? mPdfMedia.getMediaDir() : getPdfDir();
                mArticleJsonLoader = new PdfArticleJsonHtmlLoader(getArticleViewHtmlTemplateDir(), mediaDir,
                        mArticleJsonHtmlTemplateFontSizes, mSize);
            } catch (Throwable t) {
                Log.e(TAG, "article template not available in " + getArticleViewHtmlTemplateDir(), t);
                return null;
            }
        }
        return mArticleJsonLoader;
    }

    /**
     * Shows the article at idx in the web view at the current font size.
     */
    protected void loadArticle(int idx, WebView webView) {
        if (mArticles == null || idx < 0 || idx >= mArticles.size() || webView == null) {
            return;
        }
        PdfMedia.PdfMediaItem item = mArticles.get(idx);
        if (item instanceof PdfMedia.PdfArticleJson) {
            PdfArticleJsonHtmlLoader loader = getArticleJsonLoader();
            if (loader != null) {
                loader.loadToWebView((PdfMedia.PdfArticleJson) item, webView, mSize);
            }
        } else if (item instanceof PdfMedia.PdfArticleHtml) {
            String uri = articleHtmlUri((PdfMedia.PdfArticleHtml) item);
            if (uri != null) {
                webView.loadUrl(uri);
            }
        }
    }

    /**
     * The html file of the size nearest to the font size: small below the middle size, big above.
     */
    protected String articleHtmlUri(PdfMedia.PdfArticleHtml item) {
        int middle = mArticleJsonHtmlTemplateFontSizes.length / 2;
        String[] order;
        if (mSize < middle) {
            order = new String[]{item.getFileUriSmall(), item.getFileUriMedium(), item.getFileUriBig()};
        } else if (mSize > middle) {
            order = new String[]{item.getFileUriBig(), item.getFileUriMedium(), item.getFileUriSmall()};
        } else {
            order = new String[]{item.getFileUriMedium(), item.getFileUriBig(), item.getFileUriSmall()};
        }
        for (String uri : order) {
            if (uri != null) return uri;
        }
        return null;
    }

    protected ArticleFragment createArticleFragment() {
        return new ArticleFragment();
    }

    /**
     * Reading time tracking of the articles; none by default.
     */
    public ArticleTimeTracker getTimeTracker() {
        return null;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // FONT SIZE
    /////////////////////////////////////////////////////////////////////////////////////////////////

    protected int clampFontSize(int size) {
        return Math.max(0, Math.min(size, mArticleJsonHtmlTemplateFontSizes.length - 1));
    }

    /**
     * The saved font size index; the middle size when none is saved.
     */
    protected int loadFontSize() {
        try {
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            return prefs.getInt(PREFS_KEY_FONT_SIZE, mArticleJsonHtmlTemplateFontSizes.length / 2);
        } catch (Throwable t) {
            return mArticleJsonHtmlTemplateFontSizes.length / 2;
        }
    }

    /**
     * Sets the font size index and saves it when the activity can already reach its preferences.
     */
    protected void saveFontSize(int size) {
        mSize = clampFontSize(size);
        try {
            getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt(PREFS_KEY_FONT_SIZE, mSize).apply();
        } catch (Throwable t) {
            // not attached to a context yet (called from a constructor)
        }
    }

    public void layoutOnDecFontSize(View view) {
        if (mSize > 0) {
            saveFontSize(mSize - 1);
            reloadArticles();
        }
    }

    public void layoutOnIncFontSize(View view) {
        if (mSize < mArticleJsonHtmlTemplateFontSizes.length - 1) {
            saveFontSize(mSize + 1);
            reloadArticles();
        }
    }

    protected void reloadArticles() {
        for (ArticleFragment f : new ArrayList<ArticleFragment>(mLiveFragments.keySet())) {
            if (f != null && f.mWebView != null) {
                loadArticle(f.mIdx, f.mWebView);
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // PAGER
    /////////////////////////////////////////////////////////////////////////////////////////////////

    protected void updatePageCtrl() {
        if (mPageCtrlText != null) {
            mPageCtrlText.setText(getString(R.string.pdf_article_page_ctrl_format, mSelectedArticleIdx + 1, getArticleCount()));
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        mSelectedArticleIdx = position;
        updatePageCtrl();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    protected class ArticlePagerAdapter extends FragmentStatePagerAdapter {

        public ArticlePagerAdapter(FragmentManager fm) {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount() {
            return getArticleCount();
        }

        @Override
        public Fragment getItem(int position) {
            ArticleFragment f = createArticleFragment();
            Bundle args = new Bundle();
            args.putInt(ArticleFragment.ARG_IDX, position);
            f.setArguments(args);
            return f;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            if (object instanceof ArticleFragment) {
                mCurrArticleFragment = (ArticleFragment) object;
            }
        }
    }

    /**
     * One article in a web view; its position in the activity's articles comes from the arguments.
     */
    public static class ArticleFragment extends Fragment {
        public static final String ARG_IDX = "articleIdx";

        protected int mIdx;
        protected WebView mWebView;

        public ArticleFragment() {
            super();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mIdx = getArguments() != null ? getArguments().getInt(ARG_IDX, 0) : 0;
        }

        @SuppressLint("SetJavaScriptEnabled")
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            mWebView = new WebView(inflater.getContext());
            WebSettings settings = mWebView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setAllowFileAccess(true);
            settings.setDomStorageEnabled(true);
            if (getActivity() instanceof PdfArticleViewActivity) {
                PdfArticleViewActivity act = (PdfArticleViewActivity) getActivity();
                act.mLiveFragments.put(this, Boolean.TRUE);
                act.loadArticle(mIdx, mWebView);
            }
            return mWebView;
        }

        @Override
        public void onDestroyView() {
            if (getActivity() instanceof PdfArticleViewActivity) {
                ((PdfArticleViewActivity) getActivity()).mLiveFragments.remove(this);
            }
            if (mWebView != null) {
                mWebView.destroy();
                mWebView = null;
            }
            super.onDestroyView();
        }

        public WebView getArticleWebView() {
            return mWebView;
        }
    }
}
