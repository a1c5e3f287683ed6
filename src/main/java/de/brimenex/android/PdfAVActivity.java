/*
 * Shows articles of PDF issues as a swipeable pager of article views, and adds bookmark, share,
 * print, font-size and audio playback controls to the base article view activity. The static
 * showArticles packs a chosen set of articles into an intent and starts the activity. On the
 * receiving side, readPropertiesFromIntent and decodeCustomArticleJsonList rebuild the per-article
 * lists so that their indexes line up with the pager. When loop-overscroll closing is enabled,
 * onCreateSpec pads the list with edge copies, and onPageScrolled turns a swipe past either end
 * into back navigation. Bookmark state passes through a bound service via AsyncTasks keyed by
 * pager index. Audio availability arrives from a receiver registered in onResume and from media
 * controller callbacks, and both feed updatePlayButtons.
 */
package de.brimenex.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.obnomex.analytics.P4PLifeTracker;
import com.obnomex.audio.AudioActivityCompat;
import com.obnomex.audio.content.P4PAudioContentReceiver;
import com.obnomex.audio.content.P4PAudioItem;
import com.obnomex.audio.content.mobiledatausage.MobileDataUsageManager;
import com.obnomex.audio.gui.MobileDataUsageFragment;
import com.obnomex.audio.gui.PlaylistOverlayCallbackHandler;
import com.obnomex.audio.media.BaseMediaBrowserService;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.pdfmedia.PdfArticleJsonHtmlLoader;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4p.tracking.ArticleTimeTracker;
import com.obnomex.p4p.tracking.PdfMediaItemArticleTimeTracker;
import com.obnomex.pdf.PdfArticleViewActivity;
import com.obnomex.pdf.PdfReader;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.util.ShareUtil;
import com.obnomex.util.TextUtils;
import com.obnomex.util.gui.FixedViewPager;
import com.obnomex.util.print.PrintUtils;

import de.brimenex.android.audio.RHPMediaBrowserService;
import de.brimenex.android.c1sdk.C1;
import de.brimenex.android.tracking.GA_CONSTS;
import de.brimenex.android.xmlfeatures.Article;
import de.brimenex.android.xmlfeatures.ArticleManager;
import de.brimenex.android.xmlfeatures.IMerkzettellInterface;
import de.brimenex.android.xmlfeatures.MerkzettelService;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The articles field holds full Article objects and is only filled when the activity was started
 * with a custom article set. Wherever it is null, document, group and date values come from the
 * base issue getters instead.
 */
public class PdfAVActivity extends PdfArticleViewActivity implements View.OnClickListener, EvReceiver
        , P4PAudioContentReceiver.P4PAudioContentReceived, AudioActivityCompat.AudioActivityCompatListener  {

    public static final String TAG = PdfAVActivity.class.getSimpleName();
    /**
     * Extra holding one tracking group code per article, in the order of the launched list.
     */
    public static final String EXTRA_TRACKING_PDF_MULTIPLE_GROUP_CODES = "extra_tracking_pdf_multiple_group_codes";
    /**
     * Extra holding one release time per article as a decimal string of epoch milliseconds, parsed
     * back with Long.parseLong when sharing.
     */
    public static final String EXTRA_PDF_MULTIPLE_DATES = "extra_pdf_multiple_dates";
    /**
     * Extra holding one group name per article, parallel to the dates and group codes lists.
     */
    public static final String EXTRA_PDF_MULTIPLE_GROUP_NAMES = "extra_pdf_multiple_group_names";
    /**
     * Extra that readPropertiesFromIntent defaults to true when absent; showArticles always writes
     * false.
     */
    public static final String EXTRA_ENABLE_LOOP_OVERSCROL_CLOSE = "extraEnableLoopOverscrollClose";
    public static final int TOAST_TIMEOUT = 3000;
    /**
     * Day.month.four-digit-year format used for the date line in shared mail bodies.
     */
    private static final SimpleDateFormat dotDateFormatter = new SimpleDateFormat("dd.MM.yyyy");
    /**
     * Built in onCreateSpec from a string resource, because it needs the activity's resources;
     * used only for print job titles.
     */
    SimpleDateFormat printDateFormatter;
    /**
     * Formats release dates as day, month and four-digit year with no separators, for the date
     * segment of the path in onPageSelected.
     */
    public static final SimpleDateFormat c1DateFormatter = new SimpleDateFormat("ddMMyyyy");

    protected SimpleDateFormat mSdf = new SimpleDateFormat("EEEE dd.MM.yyyy");
    /**
     * Scratch list reused by showArticle; it is cleared and refilled with one article on each
     * call.
     */
    private static List<Article> recentArticles = new ArrayList<Article>(1);
    protected View mToolbarView;
    protected View mToolbarEdgeView;
    protected View mToolbarToggle;
    protected View mMerkBtn;
    protected View mPrintBtn;
    protected View mShareBtn;
    protected ImageButton mPlayButton;
    protected View mPauseButton;
    protected View mPdfArticleFontMax;
    protected View mPdfArticleFontMin;
    protected View mBackToKioskBtn;
    protected String mDocName;
    protected String mGroupName;
    protected String mTrackingGroupCode;
    protected ArrayList<String> mMultipleGroupNames;
    protected ArrayList<String> mMultipleTrackingGroupCodes;
    protected ArrayList<String> mMultipleDates;
    protected boolean isFreeIssue;
    protected JSONObject mCmsIdByPageNr;
    /**
     * Overwritten from the intent in readPropertiesFromIntent; it decides both the list padding in
     * onCreateSpec and the swipe handling in onPageScrolled.
     */
    protected boolean mLoopOverscrollClose = true;
    IMerkzettellInterface merkService;
    protected FixedViewPager mArticlePager;
    /**
     * JSON of the article on the current page, assigned only in the branch of onPageSelected that
     * runs when articles is null. It is read by updatePlayButtons and
     * ReadingTimeTracker.getArticleTitle.
     */
    private PdfMedia.PdfArticleJson currentJson;

    /**
     * Audio items for this issue; null until the content receiver delivers them through
     * onContentReceived.
     */
    private List<P4PAudioItem> audioItems = null;
    /**
     * Item that the media session's metadata currently points to; it decides whether the pause
     * button replaces the play button.
     */
    private P4PAudioItem currentAudioItem = null;
    /**
     * Last playback state seen; a null state from the session is stored as STATE_NONE.
     */
    private int playbackState = PlaybackStateCompat.STATE_NONE;
    /**
     * Pager position of the selected page, used by trackScreenView and buildTrackingParams to look
     * up the current article.
     */
    private int currentIndex = 0;
    /**
     * Latch that lets a loop-close swipe fire once; onPageScrolled clears it after firing and
     * re-arms it once the offset moves back away from the edge.
     */
    private boolean loopTriggered = true;
    /**
     * Previous scroll offset from onPageScrolled; zero means no direction is known yet.
     */
    private float lastScrollOffset = 0f;
    protected P4PAudioContentReceiver mAudioContentReceiver;
    /**
     * Article objects kept in the same order as the media items built from them in
     * decodeCustomArticleJsonList.
     */
    protected List<Article> articles;

    /**
     * Sets five font scale steps and starts at index 5 / 2 = 2, the "100%" step. loadFontSize
     * later returns the stored preference, falling back to this middle index.
     */
    public PdfAVActivity() {
        mArticleJsonHtmlTemplateFontSizes = new String[] {
                "60%"
                , "80%"
                , "100%"
                , "130%"
                , "160%"
        };
        mSize = mArticleJsonHtmlTemplateFontSizes.length / 2;
        saveFontSize(mSize);
    }

    /**
     * When the bookmark service connects, runs the bookmark check and the mark-read update for the
     * page currently shown. Tasks started earlier by onPageSelected return false while merkService
     * is still null, so this repeats them once the service is available.
     */
    ServiceConnection merkServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            merkService = IMerkzettellInterface.Stub.asInterface(service);
            int selIdx = mArticlePager.getCurrentItem();
            new CheckMerkTask().execute(selIdx);
            new MarkArticleReadTask().execute(selIdx);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            merkService = null;
        }
    };

    /**
     * Mirrors the media session into playbackState and currentAudioItem, and refreshes the play
     * and pause buttons.
     */
    private MediaControllerCompat.Callback mediaCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            // The buttons are refreshed only when the state actually changes. A null state is
            // treated as STATE_NONE, so for example PLAYING followed by null switches the buttons
            // back.
            if (state != null && playbackState != state.getState()) {
                playbackState = state.getState();
                updatePlayButtons();
            } else if (state == null && playbackState != PlaybackStateCompat.STATE_NONE) {
                playbackState = PlaybackStateCompat.STATE_NONE;
                updatePlayButtons();
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            if (metadata == null) {
                currentAudioItem = null;
            } else {
                // The session's article id is matched against each audio item with hasArticleId.
                // If there is no id or no items yet, the current item is cleared.
                String parentId = metadata.getString("android.media.metadata.ARTICLE_ID");

                if (parentId != null && audioItems != null) {
                    for (P4PAudioItem item : audioItems) {
                        if (item.hasArticleId(parentId)) {
                            currentAudioItem = item;
                            break;
                        }
                    }
                } else {
                    currentAudioItem = null;
                }

                updatePlayButtons();
            }
        }
    };


    /**
     * Creates the tracker lazily on first request from the media items and the issue id, then
     * returns the same instance.
     */
    @Override
    public ArticleTimeTracker getTimeTracker() {
        if (timeTracker == null) {
            timeTracker = new ReadingTimeTracker(mArticles, getPdfIssueId());
        }
        return timeTracker;
    }

    private ArticleTimeTracker timeTracker = null;

    /**
     * Time tracker whose stopReading reports one read event per article, and whose titles carry
     * CMS, audio or image ids.
     */
    private class ReadingTimeTracker extends PdfMediaItemArticleTimeTracker {
        public ReadingTimeTracker(List<PdfMedia.PdfMediaItem> articles, int issueDocumentId) {
            super(articles, issueDocumentId);
        }

        /**
         * Articles whose composed title is empty are not reported. The event carries the read
         * start time in whole seconds, and the read duration in milliseconds as a string. The
         * ressort is upper-cased, or sent as empty when it is missing.
         */
        @Override
        public void stopReading() {
            String title = super.getArticleTitle(mTrackedArticleIdx);
            if (title == null || title.isEmpty()) {
                return;
            }
            P4PLifeTracker
                    .get()
                    .trackEvent(
                            "open_article"
                            , getArticleId(mTrackedArticleIdx)
                            , getArticleDocId(mTrackedArticleIdx)
                            , getArticleRessort(mTrackedArticleIdx) != null ? getArticleRessort(mTrackedArticleIdx).toUpperCase() : ""
                            , getArticleTitle(mTrackedArticleIdx)
                            , mTrackedArticleStartReadTime / 1000
                            , String.valueOf(System.currentTimeMillis() - mTrackedArticleStartReadTime)
                            , 0);
        }

        @Override
        public String getArticleTitle(int idx) {
            String title = TextUtils.reduceWhiteSpaceChars(super.getArticleTitle(idx));
            String cms_id = mCmsIdByPageNr.optString(String.valueOf(getPageNo()));
            String audio_id ="";
            String image_url ="";
            if (currentJson != null) {
                audio_id = currentJson.getContent("cms_id");
            }
            if (currentJson != null) {
                image_url = currentJson.getContent("image");
            }

            StringBuilder sb = new StringBuilder();
            if (title != null) {
                sb.append(title);
                sb.append(";");
                sb.append(cms_id);
                if (audio_id != null && !audio_id.isEmpty()) {
                    sb.append(";");
                    sb.append(audio_id);
                } else {
                    sb.append(";");
                    sb.append(image_url);
                }
            }
            return sb.toString();
        }

    }

    /**
     * Opens a single article by routing it through showArticles with index 0.
     */
    public static boolean showArticle(Activity activity, Article article) {
        recentArticles.clear();
        recentArticles.add(article);
        return showArticles(activity, recentArticles, 0);
    }

    /**
     * Returns false for a null or empty list, when no article view activity class is configured,
     * when writing the args file fails, or on any throwable. Otherwise it starts the activity for
     * a result and returns true. selectedIdx must be a valid index, because the selected article
     * supplies the group and document name extras.
     */
    public static boolean showArticles(Activity activity, List<Article> articles, int selectedIdx) {
            try {
                if (articles != null && !articles.isEmpty()) {
                    if (PdfReader.get().getArticleViewActivityClass() == null) return false;
                    Intent pdfAVActivityIntent = new Intent(activity, PdfReader.get().getArticleViewActivityClass());
                    // Lists under 20 articles travel inline as parcelables. Larger lists are
                    // serialized to a file, and only its path goes into the intent, where
                    // decodeCustomArticleJsonList reads it back.
                    if (articles.size() < 20) {
                        pdfAVActivityIntent.putParcelableArrayListExtra("CustomSetOfArticles", new ArrayList<Parcelable>(articles));
                    } else {
                        File argsFile = ArticleManager.get().serializeArticlesToFile(articles, "avargs");
                        if (argsFile == null) return false;
                        pdfAVActivityIntent.putExtra("CustomSetOfArticlesFilePath", argsFile.getAbsolutePath());
                    }
                    pdfAVActivityIntent.putExtra("extra_pdf_group_name", articles.get(selectedIdx).getPdfDocument().getGroup().getName());
                    pdfAVActivityIntent.putExtra("extra_pdf_document_name", articles.get(selectedIdx).getPdfDocument().getName());

                    // The three per-article lists below are built in list order, so index i in
                    // each of them describes articles.get(i).
                    ArrayList<String> groupNames = new ArrayList<String>();
                    for (int i = 0; i < articles.size(); i++) {
                        groupNames.add(articles.get(i).getPdfDocument().getGroup().getName());
                    }
                    pdfAVActivityIntent.putStringArrayListExtra(EXTRA_PDF_MULTIPLE_GROUP_NAMES, groupNames);

                    pdfAVActivityIntent.putExtra("extra_tracking_pdf_group_code", articles.get(selectedIdx).getPdfDocument().getGroup().getFullName());

                    ArrayList<String> groupCodes = new ArrayList<String>();
                    for (int i = 0; i < articles.size(); i++) {
                        groupCodes.add(articles.get(i).getPdfDocument().getGroup().getFullName());
                    }
                    pdfAVActivityIntent.putStringArrayListExtra(EXTRA_TRACKING_PDF_MULTIPLE_GROUP_CODES, groupCodes);

                    ArrayList<String> dates = new ArrayList<String>();
                    for (int i = 0; i < articles.size(); i++) {
                        dates.add("" + articles.get(i).getPdfDocument().getReleaseDateFull().getTime());
                    }
                    pdfAVActivityIntent.putStringArrayListExtra(EXTRA_PDF_MULTIPLE_DATES, dates);

                    // Index of the article to open first
                    pdfAVActivityIntent.putExtra("pdfSelectedMediaIdx", selectedIdx);
                    // Both path extras point at the article view HTML template directory.
                    pdfAVActivityIntent.putExtra("PDF_FILE_PATH", PdfReader.getArticleViewHtmlTemplateDir().getAbsolutePath());
                    pdfAVActivityIntent.putExtra("pdfMediaDirPath", PdfReader.getArticleViewHtmlTemplateDir().getAbsolutePath());
                    pdfAVActivityIntent.putExtra("killProcessOnExit", true);
                    // Launching through this method disables the padded loop list and the
                    // overscroll-to-close handling.
                    pdfAVActivityIntent.putExtra(EXTRA_ENABLE_LOOP_OVERSCROL_CLOSE, false);
                    activity.startActivityForResult(pdfAVActivityIntent, MainActivity.READER_REQUEST_CODE);
                    activity.overridePendingTransition(R.anim.pdf_av_show_in, R.anim.pdf_av_show_out);
                    return true;
                }
                return false;
            } catch (Throwable t) {
                Log.e("PDF", "Error launching article", t);
                return false;
            }

    }

    /**
     * Binds only when no service interface is held yet, so repeated calls don't create a second
     * binding while connected.
     */
    protected void connectMerkService() {
        if (merkService == null) {
            bindService(new Intent(this, MerkzettelService.class), merkServiceConnection, BIND_AUTO_CREATE);
        }
    }

    @Override
    public ArticleFragment createArticleFragment() {
        return new RHPArticleFragment();
    }

    public static class RHPArticleFragment extends PdfArticleViewActivity.ArticleFragment {
        public RHPArticleFragment() {
            super();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
            // Relies on the base fragment returning a WebView as its root view.
            WebView wv = (WebView) super.onCreateView(inflater, container, savedInstanceState);
            wv.setWebViewClient(new PlaylistWebViewClient(wv));
            return wv;
        }

        /**
         * Forwards page start and finish events and URL handling to a
         * PlaylistOverlayCallbackHandler tied to the fragment's activity and WebView.
         */
        private class PlaylistWebViewClient extends WebViewClient {
            private PlaylistOverlayCallbackHandler overlayHandler;

            public PlaylistWebViewClient(WebView webView) {
                overlayHandler = new PlaylistOverlayCallbackHandler(RHPArticleFragment.this.getActivity(), webView, false);
            }

            /**
             * Once a page has loaded, tells the overlay handler which article is shown, using the
             * article string id at this fragment's index. It then injects the handler's state
             * script. Failures from these steps are swallowed, so a page without overlay data
             * still displays.
             */
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                overlayHandler.onPageFinished(view, url);
                PdfArticleViewActivity activity = (PdfArticleViewActivity) RHPArticleFragment.this.getActivity();
                if (mWebView == null || activity == null) return;

                PdfMedia.PdfArticleJson json = (PdfMedia.PdfArticleJson) activity.getArticles().get(mIdx);
                try {
                    overlayHandler.setCurrentGuid(json.getArticleStringId());
                    view.loadUrl("javascript:" + overlayHandler.getCurrentStateJS());
                    overlayHandler.onOverlayUpdated();
                } catch (Exception e) {

                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                overlayHandler.onPageStarted(view, url);
            }

            /**
             * The overlay handler gets the first chance to consume a URL; anything it declines
             * gets the default WebViewClient behaviour.
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (overlayHandler.shouldOverrideUrlLoading(view, url)) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        }
    }

    /**
     * Reports events as handled only while the activity is resumed.
     */
    public boolean uiEvent(String code, Object data) {
        if (!isResumedAux()) return false;
        return true;
    }

    /**
     * Restores the document, group, tracking and free-issue values written by showArticles or
     * writePropertiesToIntent. A missing or unparsable page-to-CMS-id string becomes an empty
     * JSONObject, so later optString lookups return "" instead of failing.
     */
    protected void readPropertiesFromIntent() {
        super.readPropertiesFromIntent();
        mDocName = getIntent().getStringExtra("extra_pdf_document_name");
        mGroupName = getIntent().getStringExtra("extra_pdf_group_name");
        mTrackingGroupCode = getIntent().getStringExtra("extra_tracking_pdf_group_code");
        mMultipleGroupNames = getIntent().getStringArrayListExtra(EXTRA_PDF_MULTIPLE_GROUP_NAMES);
        mMultipleTrackingGroupCodes = getIntent().getStringArrayListExtra(EXTRA_TRACKING_PDF_MULTIPLE_GROUP_CODES);
        mMultipleDates = getIntent().getStringArrayListExtra(EXTRA_PDF_MULTIPLE_DATES);
        isFreeIssue = getIntent().getBooleanExtra("extra_is_free_issue", false);
        mLoopOverscrollClose = getIntent().getBooleanExtra(EXTRA_ENABLE_LOOP_OVERSCROL_CLOSE, true);
        try {
            String cmsIdSet = getIntent().getStringExtra("pdfPAgeCmsIdSet");
            mCmsIdByPageNr = new JSONObject(cmsIdSet);
        } catch (Throwable t) {
            mCmsIdByPageNr = new JSONObject();
        }
    }

    /**
     * Mirror of readPropertiesFromIntent using the same keys. The list extras are written only
     * when they are non-null, and the CMS id map is stored back as its JSON string.
     */
    protected void writePropertiesToIntent(Intent intent) {
        super.writePropertiesToIntent(intent);
        intent.putExtra("extra_pdf_document_name", mDocName);
        intent.putExtra("extra_pdf_group_name", mGroupName);
        if (mMultipleGroupNames != null) {
            intent.putStringArrayListExtra(EXTRA_PDF_MULTIPLE_GROUP_NAMES, mMultipleGroupNames);
        }
        if (mMultipleTrackingGroupCodes != null) {
            intent.putStringArrayListExtra(EXTRA_TRACKING_PDF_MULTIPLE_GROUP_CODES, mMultipleTrackingGroupCodes);
        }
        if (mMultipleDates != null) {
            intent.putStringArrayListExtra(EXTRA_PDF_MULTIPLE_DATES, mMultipleDates);
        }
        intent.putExtra("extra_is_free_issue", isFreeIssue);
        intent.putExtra(EXTRA_ENABLE_LOOP_OVERSCROL_CLOSE, mLoopOverscrollClose);
        intent.putExtra("pdfPAgeCmsIdSet", mCmsIdByPageNr.toString());
    }

    /**
     * Starts the audio activity helper together with the activity.
     */
    @Override
    protected void onStart() {
        super.onStart();
        AudioActivityCompat.onStartAudioActivity(this);
    }

    /**
     * Stops the audio helper and drops the bookmark service binding; merkService becomes null
     * until connectMerkService binds again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        AudioActivityCompat.onStopAudioActivity(this);
        disconnectMerkService();
    }

    /**
     * Any throwable from unbindService, such as when nothing is bound, is swallowed, so this can
     * be called whether or not a binding exists. merkService is cleared in both cases.
     */
    protected void disconnectMerkService() {
        try {
            unbindService(merkServiceConnection);
        } catch (Throwable t) {
        }
        merkService = null;
    }

    /**
     * Fills outList and articles in the same order, so media item i and Article i describe the
     * same article. The file form holds an int count followed by that many Article records. A
     * record that fails to build is skipped, while an error on the stream itself ends reading. An
     * empty result triggers back navigation, and the method then returns true.
     */
    @Override
    protected boolean decodeCustomArticleJsonList(List<PdfMedia.PdfMediaItem> outList, Intent intent) {
        if (intent.hasExtra("CustomSetOfArticlesFilePath")) {
            File customSetOfArticleFile;
            FileInputStream fin = null;
            DataInputStream din = null;
            articles = new ArrayList<Article>();
            try {
                customSetOfArticleFile = new File(intent.getStringExtra("CustomSetOfArticlesFilePath"));

                fin = new FileInputStream(customSetOfArticleFile);
                din = new DataInputStream(fin);
                int articleCount = din.readInt();
                for (int e = 0; e < articleCount; e++) {
                    try {
                        Article a = new Article(din);
                        articles.add(a);
                        PdfMedia.PdfMediaItem item = getPdfMedia().createPdfArticleJson(a.getJSONObject(), a.getArticleId());
                        outList.add(item);
                    } catch (Throwable t) {
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                try {
                    fin.close();
                } catch (Throwable t) {
                }
                try {
                    din.close();
                } catch (Throwable t) {
                }
            }
        } else {
            // Parcelable form written by showArticles for lists under 20 articles.
            articles = intent.getParcelableArrayListExtra("CustomSetOfArticles");
            for (int i = 0; i < articles.size(); i++) {
                Article a = articles.get(i);
                PdfMedia.PdfMediaItem item = getPdfMedia().createPdfArticleJson(a.getJSONObject(), a.getArticleId());
                outList.add(item);
            }
        }
        if (articles.size() == 0) {
            onBackPressed();
        }
        return true;
    }

    @Override
    protected void onCreateSpec(Bundle savedInstanceState) {
        GA.init();
        C1.get().c1ConnectorInit(this);
        // Wrap the list with copies of the last and first article so overscrolling past either end can close the view
        if (mLoopOverscrollClose && mArticles != null && mArticles.size() > 0) {
            mArticles.add(mArticles.get(0));
            mArticles.add(0, mArticles.get(mArticles.size() - 2));
            if (savedInstanceState == null) {
                mSelectedArticleIdx++;
            }
        }
        super.onCreateSpec(savedInstanceState);
        // Formats are created here rather than as field initializers because they read a string
        // resource.
        printDateFormatter = new SimpleDateFormat(getString(R.string.avShareDateFormat));
        mArticlePager = (FixedViewPager) findViewById(R.id.pdfArticleViewPager);
        mPrintBtn = findViewById(R.id.pdfOverlayPrintOptionBtn);

        // Without print support the button is removed from the layout instead of being left
        // without a listener.
        if (PrintUtils.isPrintingAvailable()) {
            mPrintBtn.setOnClickListener(this);
        } else {
            mPrintBtn.setVisibility(View.GONE);
        }

        mMerkBtn = findViewById(R.id.pdfOverlayBookmarkBtn);
        mMerkBtn.setOnClickListener(this);

        mShareBtn = findViewById(R.id.pdfOverlayShareBtn);
        mShareBtn.setOnClickListener(this);

        mPdfArticleFontMax = findViewById(R.id.pdfArticleFontMax);
        mPdfArticleFontMin = findViewById(R.id.pdfArticleFontMin);

        // At the largest step only the increase button is disabled, and at step 0 only the
        // decrease button; the size handlers re-enable them.
        if (loadFontSize() == mArticleJsonHtmlTemplateFontSizes.length - 1) {
            mPdfArticleFontMax.setEnabled(false);
        } else if (loadFontSize() == 0) {
            mPdfArticleFontMin.setEnabled(false);
        }

        mPlayButton = (ImageButton) findViewById(R.id.pdfOverlaySpeechPlayBtn);
        mPlayButton.setOnClickListener(this);

        mPauseButton = findViewById(R.id.pdfOverlaySpeechPauseBtn);
        mPauseButton.setOnClickListener(this);

        // A single article needs no page control.
        if (getArticleCount() < 2) {
            mPageCtrl.setVisibility(View.INVISIBLE);
        }

        // Runs the page-selected logic for the first page, since the pager may not report it. This
        // starts the bookmark check, the tracking and the play button state.
        onPageSelected(mSelectedArticleIdx);

        mToolbarToggle = findViewById(R.id.pdfArticleToolbarButton);
        mToolbarView = findViewById(R.id.pdfArticleToolbar);
        mToolbarEdgeView = findViewById(R.id.pdfArticleToolbarEdge);
        // The toolbar starts hidden and its toggle starts not activated; onClick and onBackPressed
        // keep these in step.
        if (mToolbarToggle != null && mToolbarView != null) {
            mToolbarView.setVisibility(View.INVISIBLE);
            mToolbarToggle.setOnClickListener(this);
            mToolbarToggle.setActivated(false);
            if (mToolbarEdgeView != null) mToolbarEdgeView.setVisibility(View.INVISIBLE);
        }
        mBackToKioskBtn = findViewById(R.id.pdfBackToKioskButton);
        mBackToKioskBtn.setOnClickListener(this);

        // Connects the media browser service; the controller is passed to onMediaControllerCreated
        // and mediaCallback.
        AudioActivityCompat.onCreateAudioActivity(this, savedInstanceState, RHPMediaBrowserService.class, this, mediaCallback);

    }

    @Override
    public void onClick(View v) {
        // Without a reader activity, this activity closes with RESULT_OK. Otherwise it also sets
        // RESULT_OK on the reader activity and exits it.
        if (v == mBackToKioskBtn) {
            if (PdfReaderActivity.get() == null) {
                setResult(RESULT_OK, new Intent());
                this.onBackPressed();
            } else {
                this.onBackPressed();
                PdfReaderActivity.get().setResult(RESULT_OK, new Intent());
                PdfReaderActivity.get().exit();
            }
        } else if (v == mToolbarToggle && mToolbarView != null) {
            if (mToolbarView.getVisibility() == View.VISIBLE) {
                mToolbarToggle.setActivated(false);
                mToolbarView.setVisibility(View.INVISIBLE);
                if (mToolbarEdgeView != null) mToolbarEdgeView.setVisibility(View.INVISIBLE);
            } else {
                mToolbarToggle.setActivated(true);
                mToolbarView.setVisibility(View.VISIBLE);
                if (mToolbarEdgeView != null) mToolbarEdgeView.setVisibility(View.VISIBLE);
            }
        } else if (v == mMerkBtn) {
            // The button is flipped at once, and the task's onPostExecute then sets the state the
            // service reports.
            int selIdx = mArticlePager.getCurrentItem();
            if (mMerkBtn.isActivated()) {
                mMerkBtn.setActivated(false);
                new RemoveMerkTask().execute(selIdx);
            } else {
                mMerkBtn.setActivated(true);
                new AddMerkTask().execute(selIdx);
                GA.trackEvent("favorit",buildTrackingParams());
            }

        } else if (v == mShareBtn) {
            // Builds a mail from the html-stripped title, subtitle and body of the current page.
            // When no reader activity exists, date and group come from the per-article lists at
            // the pager index. Any failure, including a missing mail app, shows the no-email-app
            // dialog.
            try {
                int index = mArticlePager.getCurrentItem();
                PdfMedia.PdfArticleJson article = (PdfMedia.PdfArticleJson) mArticles.get(index);

                String titleStr = TextUtils.removeHtmlTags(article.getContent().optString("title", null));
                String subtitleStr = TextUtils.removeHtmlTags(article.getContent().optString("subtitle", null));
                String bodyStr = TextUtils.removeHtmlTagsReplacingSpanTagsWithLinebreak(article.getContent().optString("body", null));
                String shareBody = "";
                if (titleStr != null) {
                    shareBody += titleStr + "<br/><br/>";
                }
                if (subtitleStr != null) {
                    shareBody += subtitleStr;
                }
                if (bodyStr != null) {
                    shareBody += bodyStr;
                }

                String dateStr;
                String groupName;

                if (PdfReaderActivity.get() != null) {
                    dateStr = dotDateFormatter.format(PdfReaderActivity.get().getPdfReleaseDate());
                    groupName = ((PdfActivity) PdfReaderActivity.get()).getGroupName();
                } else {
                    dateStr = dotDateFormatter.format(new Date(Long.parseLong(mMultipleDates.get(index))));
                    groupName = mMultipleGroupNames.get(index);
                }

                String body = getString(R.string.avShareMailBodyTemplate2
                        , getResources().getString(R.string.avShareMailBodyPdfGroupTemplate, groupName, dateStr)
                        , shareBody);
                // Cached article HTML is passed for screen capture; without a cache entry it is
                // null.
                PdfArticleJsonHtmlLoader.Article artCached = getArticleJsonLoader().getCachedArticleByUniqueId(article.getUniqueKey());
                String htmlToScreenCap = artCached != null ? artCached.getHtml(false) : null;
                // The subject uses the trimmed title, or the subtitle when the title is missing or
                // blank.
                String preSubject = "";
                if (article.getContent("title") != null) {
                    preSubject = TextUtils.removeHtmlTags(article.getContent("title")).trim();
                }
                if (preSubject.length() == 0) {
                    if (article.getContent("subtitle") != null) {
                        preSubject = TextUtils.removeHtmlTags(article.getContent("subtitle")).trim();
                    }
                }

                String subject = getString(R.string.avShareSubjectFormat, preSubject).replace("\n", "").trim();
                ShareUtil.sharePlainTextViaMail(this, subject, body, htmlToScreenCap);
                GA.trackEvent("share",buildTrackingParams());

            } catch (Throwable t) {
                showMsgOkDialog(0, R.string.noEmailAppFound, R.string.ok, null);
            }
        } else if (v == mPrintBtn) {
            // The job title is the article title plus "_" and the formatted release date, with
            // newlines removed and spaces turned into underscores. For example, "Big News" with
            // date text D becomes "Big_News_D". When the issue has no release date, the date comes
            // from the Article at the same index, or is left out.
            try {
                int index = mArticlePager.getCurrentItem();
                String pdfArticleTitle = ((PdfMedia.PdfArticleJson) mArticles.get(index)).getContent("title");
                Date pdfReleaseDate = getPdfReleaseDate();
                if (pdfReleaseDate == null && articles != null) {
                    Article a = articles.get(index);
                    pdfReleaseDate = a.getDocumentReleaseDate();
                }

                String finalTitle = pdfReleaseDate != null
                        ? pdfArticleTitle + "_" + printDateFormatter.format(pdfReleaseDate)
                        : pdfArticleTitle;
                finalTitle = finalTitle.replace("\n","").trim().replace(" ","_").trim();
                PrintUtils.printHTMLContent(finalTitle, this, mCurrArticleFragment.getArticleWebView());
                GA.trackEvent("print",buildTrackingParams());
            } catch (Throwable t) {
                t.printStackTrace();
            }
        } else if (v == mPlayButton) {
            // Looks up the audio item for the current page by article string id. If the mobile
            // data usage dialog should appear, the dialog receives the playback bundle and the
            // item's guid, when one was found. Otherwise playback starts through the media
            // controller, but only when both a controller and a matching item exist. The
            // play-start event is sent in every branch.
            int position = mArticlePager.getCurrentItem();
            PdfMedia.PdfArticleJson article = (PdfMedia.PdfArticleJson) mArticles.get(position);
            P4PAudioItem p4PAudioItem = null;

            if (audioItems != null && audioItems.size() > 0 && article != null && article.getArticleStringId() != null) {
                for (P4PAudioItem item : audioItems) {
                    if (item.hasArticleId(article.getArticleStringId())) {
                        p4PAudioItem = item;
                        break;
                    }
                }
            }

            MobileDataUsageManager mobileDataUsageManager = new MobileDataUsageManager(getApplicationContext());
            // The bundle is built from the whole audio item list, so the service gets the full
            // playlist along with the chosen item.
            Bundle extras = BaseMediaBrowserService.createPlaybackBundle(audioItems, -2, true);

            if (mobileDataUsageManager.shouldShowMobileDataUsageFragment()) {
                MobileDataUsageFragment fragment = new MobileDataUsageFragment();

                if (p4PAudioItem != null) {
                    extras.putString("bundlePlayerMobileDataUsageArticleId", p4PAudioItem.getGuid());
                }

                fragment.setArguments(extras);
                fragment.show(getSupportFragmentManager(), "playerMobileDataUsageDialog");
            } else {
                MediaControllerCompat controller = MediaControllerCompat.getMediaController(this);

                if (controller != null && p4PAudioItem != null) {
                    extras.putInt("parentId", p4PAudioItem.getParentId());
                    controller.getTransportControls().playFromMediaId(p4PAudioItem.getGuid(), extras);
                }
            }
            GA.trackEvent("article_play_start",buildTrackingParams());

        } else if (v == mPauseButton) {
            // Pause stops the transport rather than pausing it.
            MediaControllerCompat controller = MediaControllerCompat.getMediaController(this);
            controller.getTransportControls().stop();
            GA.trackEvent("article_paused",buildTrackingParams());
        }
    }

    @Override
    public void layoutOnDecFontSize(View v) {
        super.layoutOnDecFontSize(v);
        if (mSize == 0) {
            mPdfArticleFontMin.setEnabled(false);
        }
        if (!mPdfArticleFontMax.isEnabled()) {
            mPdfArticleFontMax.setEnabled(true);
        }
        GA.legacyTrackEvent("Kiosk", "Button", "Lesen Schrift kleiner");
    }

    @Override
    public void layoutOnIncFontSize(View v) {
        super.layoutOnIncFontSize(v);
        if (mSize == mArticleJsonHtmlTemplateFontSizes.length - 1) {
            mPdfArticleFontMax.setEnabled(false);
        }
        if (!mPdfArticleFontMin.isEnabled()) {
            mPdfArticleFontMin.setEnabled(true);
        }
        GA.legacyTrackEvent("Kiosk", "Button", "Lesen Schrift größer");
    }

    @Override
    protected int loadFontSize() {
        int size = 2;
        try {
            SharedPreferences pref = getSharedPreferences("pdfAV", Context.MODE_PRIVATE);
            size = pref.getInt("pdfAvFontSize", mArticleJsonHtmlTemplateFontSizes.length / 2);
        } catch (Throwable t) {
        }
        return size;
    }

    /**
     * One page gives the single-page text. Two or more pages give the double-page text with the
     * first two numbers, and an empty array throws.
     */
    public String formatThumbPageIdxText(int[] pages) {
        if (pages.length == 1) {
            return getString(R.string.pdf_singlePageFormat, pages[0]);
        }
        return getString(R.string.pdf_doublePageFormat, pages[0], pages[1]);
    }

    @Override
    public void onBackPressed() {
        if (mToolbarToggle != null && mToolbarView.getVisibility() == View.VISIBLE) {
            mToolbarToggle.performClick();
        } else {
            super.onBackPressed();
        }

    }

    /**
     * Only an unfinished move, reported from onPageScrolled, triggers back navigation; a finished
     * move does nothing.
     */
    public void onLoopForward(boolean directionFinishedMove) {
        if (!directionFinishedMove) {
            onBackPressed();
            return;
        }
    }

    /**
     * Same rule as onLoopForward, for the swipe past the first article.
     */
    public void onLoopBack(boolean directionFinishedMove) {
        if (!directionFinishedMove) {
            onBackPressed();
            return;
        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {
        if (mLoopOverscrollClose) {
            boolean movingRight = lastScrollOffset != 0 && lastScrollOffset < v;
            boolean movingLeft = lastScrollOffset != 0 && lastScrollOffset > v;
            if (i == 0 && (v < 0.8f) && (v > 0.5f) && movingLeft) {
                if (loopTriggered) {
                    onLoopBack(false);
                }
                loopTriggered = false;
            } else if (i == mArticles.size() - 2 && v > 0.2f && v < 0.5f && movingRight) {
                if (loopTriggered) {
                    onLoopForward(false);
                }
                loopTriggered = false;
            }
            lastScrollOffset = v;
            if (((v > 0.8f) && movingRight) || ((v < 0.2f) && movingLeft)) {
                loopTriggered = true;
            }
        }
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);

        currentIndex = position;
        new CheckMerkTask().execute(position);
        GA.trackScreen("RE_Darstellung_PDF",this);

        String article_title = null;
        String groupName = "";
        // currentJson and the play buttons are updated only in the branch used when no Article
        // list is present.
        if(articles != null) {
            article_title = Html.fromHtml(articles.get(position).getTitle()).toString();
        } else if(mArticles != null) {
            currentJson = ((PdfMedia.PdfArticleJson) getArticles().get(position));
            article_title = Html.fromHtml(currentJson.getContent().optString("title", "")).toString();
            updatePlayButtons();
        }

        if (article_title != null) {
            GA.legacyTrackEvent(article_title, "pdf-edition", mDocName);
            PdfMedia.PdfArticleJson article = (PdfMedia.PdfArticleJson) getArticles().get(position);
            String resort = android.text.Html.fromHtml(article.getContent().optString("resort", "")).toString();
            String topline = android.text.Html.fromHtml(article.getContent().optString("topline", "")).toString();

            // The date segment uses the issue's release date, or the Article's date when the issue
            // has none; if that fails too, the segment stays empty.
            if (getPdfReleaseDate() != null) {
                groupName = c1DateFormatter.format(getPdfReleaseDate());
            } else {
                try {
                    Article a = articles.get(position);
                    groupName = c1DateFormatter.format(a.getDocumentReleaseDate());
                } catch (Exception e) {
                }
            }

            // The path has the form "/PDF/<group>/<date>/<resort>". The group comes from the
            // per-article list when it covers this position, and from mGroupName otherwise.
            C1.get().trackEvent(
                    String.format("/PDF/%s/%s/%s", mMultipleGroupNames != null && position < mMultipleGroupNames.size() ? mMultipleGroupNames.get(position) : mGroupName, groupName, resort)
                    , C1.C1DocType.Article, resort, isFreeIssue, article_title, topline, article.getContent("cms_id")
            );
            trackScreenView();
            GA.trackEvent("article_view",buildTrackingParams());
        }
        new MarkArticleReadTask().execute(position);

        // Landing on a padded copy at either end calls the loop handlers with true, for which they
        // take no action.
        if (mLoopOverscrollClose) {
            if (position == 0) {
                onLoopBack(true);
            } else if (position == mArticles.size() - 1) {
                onLoopForward(true);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        PopupRatingManager.INSTANCE.onApplicationPause(this);
        unregisterReceiver(mAudioContentReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAudioContentReceiver = new P4PAudioContentReceiver(this, getPdfMedia(), getPdfIssueId());
        registerReceiver(mAudioContentReceiver, new IntentFilter("de.brimenex.android.p4paudio.CONTENT_RECEIVED"));

        Intent i = new Intent(this, RHPMediaBrowserService.class);
        i.setAction("de.brimenex.android.p4pmediabrowser.action.GET_ITEMS");
        i.putExtra("documentId", getPdfIssueId());
        startService(i);

        PopupRatingManager.INSTANCE.onApplicationResume(this);
        trackScreenView();
        GA.trackEvent("article_view",buildTrackingParams());
    }

    /**
     * Article list values are used first, and the page JSON values replace them whenever that JSON
     * exists. The screen name has the form "resort : group".
     */
    private void trackScreenView() {
        String groupName = "";
        String group = "";
        String title = "";
        if(articles != null) {
            groupName = articles.get(currentIndex).getCategory();
            group = mMultipleTrackingGroupCodes.get(currentIndex);
            title = articles.get(currentIndex).getTitle();
        }

        PdfMedia.PdfArticleJson json = (PdfMedia.PdfArticleJson) getArticles().get(currentIndex);
        if(json !=null) {
            groupName = Html.fromHtml(json.getContent().optString("resort","")).toString().trim();
            group = mTrackingGroupCode;
            title = Html.fromHtml(json.getContent().optString("title","")).toString().trim();
        }
        GA.trackScreenView(groupName + " : " + group,title );
        }

    /**
     * Returns null when the current page has no JSON. screen_name is the topline, or the title
     * when the topline is empty. screen_class is "resort : code", using the per-article code when
     * one exists for the index. A missing release date leaves publishDate empty.
     */
    private Map<String,String> buildTrackingParams() {
        PdfMedia.PdfArticleJson json = (PdfMedia.PdfArticleJson) getArticles().get(currentIndex);
        if(json == null) {
            return null;
        }

        String title = android.text.Html.fromHtml(json.getContent().optString("title","")).toString().trim();
        String resort = android.text.Html.fromHtml(json.getContent().optString("resort","")).toString().trim();
        String topline = android.text.Html.fromHtml(json.getContent().optString("topline","")).toString().trim();
        String page = android.text.Html.fromHtml(json.getContent().optString("page","")).toString().trim();
        String cmsId = json.getContent().optString("cms_id","").trim();
        String groupName;
        if(getPdfReleaseDate() != null) {
            groupName = GA_CONSTS.SDF.format(getPdfReleaseDate());
        } else {
            groupName = "";
            try {
                Article a = articles.get(currentIndex);
                groupName = GA_CONSTS.SDF.format(a.getDocumentReleaseDate());
            } catch (Exception ignored) {
            }
        }

        Map<String,String> params = new HashMap<>();
        params.put("screen_name",!topline.isEmpty() ? topline : title);
        params.put("screen_class",resort + " : " +
                (mMultipleTrackingGroupCodes != null && currentIndex < mMultipleTrackingGroupCodes.size() ?
                        mMultipleTrackingGroupCodes.get(currentIndex)
                        : mTrackingGroupCode));
        params.put("contentGroup",resort);
        params.put("contentId",cmsId);
        params.put("publishDate",groupName);
        params.put("paper_number",page);
        params.put("paper_edition",mGroupName == null ? "" : mGroupName);
        params.put("paper_name",mDocName == null ? "" : mDocName);
        params.put("paper_version","pdf");
        return params;
    }

    @Override
    public void onMediaControllerCreated(AppCompatActivity activity, MediaControllerCompat mediaController) {
        mediaCallback.onPlaybackStateChanged(mediaController.getPlaybackState());
        mediaCallback.onMetadataChanged(mediaController.getMetadata());

        updatePlayButtons();
    }

    @Override
    public void onMediaControllerRemoved(AppCompatActivity activity) {
    }

    /**
     * Synchronized together with onContentReceived because both read or replace audioItems.
     * Without a matching audio item, both buttons are gone and disabled. With one, the pause
     * button shows only while that item is the session's current item and the session is playing.
     */
    private synchronized void updatePlayButtons() {
        P4PAudioItem p4PAudioItem = null;

        if (audioItems != null && audioItems.size() > 0 && currentJson != null && currentJson.getArticleStringId() != null) {
            for (P4PAudioItem item : audioItems) {
                if (item.hasArticleId(currentJson.getArticleStringId())) {
                    p4PAudioItem = item;
                    break;
                }
            }
        }

        if (p4PAudioItem != null) {
            mPlayButton.setEnabled(true);
            mPlayButton.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent));
            mPauseButton.setEnabled(true);

            if (currentAudioItem != null && p4PAudioItem.hasArticleId(currentAudioItem.getGuid()) && playbackState == PlaybackStateCompat.STATE_PLAYING) {
                mPlayButton.setVisibility(View.INVISIBLE);
                mPauseButton.setVisibility(View.VISIBLE);
            } else {
                mPlayButton.setVisibility(View.VISIBLE);
                mPauseButton.setVisibility(View.INVISIBLE);
            }
        } else {
            mPlayButton.setVisibility(View.GONE);
            mPlayButton.setColorFilter(ContextCompat.getColor(this, R.color.grey));
            mPlayButton.setEnabled(false);
            mPauseButton.setVisibility(View.GONE);
            mPauseButton.setEnabled(false);
        }
    }

    @Override
    public synchronized void onContentReceived(List<P4PAudioItem> items) {
        audioItems = items;
        updatePlayButtons();
    }


    /**
     * Returns the negation of removeMerk, so the button stays activated only when the service
     * reports that the removal failed. An unbound service or any error yields false.
     */
    class RemoveMerkTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] arg) {
            Integer idx = (Integer) arg[0];
            try {
                if (merkService != null) {
                    PdfMedia.PdfArticleJson entry = (PdfMedia.PdfArticleJson) mArticles.get(idx);
                    int docId = getPdfIssueId();
                    if (articles != null) docId = articles.get(idx).getPdfDocumentId();
                    return !merkService.removeMerk(entry.getItemJsonObject().toString(),docId);
                } else {
                    return false;
                }
            } catch (Throwable t) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean hasMerk = (Boolean)result;
            mMerkBtn.setActivated(hasMerk);
        }
    }

    /**
     * A missing release date is sent as Long.MIN_VALUE. For custom article sets, the document,
     * group and date come from the Article at the same index. A confirmation dialog appears only
     * when the service reports success.
     */
    class AddMerkTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] arg) {
            Integer idx = (Integer) arg[0];
            try {
                if (merkService != null) {
                    PdfMedia.PdfArticleJson entry = (PdfMedia.PdfArticleJson) mArticles.get(idx);
                    int groupId = getPdfGroupId();
                    long releaseDate = getPdfReleaseDate() == null ? Long.MIN_VALUE : getPdfReleaseDate().getTime();
                    int docId = getPdfIssueId();
                    if (articles != null) {
                        Article a = articles.get(idx);
                        docId = a.getPdfDocumentId();
                        groupId = a.getDocumentGroupId();
                        releaseDate = a.getDocumentReleaseDate() == null ? Long.MIN_VALUE : a.getDocumentReleaseDate().getTime();
                    }
                    return merkService.addMerk(entry.getItemJsonObject().toString(), docId, groupId, releaseDate);
                } else {
                    return false;
                }
            } catch (Throwable t) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean hasMerk = (Boolean)result;
            mMerkBtn.setActivated(hasMerk);
            if(hasMerk){
                showMsgOkDialog(0,R.string.pdf_merk_added,0,null);
            }
        }
    }

    /**
     * Looks up the bookmark by document id, page number and article string id, and sets the button
     * state from the result; an unbound service or any error reads as not bookmarked.
     */
    class CheckMerkTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] arg) {
            Integer idx = (Integer) arg[0];
            try {
                if (merkService != null) {
                    PdfMedia.PdfArticleJson entry = (PdfMedia.PdfArticleJson) mArticles.get(idx);
                    int docId = getPdfIssueId();
                    if (articles != null) {
                        Article a = articles.get(idx);
                        docId = a.getPdfDocumentId();
                    }
                    return merkService.hasMerk(docId,entry.getPageNo(), entry.getArticleStringId());
                } else {
                    return false;
                }
            } catch (Throwable t) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean hasMerk = (Boolean)result;
            mMerkBtn.setActivated(hasMerk);
        }
    }

    /**
     * Marks the page's article as read through the bookmark service, using the Article's document
     * id for custom sets. The returned flag is not used by onPostExecute.
     */
    class MarkArticleReadTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] arg) {
            Integer idx = (Integer) arg[0];
            try {
                if (merkService != null) {
                    PdfMedia.PdfArticleJson entry = (PdfMedia.PdfArticleJson) mArticles.get(idx);
                    int docId = getPdfIssueId();
                    if (articles != null) {
                        Article a = articles.get(idx);
                        docId = a.getPdfDocumentId();
                    }
                    return merkService.markArticleRead(entry.getItemJsonObject().toString(), docId);
                } else {
                    return false;
                }
            } catch (Throwable t) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean hasMerk = (Boolean)result;
        }
    }
}
