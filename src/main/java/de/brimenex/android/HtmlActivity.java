/*
 * Runs the HTML edition reader screen. It builds the reader layout and turns the loaded page list
 * into a collapsible table of contents. It switches the view pager between a page-level adapter
 * and article adapters, which are pushed onto, replaced in and popped from the superclass's pager
 * history. setupOverlay redraws the overlay buttons after every page change, push and pop, and
 * their state depends on whether that history is empty. An audio playlist from onContentReceived
 * drives the speech and playlist buttons through refreshSpeechButton, together with media
 * controller callbacks that record the playing item and playback state. While the activity is
 * resumed, named events update the displayed web view, its bottom back bar, the search results and
 * full-screen web fragments, and page and article changes are sent to tracking calls.
 */
package de.brimenex.android;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.audio.AudioActivityCompat;
import com.obnomex.audio.content.P4PAudioContentReceiver;
import com.obnomex.audio.content.P4PAudioItem;
import com.obnomex.audio.content.mobiledatausage.MobileDataUsageManager;
import com.obnomex.audio.gui.MobileDataUsageFragment;
import com.obnomex.audio.media.AudioPlayer;
import com.obnomex.audio.media.BaseMediaBrowserService;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.html.HtmlInterface;
import com.obnomex.html.HtmlPagerAdapter;
import com.obnomex.html.HtmlReaderActivity;
import com.obnomex.html.search.HtmlSearchProvider;
import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.cloud.CloudBookmarksManager;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.util.TextUtils;

import de.brimenex.android.audio.RHPFullPlayerActivity;
import de.brimenex.android.audio.RHPMediaBrowserService;
import de.brimenex.android.c1sdk.C1;
import de.brimenex.android.events.EventRequestInAppWebView;
import de.brimenex.android.tracking.GA_CONSTS;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HtmlActivity extends HtmlReaderActivity implements View.OnClickListener, EvReceiver, P4PAudioContentReceiver.P4PAudioContentReceived, AudioActivityCompat.AudioActivityCompatListener
{
   public static final String TAG = HtmlActivity.class.getSimpleName();

   /**
    * Formats the issue release date as day, month and four-digit year with no separators, for the
    * tracking titles built in onPageSelected.
    */
   public static final SimpleDateFormat c1DateFormatter = new SimpleDateFormat("ddMMyyyy");

   /**
    * Intent extra holding a URL or path; navigateToArticleUrl opens the first article whose path
    * is a suffix of it.
    */
   public static final String EXTRA_ARTICLE_PATH_TO_OPEN = "extraArticlePathToOpen";

   /**
    * Event names. postWebViewChanged posts the displayed-web-view event with the WebView as
    * payload, and uiEvent compares the payloads of the two loading events against mCurrentWebView.
    */
   public static final String EV_WEBVIEW_LOADING_FINISHED = "eventWebViewLoadingFinished";
   public static final String EV_WEBVIEW_LOADING_STARTED = "eventWebViewLoadingStarted";
   public static final String EV_DISPLAYED_WEBVIEW_CHANGED = "eventDisplayedWebViewChanged";
   /**
    * Tag value and tag keys stored on WebViews. setupWebViewBackBtnVisibility skips views whose
    * overview tag equals this string. uiEvent and ppdPagePdfReady read the not-ready key as an
    * RHPHtmlPage, and the loading key holds a Boolean.
    */
   public static final String WEBVIEW_HTML_PROSPEKTE_OVERVIEW_TAG = "prospekte_overview_tag";
   public static final int WEBVIEW_HTML_PROSPEKTE_OVERVIEW_TAG_ID = R.id.htmlSupplementsOverviewTagId;
   public static final int WEBVIEW_HTML_WAS_NOT_READY_TO_LOAD_TAG_ID = R.id.htmlWasNotReadyToLoadTagId;
   public static final int WEBVIEW_ISLOADING_FLAG_TAG_ID = R.id.htmlIsLoadingTagId;

   /**
    * Group name sent with screen tracking. fireHtmlLoadingDone fills it once while it is still
    * empty, and trackCurrentScreen sends nothing while it stays empty.
    */
   protected String mGroupTrackingCode = "";

   protected RecyclerView mInhaltList;
   protected InhaltAdapter mInhaltAdapter;
   protected LinearLayoutManager mInhaltLayoutManager;

   protected View mArticleBackBtn;

   protected View mToolbarToggleBtn;
   protected View mToolbarEdgeView;

   protected View mInhaltToggleBtn;
   protected View mInhaltEdge;
   protected View mInhaltEdgeLine;
   protected View mInhaltLockBtn;
   protected View mInhaltView;
   protected View mSearchBtn;
   protected View mSearchOuterLayout;
   protected View mTopSearchBtn;
   protected TextView mBackToKioskBtn;
   protected View mPrintBtn;
   protected View mBookmarkBtn;
   protected ImageButton mSpeechBtn;
   protected ImageView mPlaylistBtn;

   protected View mShareBtn;
   protected View mToolbarView;
   protected View mSearchView;
   protected EditText mSearchEdit;
   protected View mFontSizeIcon;
   protected View mFontIncBtn;
   protected View mFontDecBtn;
   protected View mWebViewBackBtn;

   /**
    * Pager layout params. The floating set is the layout's own; the locked set copies it and adds
    * margins so the pages sit beside a pinned list.
    */
   protected RelativeLayout.LayoutParams mLpInhaltFloat;
   protected RelativeLayout.LayoutParams mLpInhaltLocked;

   protected ListView mSearchResultList;
   protected TextView mSearchHitCountText;
   protected String mSearchHitCountFormat;
   protected SearchResultsAdapter mSearchAdapter;

   /**
    * Playlist from onContentReceived. The media callback matches the playing item against it, and
    * refreshSpeechButton reads it together with currentAudioItem and playbackState.
    */
   private List<P4PAudioItem> audioPlaylist = new ArrayList<>();
   private P4PAudioItem currentAudioItem = null;
   private int playbackState = PlaybackStateCompat.STATE_NONE;
   protected String mArticleUrlToOpen = null;

   /**
    * Web view currently shown, set by the displayed-web-view event; it stays null until the first
    * such event.
    */
   protected WebView mCurrentWebView = null;

   /**
    * True between onResume and onPause; the event handlers return false without acting while it is
    * false.
    */
   private boolean mIsResumed = false;

   /**
    * URL prefixes that handleUrl opens in an outside app; assigned only when HTML loading
    * succeeds.
    */
   protected Set<String> mUrlBlackList;

   protected PPDProgressController mPPDProgressController;

   /**
    * Bottom back bar and the two web view layout params used by setupWebViewBackBtnVisibility; the
    * params are built once, from the first web view handled.
    */
   protected View mBottomBarView;
   protected FrameLayout.LayoutParams mLpBottomBarVisible;
   protected FrameLayout.LayoutParams mLpBottomBarHidden;

   /**
    * Timestamp written onto a processed HTML file; a file that already carries it is treated as
    * patched without being read.
    */
   public static final long HTML_MODIFIED_MARK = 11000L;
   /**
    * Marker attribute used to detect the injected stylesheet link. The definition replaces the
    * opening head tag with the head tag followed by a link to the font stylesheet in the app
    * assets.
    */
   public static final String HTML_HEAD_DROID_FONTS_DEF_ID = "rhpstyle=\"added\"";
   public static final String HTML_HEAD_DROID_FONTS_DEF = "<head>" + "<link rel=\"stylesheet\" href=\"" + "/android_asset" + "/font_defs.css\" rhpstyle=\"added\"/>";

   /**
    * Injects the font stylesheet into an HTML file once. It returns true when the file already has
    * the mark time, already holds the link, or was rewritten. It returns false when the file is
    * null or missing, when saving fails, or when loading throws. Example: an unmarked file that
    * already contains the link is not rewritten, only stamped with the mark time, so later calls
    * skip reading it.
    */
   public static boolean addDroidFontsStyle(final File htmlFile)
   {
      if (htmlFile != null && htmlFile.exists())
      {
         if (htmlFile.lastModified() == HTML_MODIFIED_MARK)
         {
            return true;
         }
         try
         {
            final String html = TextUtils.loadTextFile(htmlFile);
            if (html.contains(HTML_HEAD_DROID_FONTS_DEF_ID))
            {
               htmlFile.setLastModified(HTML_MODIFIED_MARK);
               return true;
            }
            else
            {
               // Writes the patched text back. The mark time is stamped only after a successful
               // save, so a failed write is tried again on the next call.
               if (TextUtils.saveTextToFile(htmlFile, addDroidFontsStyle(html)))
               {
                  htmlFile.setLastModified(HTML_MODIFIED_MARK);
                  return true;
               }
               else
               {
                  return false;
               }
            }
         }
         catch (Throwable t)
         {
            t.printStackTrace();
         }
      }
      return false;
   }
   
   /**
    * Inserts the stylesheet link right after the first opening head tag. HTML that already holds
    * the marker is returned as is. HTML without a literal lowercase head tag comes back unchanged,
    * because replaceFirst finds nothing to replace.
    */
   public static String addDroidFontsStyle(final String html)
   {
      if (html.contains(HTML_HEAD_DROID_FONTS_DEF_ID))
      {
         return html;
      }
      else
      {
         return html.replaceFirst("<head>", HTML_HEAD_DROID_FONTS_DEF);
      }
   }
   
   /**
    * Builds the article view event parameters from the current article adapter's page and pager
    * position. The adapter is cast without a type check, so only the article branch of
    * trackCurrentScreen calls this. Example: an article with an empty kicker uses its title as
    * screen_name, and screen_class is the page title, then " : ", then the group tracking code.
    */
   private Map<String, String> buildArticleTrackingParams() {
      final HtmlPagerAdapter adapter = getCurrentHtmlPagerAdapter();
      if (adapter == null) return null;

      final RHPHtmlPage.RHPHtmlArticle currentArticle = ((RHPArticleAdapter) adapter).mHtmlPage.mArticles
            .get(adapter.getCurrPageIdx());
      if (currentArticle == null) return null;

      // Html.fromHtml strips markup and decodes entities, so titles are sent as plain, trimmed
      // text.
      final String articleTitle = Html.fromHtml(currentArticle.getArticleTitle()).toString()
            .trim();
      final String screenClass = Html.fromHtml(currentArticle.getPage().getTitle()).toString()
            .trim();
      final String articleKicker = Html.fromHtml(currentArticle.getKicker()).toString()
            .trim();
      final String paperNumber = Html.fromHtml(String.valueOf(currentArticle.getPage().getPageIdx()))
            .toString().trim();
      
      final String contentId = String.valueOf(currentArticle.getUniqueId());
      
      // Stays empty when the issue has no release date.
      String publishDate = "";
      if (getIssueReleaseDate() != null){
         publishDate = GA_CONSTS.SDF.format(getIssueReleaseDate());
      }
      
      Map<String, String> params = new HashMap<>();
      params.put("screen_name", !articleKicker.isEmpty() ? articleKicker : articleTitle);
      params.put("screen_class", String.format("%s : %s", screenClass, mGroupTrackingCode));
      params.put("contentGroup", screenClass);
      params.put("contentId", contentId);
      params.put("publishDate", publishDate);
      params.put("paper_number", paperNumber);
      params.put("paper_version", "html");
      return params;
   }
   

   /**
    * Builds the page view event parameters from the page at the adapter's current index. Unlike
    * the article version it has no content id, and screen_name is the page title. The adapter is
    * not null-checked here; trackCurrentScreen checks it before calling.
    */
   private Map<String, String> buildPageTrackingParams() {
      final HtmlPagerAdapter adapter = getCurrentHtmlPagerAdapter();
      final RHPHtmlPage ressort = getHtmlInterface().getPages()
            .get(adapter.getCurrPageIdx());

      if (ressort == null) return null;

      final String screenClass = Html.fromHtml(ressort.getTitle()).toString()
            .trim();
      final String paperNumber = Html.fromHtml(String.valueOf(ressort.getPageIdx()))
            .toString().trim();

      String publishDate = "";
      if (getIssueReleaseDate() != null){
         publishDate = GA_CONSTS.SDF.format(getIssueReleaseDate());
      }

      Map<String, String> params = new HashMap<>();
      params.put("screen_name", screenClass);
      params.put("screen_class", String.format("%s : %s", screenClass, mGroupTrackingCode));
      params.put("contentGroup", screenClass);
      params.put("publishDate", publishDate);
      params.put("paper_number", paperNumber);
      params.put("paper_version", "html");
      return params;
   }
   
   /**
    * Sends a screen view and a view event for whatever the pager shows. Article adapters send the
    * page title with the group code plus the article title; other adapters send the page title for
    * both. Nothing is sent without an adapter or before the group code is known. An exception from
    * the page model ends the call without sending the rest.
    */
   private void trackCurrentScreen(){
      final HtmlPagerAdapter adapter = getCurrentHtmlPagerAdapter();

      if (adapter == null) return;
      if (mGroupTrackingCode == null || mGroupTrackingCode.isEmpty()) return;

      try {
         if (adapter instanceof RHPArticleAdapter) {
            RHPHtmlPage htmlPage = ((RHPArticleAdapter) adapter).mHtmlPage;
            RHPHtmlPage.RHPHtmlArticle currentArticle = htmlPage.mArticles.get(adapter.getCurrPageIdx());
            String screenClass = htmlPage.getTitle() != null ? htmlPage.getTitle() : "";
            String articleTitle =
                  currentArticle.getArticleTitle() != null ? Html.fromHtml(currentArticle.getArticleTitle()).toString().trim() : "";
            GA.trackScreenView(screenClass + " : " + mGroupTrackingCode, articleTitle);
            GA.trackEvent("article_view", buildArticleTrackingParams());
         }
         else {
           String screenName = "";
            RHPHtmlPage currentPage = getHtmlInterface().getPages()
                  .get(adapter.getCurrPageIdx());
            if (currentPage.getTitle() != null)
               screenName = currentPage.getTitle();
            GA.trackScreenView(screenName + " : " + mGroupTrackingCode, screenName);
            GA.trackEvent("ressort_view", buildPageTrackingParams());
         }
      }
      catch (Exception e){

      }
   }
   
   /**
    * Returns the first playlist item whose article ids include the article's TTS id. It returns
    * null for a null article or an empty playlist.
    */
   protected P4PAudioItem getActiveAudioArticleItem(RHPHtmlPage.RHPHtmlArticle article){
      if (audioPlaylist != null && audioPlaylist.size() > 0 && null != article)
      {
         for (P4PAudioItem i : audioPlaylist)
         {
            if (i.hasArticleId(article.getTTSId()))
            {
               return i;
            }
         }
      }
      return null;
   }
   
   /**
    * Recomputes the speech button from the current article, the playlist, the playing item and the
    * playback state. It is synchronized because media callbacks, content delivery and overlay
    * updates all call it. The button is visible only on article adapters, and enabled and
    * accent-coloured only when the playlist has an item for the article's TTS id. It is activated
    * only when that item also matches the playing item's guid and the state is playing.
    */
   private synchronized void refreshSpeechButton()
   {
      RHPHtmlPage.RHPHtmlArticle ttsArticle = null;
      P4PAudioItem activeAudioItem = null;
      HtmlPagerAdapter adapter = getCurrentHtmlPagerAdapter();
      if (adapter instanceof RHPArticleAdapter) {
         RHPArticleAdapter rhpAdapter = (RHPArticleAdapter) adapter;
         ttsArticle = rhpAdapter.getCurrArticle();
      }

      if (audioPlaylist != null && audioPlaylist.size() > 0 && ttsArticle != null && ttsArticle.getTTSId() != null)
      {
         for (P4PAudioItem i : audioPlaylist)
         {
            if (i.hasArticleId(ttsArticle.getTTSId()))
            {
               activeAudioItem = i;
               break;
            }
         }
      }
      
      // Visibility is written only when it changes, so repeated refreshes leave the view alone.
      if (ttsArticle != null && mSpeechBtn.getVisibility() != View.VISIBLE) {
         mSpeechBtn.setVisibility(View.VISIBLE);
      }
      else if (ttsArticle == null && mSpeechBtn.getVisibility() != View.GONE) {
         mSpeechBtn.setVisibility(View.GONE);
      }
      
      if (activeAudioItem != null)
      {
         mSpeechBtn.setEnabled(true);
         mSpeechBtn.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent));
         // Any mismatch, or any state other than playing, clears activation. For example, a paused
         // matching item shows the button enabled but not activated.
         if (currentAudioItem == null || !activeAudioItem.hasArticleId(currentAudioItem.getGuid()) 
               || playbackState != PlaybackStateCompat.STATE_PLAYING) {
            mSpeechBtn.setActivated(false);
         }
         else if (activeAudioItem.hasArticleId(currentAudioItem.getGuid()) && playbackState == PlaybackStateCompat.STATE_PLAYING) {
            mSpeechBtn.setActivated(true);
         }
      }
      else
      {
         mSpeechBtn.setColorFilter(ContextCompat.getColor(this, R.color.grey));
         mSpeechBtn.setActivated(false);
         mSpeechBtn.setEnabled(false);
      }
      // Checked last, so a null or empty playlist hides the button even on an article page.
      if (audioPlaylist == null || audioPlaylist.isEmpty())
      {
         mSpeechBtn.setVisibility(View.GONE);
      }
   }
    
   /**
    * Hides the table of contents. When a lock button exists, the pager also returns to the
    * floating params and takes back the width the pinned list used.
    */
   public void closeInhalt()
   {
      mInhaltView.setVisibility(View.INVISIBLE);
      mInhaltToggleBtn.setActivated(false);

      if (mInhaltLockBtn != null)
      {
         mInhaltLockBtn.setVisibility(View.INVISIBLE);

         mPager.setLayoutParams(mLpInhaltFloat);
      }
   }

   /**
    * Closes the list unless a lock button exists and is activated; without a lock button the list
    * always closes.
    */
   public void closeInhaltIfNotLocked()
   {
      if ((mInhaltLockBtn == null) || !mInhaltLockBtn.isActivated())
      {
         closeInhalt();
      }
   }

   /**
    * Content is read from content.xml under the given path; the group and document arguments are
    * not used here.
    */
   @Override
   protected HtmlInterface initHtmlInterface(PdfGroup parGroup, PdfDocument parDoc, String parPath)
   {
      return new RHPHtmlInterface(this, parPath, "content.xml");
   }
   
   /**
    * Before the superclass continues, fills the group tracking code once from the group whose id
    * the reader reports. If that lookup throws, the error is printed and the code stays empty, so
    * screen tracking stays off.
    */
   @Override
   protected void fireHtmlLoadingDone(boolean htmlLoaded) {
      try {
         if (mGroupTrackingCode.isEmpty()) mGroupTrackingCode = App.get().getState().getPdfPlaces().findGroupById(getHtmlInterface().getHtmlReaderActivity().getGroupId()).getFullName();
      }
      catch (Exception e) {
         e.printStackTrace();
      }
      super.fireHtmlLoadingDone(htmlLoaded);
   }

   /**
    * Returns the fragment in the full-screen container, or null; onBackPressed uses it to decide
    * whether back pops that fragment.
    */
   public Fragment getCurrentFullscreenFragment()
   {
      return getSupportFragmentManager().findFragmentById(R.id.html_reader_full_screen_container);
   }

   /**
    * The cast holds because initHtmlInterface always builds an RHPHtmlInterface.
    */
   public RHPHtmlInterface getHtmlInterface()
   {
      return (RHPHtmlInterface) mHtmlInterface;
   }

   /**
    * Shows an article through one of three pager moves, comparing pages by unique id. On the same
    * page in an article adapter it swipes to the article's index. On another page in an article
    * adapter it replaces the adapter, so the history depth stays the same. From the page-level
    * adapter it pushes a new article adapter, adding one history level.
    */
   public void gotoArticle(RHPHtmlPage.RHPHtmlArticle parArticle)
   {
      HtmlPagerAdapter adap = getCurrentHtmlPagerAdapter();
      RHPHtmlPage page = parArticle.getPage();
      if (adap instanceof RHPArticleAdapter)
      {
         if (((RHPArticleAdapter) adap).getPage().getUniqueId() == page.getUniqueId())
         {
            // Einen anderen Artikel der aktuellen Seite anzeigen
            mPager.setCurrentItem(page.mArticles.indexOf(parArticle), true);
         }
         else
         {
            // Artikel einer anderen Seite anzeigen und die vorherige ersetzen
            setPagerAdapter(new RHPArticleAdapter(getHtmlInterface(), page), page.mArticles.indexOf(parArticle));
         }
      }
      else
      {
         pushPagerAdapter(new RHPArticleAdapter(getHtmlInterface(), page), page.mArticles.indexOf(parArticle));
      }
   }

   /**
    * Shows a page chosen in the table of contents. Inside an article of that page it pops back to
    * the page level. Inside an article of another page it pops and passes the target page index.
    * At page level it swipes only when the index differs.
    */
   public void gotoPage(RHPHtmlPage parPage)
   {
      HtmlPagerAdapter adap = getCurrentHtmlPagerAdapter();
      if (adap instanceof RHPArticleAdapter)
      {
         if (((RHPArticleAdapter) adap).getPage().getUniqueId() == parPage.getUniqueId())
         {
            // Artikel ausgeblendet, die aktuelle Seite bleibt
            popPagerAdapter();
         }
         else
         {
            popPagerAdapter(parPage.getPageIdx());
         }
      }
      else if (((RHPPageAdapter) adap).getCurrPageIdx() != parPage.getPageIdx())
      {
         mPager.setCurrentItem(parPage.getPageIdx(), true);
      }
   }
   
   /**
    * Decides whether a link click is handled here; true means handled. The order matters: external
    * prefixes win over everything, then file URLs ending with a known article path, then mailto
    * links. Example: a file URL ending in an article's path opens that article through gotoArticle
    * and returns true. Any other URL returns false.
    */
   public boolean handleUrl(String url) {
      // A prefix match goes to an outside app. True is returned even when no app takes the intent,
      // so the reader never opens such a link itself.
      for (String blackListUrlPrefix : mUrlBlackList) {
         if (url.startsWith(blackListUrlPrefix)) {
            try {
               final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
               getHtmlInterface().getHtmlReaderActivity().startActivity(i);
            }
            catch (Throwable t) {
            }
            return true;
         }
      }

      // Scans pages in order and the articles within each, so the first article whose path is a
      // suffix of the URL wins.
      if (url.startsWith("file://")) {
         // Check, if the HTML is for an article
         final List<RHPHtmlPage> pages = getHtmlInterface().mPages;
         if (pages != null && !pages.isEmpty()) {
            int iP = 0;
            while (iP < pages.size()) {
               final List<RHPHtmlPage.RHPHtmlArticle> articles = pages.get(iP).getArticles();
               if (articles != null && !articles.isEmpty()) {
                  int iA = 0;
                  while (iA < articles.size()) {
                     final RHPHtmlPage.RHPHtmlArticle article = articles.get(iA);
                     if (url.endsWith(article.getPath())) {
                        gotoArticle(article);
                        return true;
                     }
                     iA++;
                  }
               }
               iP++;
            }
         }
      }

      if (url.startsWith("mailto:")) {
         // Prüfen, ob es eine Start-App für diese mail gibt
         final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
         emailIntent.setType("message/rfc822");
         emailIntent.setData(Uri.parse(url));
         // When no app can take the mail, a dialog says so and false is returned.
         try {
            getHtmlInterface().getHtmlReaderActivity().startActivity(emailIntent);
            return true;
         }
         catch (ActivityNotFoundException ex) {
            getHtmlInterface().getHtmlReaderActivity().showMsgOkDialog(0, R.string.noEmailAppFound, R.string.OK, null);
            return false;
         }
      }

      return false;
   }

   /**
    * Binds the progress controller to the overlay container. setupLayoutOnCreate calls it once,
    * and subclasses can override it to use another container.
    */
   protected PPDProgressController initPPDProgressController()
   {
      return new PPDProgressController(R.id.pdfReaderOverlayInclPPDBar);
   }

   /**
    * Exposes the resume flag; the activity's and the search adapter's event handlers check it to
    * ignore events while paused.
    */
   public boolean isResumedAux()
   {
      return mIsResumed;
   }

   /**
    * Registers the content receiver again after the superclass switches documents successfully; on
    * failure nothing is registered.
    */
   @Override
   public boolean jumpToDocument(int parSectionId, int parDocIdx, String parDocPath, String parDocTitle,
         String parDocDate, boolean isPdf, String parArticleUrl)
   {
      if (super.jumpToDocument(parSectionId, parDocIdx, parDocPath, parDocTitle, parDocDate, isPdf, parArticleUrl))
      {
         getHtmlInterface().registerReceiver();
         return true;
      }
      return false;
   }

   /**
    * Posts the push of an article adapter to the UI thread, so it can be called from any thread;
    * the push runs after this method returns.
    */
   public void navigateToArticle(final RHPHtmlPage page, final int articleIndex)
   {
      runOnUiThread(new Runnable()
      {
         @Override
         public void run()
         {
            RHPArticleAdapter arAdap = new RHPArticleAdapter(getHtmlInterface(), page);
            pushPagerAdapter(arAdap, articleIndex);
         }
      });
   }

   /**
    * Opens the article named by the intent extra and stores the extra in mArticleUrlToOpen. It
    * returns false when the extra is absent or no article path is a suffix of it. It returns true
    * as soon as the first match is queued through navigateToArticle.
    */
   public boolean navigateToArticleUrl()
   {
      mArticleUrlToOpen = getIntent().getStringExtra(EXTRA_ARTICLE_PATH_TO_OPEN);
      if (mArticleUrlToOpen == null) return false;
      getCurrentHtmlPagerAdapter();
      RHPHtmlPage page;
      int idxPage = 0;
      while (idxPage < getHtmlInterface().mPages.size())
      {
         page = getHtmlInterface().mPages.get(idxPage);
         int idxArt = 0;
         while (idxArt < page.getArticles().size())
         {
            final RHPHtmlPage.RHPHtmlArticle article = page.getArticles().get(idxArt);
            if (mArticleUrlToOpen.endsWith(article.getPath()))
            {
               navigateToArticle(page, idxArt);
               return true;
            }
            idxArt++;
         }
         idxPage++;
      }
      return false;
   }

   /**
    * Opens the cloud bookmark's article. A page adapter is first moved to the stored page without
    * animation. The stored page is then searched for the article id; if the id is not there, every
    * page is searched in order. Example: a bookmark stored with page 4 whose article now sits on
    * page 5 is found by the second loop.
    */
   public boolean navigateToBookmarkedArticle() {
      if (mCloudBookmark == null || mCloudBookmark.getArticleId() == null) return false;

      final HtmlPagerAdapter adapter = getCurrentHtmlPagerAdapter();
      final int pageIdx = mCloudBookmark.getRawPageIdx();
      final String articleId = mCloudBookmark.getArticleId();

      if (adapter instanceof RHPPageAdapter) {
         mPager.setCurrentItem(pageIdx, false);
      }

      // The stored index is used only when it is above zero and below the page count.
      if (pageIdx > 0 && pageIdx < getHtmlInterface().mPages.size()) {
         final RHPHtmlPage page = getHtmlInterface().mPages.get(pageIdx);
         for (int i = 0; i < page.getArticles().size(); i++) {
            if (page.getArticles().get(i).getId().equals(articleId)) {
               navigateToArticle(page, i);
               return true;
            }
         }
      }

      // Fallback if not found on specified page
      for (int pageIndex = 0; pageIndex < getHtmlInterface().mPages.size(); pageIndex++) {
         final RHPHtmlPage page = getHtmlInterface().mPages.get(pageIndex);
         for (int articleIndex = 0; articleIndex < page.getArticles().size(); articleIndex++) {
            if (page.getArticles().get(articleIndex).getId().equals(articleId)) {
               navigateToArticle(page, articleIndex);
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Back closes the topmost layer first: a full-screen fragment, then the open table of contents,
    * then the search overlay, then the article toolbar. Only when none of these is open does the
    * superclass handle it. Clicks are simulated, so each layer closes through its own onClick
    * path.
    */
   @Override
   public void onBackPressed()
   {
      if (getCurrentFullscreenFragment() != null)
      {
         getSupportFragmentManager().popBackStack();
      }
      else if (mInhaltToggleBtn.isActivated())
      {
         mInhaltToggleBtn.performClick();
      }
      else if (mSearchOuterLayout.getVisibility() == View.VISIBLE)
      {
         mSearchOuterLayout.performClick();
      }
      else if ((mToolbarView != null) && (mToolbarView.getVisibility() == View.VISIBLE))
      {
         mToolbarToggleBtn.performClick();
      }
      else
      {
         super.onBackPressed();
      }
   }

   /**
    * One click handler for all overlay buttons, matched by identity; the branches exclude each
    * other, and views not listed do nothing.
    */
   @Override
   public void onClick(View parView)
   {
      if (parView == mWebViewBackBtn)
      {
         if (mCurrentWebView != null)
         {
            // A web view tagged with a page view holder goes back through that holder. Other web
            // views go back only when their own history allows it.
            if (mCurrentWebView.getTag() instanceof RHPPageAdapter.PageViewHolder)
            {
               ((RHPPageAdapter.PageViewHolder) mCurrentWebView.getTag()).goBack();
            }
            else if (mCurrentWebView.canGoBack())
            {
               mCurrentWebView.goBack();
            }
         }
      }
      else if (parView == mToolbarToggleBtn)
      {
         // Shows or hides the toolbar together with its edge view and keeps the toggle's activated
         // state matching it.
         if (mToolbarView.getVisibility() == View.VISIBLE)
         {
            mToolbarToggleBtn.setActivated(false);
            mToolbarView.setVisibility(View.INVISIBLE);
            mToolbarEdgeView.setVisibility(View.INVISIBLE);
         }
         else
         {
            mToolbarToggleBtn.setActivated(true);
            mToolbarView.setVisibility(View.VISIBLE);
            mToolbarEdgeView.setVisibility(View.VISIBLE);
         }
      }
      else if (parView == mArticleBackBtn)
      {
         onBackPressed();
      }
      else if (parView == mInhaltToggleBtn)
      {
         if (mInhaltToggleBtn.isActivated())
         {
            closeInhalt();
         }
         else
         {
            showInhalt();
         }
      }
      else if (parView == mInhaltLockBtn)
      {
         // Unlocking lets the list float over the pager and shows the edge. Locking moves the
         // pager beside the list, shows the edge line and is the only case that sends a tracking
         // event.
         if (mInhaltLockBtn.isActivated())
         {
            mInhaltLockBtn.setActivated(false);
            mPager.setLayoutParams(mLpInhaltFloat);
            mInhaltEdgeLine.setVisibility(View.INVISIBLE);
            mInhaltEdge.setVisibility(View.VISIBLE);
         }
         else
         {
            mInhaltLockBtn.setActivated(true);
            mPager.setLayoutParams(mLpInhaltLocked);
            mInhaltEdgeLine.setVisibility(View.VISIBLE);
            mInhaltEdge.setVisibility(View.INVISIBLE);
            GA.legacyTrackEvent("Inhaltsverzeichnis", "html5-edition", mDoc.getGroup().getName());
         }
      }
      else if (parView == mBackToKioskBtn)
      {
         // Only this button ends the screen with OK; setupLayoutOnCreate sets CANCELED as the
         // default result.
         setResult(RESULT_OK);
         finish();
      }
      else if (parView == mSearchBtn)
      {
         mSearchOuterLayout.setVisibility(View.VISIBLE);
         // On smartphones the search panel's top margin is set from a dimension; the top search
         // button uses the top bar height instead.
         if (RHPApp.get().isSmartphone())
         {
            ((RelativeLayout.LayoutParams) mSearchView.getLayoutParams()).topMargin = getResources().getDimensionPixelSize(
                  R.dimen.htmlSearchViewMarginTop);
         }
         mSearchView.setVisibility(View.VISIBLE);
         mSearchBtn.setActivated(true);
         mSearchEdit.requestFocus();
         showKeyboard(mSearchEdit);
      }
      else if (parView == mTopSearchBtn)
      {
         mSearchOuterLayout.setVisibility(View.VISIBLE);
         if (RHPApp.get().isSmartphone())
         {
            ((RelativeLayout.LayoutParams) mSearchView.getLayoutParams()).topMargin = getResources().getDimensionPixelSize(
                  R.dimen.pdfrTopBarHeight);
         }
         mSearchView.setVisibility(View.VISIBLE);
         mTopSearchBtn.setActivated(true);
         mSearchEdit.requestFocus();
         showKeyboard(mSearchEdit);
         // Unlike the overlay search button, the top search button also sends a search tracking
         // event.
         C1.C1DocType docType;
         docType = C1.C1DocType.Search;
         C1.get().trackEvent("NA_Suche (lokal)", docType, null, RHPApp.get().isFreeIssue(mDoc), null, null, null);
      }
      else if (parView == mSearchOuterLayout)
      {
         // Tapping the outer layout closes search. onBackPressed and onItemClick trigger the same
         // close through performClick.
         mSearchOuterLayout.setVisibility(View.GONE);
         mSearchView.setVisibility(View.GONE);
         mSearchBtn.setActivated(false);
         if (mTopSearchBtn != null) mTopSearchBtn.setActivated(false);
         hideKeyboard(mSearchEdit);
      }
      else if (parView == mShareBtn)
      {
         HtmlPagerAdapter adapter = getCurrentHtmlPagerAdapter();
         // Shares only when the adapter allows sharing for the pager position.
         if (adapter.sharePageEnabled(mPager.getCurrentItem())){
            adapter.sharePage(adapter.getCurrPageIdx());
         }
      }
      else if (parView == mPrintBtn)
      {
         HtmlPagerAdapter adapter = getCurrentHtmlPagerAdapter();
         if (adapter.sharePageEnabled(mPager.getCurrentItem())){
            adapter.printPage(adapter.getCurrPageIdx());
         }
      }
      else if (parView == mBookmarkBtn)
      {
         // Toggles the bookmark for the current page, then redraws the overlay on the UI thread.
         // The added message appears only when the page was not bookmarked before and
         // setupOverlay, which asks the adapter again, leaves the button activated.
         final HtmlPagerAdapter adapter = getCurrentHtmlPagerAdapter();
         final int pageIdx = adapter.getCurrPageIdx();
         if (!adapter.bookmarksEnabled(pageIdx)) return;

         final boolean wasBookmarked = adapter.isBookmarked(pageIdx);
         adapter.setBookmark(pageIdx, !wasBookmarked);

         runOnUiThread(new Runnable() {
            @Override
            public void run() {
               setupOverlay(adapter, pageIdx);
               if (!wasBookmarked && mBookmarkBtn.isActivated()) {
                  showMsgOkDialog(0, R.string.pdf_merk_added, 0, null);
               }
            }
         });
         return;
      }
      else if (parView == mSpeechBtn)
      {
         HtmlPagerAdapter currentPagerAdapter = getCurrentHtmlPagerAdapter();
         int currentHtmlPageIndex = currentPagerAdapter.getCurrPageIdx();
         // An activated button means the article's item is playing, so the transport is stopped
         // and activation cleared. For article adapters the track call runs on both start and
         // stop.
         if (mSpeechBtn.isActivated())
         {
            MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(this);
            mediaController.getTransportControls().stop();
            mSpeechBtn.setActivated(false);

              if (currentPagerAdapter instanceof RHPArticleAdapter) {
                  RHPArticleAdapter articleAdapter = (RHPArticleAdapter) currentPagerAdapter;
                  articleAdapter.trackAudioStartStop(currentHtmlPageIndex);
              }
         }
         else
         {
            
            HtmlPagerAdapter adapter = getCurrentHtmlPagerAdapter();
            
            RHPHtmlPage.RHPHtmlArticle currentArticle = null;
            if (adapter instanceof RHPArticleAdapter) {
               RHPArticleAdapter adapterA = (RHPArticleAdapter) adapter;
               currentArticle = adapterA.getCurrArticle();
            }
            
            P4PAudioItem activeAudioItem = null;
            if (currentArticle != null && currentArticle.getTTSId() != null) {
               activeAudioItem = getActiveAudioArticleItem(currentArticle);
            }
            
            MobileDataUsageManager usageManager = new MobileDataUsageManager(getApplicationContext());

            // Builds the playback bundle from the whole playlist before choosing between the
            // data-usage dialog and direct playback.
            Bundle playbackBundle = BaseMediaBrowserService.createPlaybackBundle(audioPlaylist, -2L, true);

            // When mobile data use must be confirmed first, the bundle goes to the dialog fragment
            // with the article guid added, and nothing is played here.
            if (usageManager.shouldShowMobileDataUsageFragment()) {
               MobileDataUsageFragment usageFragment = new MobileDataUsageFragment();
               if (activeAudioItem != null) playbackBundle.putString("bundlePlayerMobileDataUsageArticleId", activeAudioItem.getGuid());
               usageFragment.setArguments(playbackBundle);
               usageFragment.show(getSupportFragmentManager(), "playerMobileDataUsageDialog");
            } else {
               MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(this);
               // Playback starts only with a connected controller and a playlist item for the
               // article. The button is activated at once rather than waiting for the state
               // callback.
               if (mediaController != null && activeAudioItem != null)
               {
                  mSpeechBtn.setActivated(true);

                  playbackBundle.putInt("parentId", activeAudioItem.getParentId());
                  mediaController.getTransportControls()
                          .playFromMediaId(activeAudioItem.getGuid(), playbackBundle);
               }

               if (currentPagerAdapter instanceof RHPArticleAdapter) {
                  RHPArticleAdapter articleAdapter = (RHPArticleAdapter) currentPagerAdapter;
                  articleAdapter.trackAudioStartStop(currentHtmlPageIndex);
               }
            }
         }
      }
      else if (parView == mPlaylistBtn)
      {
         openPlaylist();
      }
      else if (parView == mFontIncBtn)
      {
         HtmlPagerAdapter adap = getCurrentHtmlPagerAdapter();
         adap.incFontSize();
         GA.legacyTrackEvent("Kiosk", "Button", "Lesen Schrift gr\u00f6\u00dfer");
      }
      else if (parView == mFontDecBtn)
      {
         HtmlPagerAdapter adap = getCurrentHtmlPagerAdapter();
         adap.decFontSize();
         GA.legacyTrackEvent("Kiosk", "Button", "Lesen Schrift kleiner");
      }
   }

   /**
    * Stores the delivered playlist. The playlist button is updated only at page level, because
    * setupOverlay keeps it hidden in article views; a null or empty playlist disables, hides and
    * greys it. The speech button is refreshed in every case.
    */
   @Override
   public void onContentReceived(List<P4PAudioItem> audioItems)
   {
      audioPlaylist = audioItems;

      synchronized (this) {
         if (mPagerHistory.size() <= 0)
         {
            if (audioPlaylist != null && audioPlaylist.size() > 0)
            {
               mPlaylistBtn.setEnabled(true);
               mPlaylistBtn.setVisibility(View.VISIBLE);
               mPlaylistBtn.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent));
            }
            else
            {
               mPlaylistBtn.setEnabled(false);
               mPlaylistBtn.setVisibility(View.GONE);
               mPlaylistBtn.setColorFilter(ContextCompat.getColor(this, R.color.grey));
            }
         }
      }
      refreshSpeechButton();
   }

   /**
    * Sets up the audio helper after the superclass, passing this activity as the listener and
    * attaching the media callback.
    */
   @Override
   protected void onCreate(final Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      AudioActivityCompat.onCreateAudioActivity(this, savedInstanceState, RHPMediaBrowserService.class, this,
              mediaCallback);
   }

   /**
    * With cloud bookmarks enabled, bookmarks are synchronized and the article adapter's static
    * bookmark field is cleared.
    */
   @Override
   protected void onDestroy()
   {
      super.onDestroy();
      if (C.USES_CLOUD_BOOKMARKS) {
         CloudBookmarksManager.get().synchronize();
         RHPArticleAdapter.mBookmarks = null;
      }
   }

   /**
    * After a successful load, fills the URL prefixes and the table of contents, and registers the
    * list adapter for selection events. It then opens a bookmarked article or, failing that, the
    * intent's article. A failed load changes nothing.
    */
   @Override
   protected void onHtmlLoadingDone(boolean loadDone)
   {
      if (loadDone)
      {
         // Inhaltsverzeichnis füllen
         mUrlBlackList = RHPApp.get().getHtmlExternalBrowseeUrlPreffixes();

         EV.register("htmlReaderItemSelected", mInhaltAdapter = new InhaltAdapter(
               getHtmlInterface().mPages));
         mInhaltList.setAdapter(mInhaltAdapter);

         if (!navigateToBookmarkedArticle())
         {
            navigateToArticleUrl();
         }
      }
   }

   /**
    * Keeps currentAudioItem and playbackState in step with the media session and refreshes the
    * speech button when they change.
    */
   private final MediaControllerCompat.Callback mediaCallback = new MediaControllerCompat.Callback()
   {
      @Override
      public void onMetadataChanged(MediaMetadataCompat metadata)
      {
         if (metadata == null)
         {
            currentAudioItem = null;
         }
         else
         {
            // The playing item is found by the article id in the metadata. When no playlist item
            // matches, currentAudioItem keeps its previous value.
            String articleId = metadata.getString("android.media.metadata.ARTICLE_ID");
            if (articleId != null) {
               for (P4PAudioItem item : audioPlaylist)
               {
                  if (item.hasArticleId(articleId))
                  {
                     currentAudioItem = item;
                     break;
                  }
               }
            } else {
               currentAudioItem = null;
            }
            refreshSpeechButton();
         }
      }

      @Override
      public void onPlaybackStateChanged(final PlaybackStateCompat state)
      {
         if (state != null)
         {
            // The button is refreshed only on a real state change; a null state counts as none.
            if (playbackState != state.getState())
            {
               playbackState = state.getState();
               refreshSpeechButton();
            }
         } else if (playbackState != PlaybackStateCompat.STATE_NONE) {
            playbackState = PlaybackStateCompat.STATE_NONE;
            refreshSpeechButton();
         }
      }
   };

   /**
    * Replays the controller's current state and metadata through the callback, so the button is
    * correct even if playback began before this screen connected.
    */
   @Override
   public void onMediaControllerCreated(final AppCompatActivity activity, MediaControllerCompat mediaController) {
      mediaCallback.onPlaybackStateChanged(mediaController.getPlaybackState());
      mediaCallback.onMetadataChanged(mediaController.getMetadata());
      refreshSpeechButton();
   }

   @Override
   public void onMediaControllerRemoved(final AppCompatActivity activity) {
   }

   /**
    * Runs after each pager page change: it redraws the overlay, then reports the page. Articles
    * send a title made of "/HTML", the group name, the release date and the page title, plus the
    * article title, lead text and page number. Pages that are not RHPHtmlProspekteOverviewPage
    * send the same kind of title built from their own title, typed as ad or section. Example: a
    * path ending in "/7/article.html" gives page number 7, the second-to-last segment.
    */
   @Override
   public void onPageSelected(int parPageIdx)
   {

      final HtmlPagerAdapter adap = getCurrentHtmlPagerAdapter();
      setupOverlay(adap, adap.getCurrPageIdx());
      GA.trackScreen("RE_Darstellung_HTML5", this);
      boolean adPage = false;
      String trackPageTitle = "";
      if (adap instanceof RHPArticleAdapter)
      {
         RHPArticleAdapter arAd = (RHPArticleAdapter) adap;
         RHPHtmlPage page = arAd.mHtmlPage;
         RHPHtmlPage.RHPHtmlArticle article = page.mArticles.get(arAd.getCurrPageIdx());
         trackPageTitle = article.getArticleTitle();
         String trackActionTitle = "";
         if (article.getArticleVorspann() != null)
         {
            trackActionTitle = article.getArticleVorspann();
         }

         final String[] pathParts = article.getPath().split("/");
         String pageNumber = pathParts[pathParts.length - 2];
         String c1title = String.format("/HTML/%s/%s/%s", mDoc.getGroup().getName(),
               getIssueReleaseDate() != null ? c1DateFormatter.format(getIssueReleaseDate()) : "", page.getTitle());

         C1.get().trackEvent(c1title, C1.C1DocType.Article, page.getTitle(), RHPApp.get().isFreeIssue(mDoc),
               article.getArticleTitle(), trackActionTitle, pageNumber);
         refreshSpeechButton();
      }

      else
      {
         // Looks up the page by the selected position in the interface's page list.
         final RHPHtmlPage page = getHtmlInterface().getPages().get(parPageIdx);
         if (!(page instanceof RHPHtmlProspekteOverviewPage))
         {
            String c1title;
            final C1.C1DocType docType;
            final String[] pathParts = page.getPath().split("/");
            String pageNumber = pathParts[pathParts.length - 2];
            trackPageTitle = page.getTitle();
            if (page instanceof RHPHtmlAdPage)
            {
               docType = C1.C1DocType.Ad;
               adPage = true;
            }
            else
            {
               docType = C1.C1DocType.Ressort;
            }
            c1title = String.format("/HTML/%s/%s/%s", mDoc.getGroup().getName(),
                  getIssueReleaseDate() != null ? c1DateFormatter.format(getIssueReleaseDate()) : "", trackPageTitle);

            C1.get().trackEvent(c1title, docType, trackPageTitle, RHPApp.get().isFreeIssue(mDoc), null, null, pageNumber);

            // Ad pages send their own tracking data and skip the generic event at the end of the
            // method.
            if (adPage)
            {
               RHPHtmlAdPage adpage = (RHPHtmlAdPage) page;
               GA.trackEvent("Fullpage_ad", adpage.getTrackingData());
            }
            // Reaching the last page in preview mode shows the preview dialog.
            if (parPageIdx == adap.getPageCount() - 1)
            {
               if (isHtmlPreviewMode())
               {
                  getPreviewModeDialog().show();
               }
            }

         }
      }
      if (!adPage) GA.trackEvent(TextUtils.removeHtmlTags(trackPageTitle), "html5-edition", mDoc.getName());
      trackCurrentScreen();
   }

   /**
    * Unregisters the content receiver before the superclass pauses and clears the resume flag, so
    * events are ignored from here on. It also sends the reading time when an article adapter is
    * showing.
    */
   @Override
   protected void onPause()
   {
      if (getHtmlInterface() != null)
      {
         getHtmlInterface().unregisterReceiver();
      }
      super.onPause();
      PopupRatingManager.INSTANCE.onApplicationPause(this);
      mIsResumed = false;
      //send htmltracking
      if (getCurrentHtmlPagerAdapter() instanceof RHPArticleAdapter) ((RHPArticleAdapter)getCurrentHtmlPagerAdapter()).sendTimeTrackingEvent();
   }

   /**
    * On each resume, registers this activity and the search adapter for their event names and
    * redoes the back bar for the current web view. It also registers the content receiver and
    * reports the screen. The resume flag is set before registration, so events arriving from then
    * on are handled.
    */
   @Override
   protected void onResume()
   {
      super.onResume();
      mIsResumed = true;
      EV.register(EV_DISPLAYED_WEBVIEW_CHANGED, this);
      EV.register(EV_WEBVIEW_LOADING_STARTED, this);
      EV.register(EV_WEBVIEW_LOADING_FINISHED, this);
      EV.register("eventHtmlSearchStarted", mSearchAdapter);
      EV.register("eventHtmlSearchStopped", mSearchAdapter);
      EV.register("eventHtmlSearchResults", mSearchAdapter);
      EV.register(EventRequestInAppWebView.EV_NAME, this);
      if (mCurrentWebView != null)
      {
         setupWebViewBackBtnVisibility(mCurrentWebView);
      }
      getHtmlInterface().registerReceiver();
      PopupRatingManager.INSTANCE.onApplicationResume(this);
      trackCurrentScreen();
   }

   @Override
   protected void onStart()
   {
      super.onStart();
      AudioActivityCompat.onStartAudioActivity(this);
   }

   @Override
   protected void onStop()
   {
      // Stops the audio helper before the superclass; anything thrown, including from
      // super.onStop, is printed.
      try
      {
         AudioActivityCompat.onStopAudioActivity(this);
         super.onStop();
      }
        catch (Throwable t){t.printStackTrace();}
   }

   /**
    * Opens the full player with the playlist shown; without a controller nothing opens. When the
    * player needs preparing, the playlist is first prepared under the issue id without starting
    * playback.
    */
   public void openPlaylist()
   {
      MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(this);
      if (mediaController == null) return;
      MediaControllerCompat.TransportControls transportController = mediaController.getTransportControls();
      if (AudioPlayer.shouldPreparePlayer(mediaController)) {
         // Prepare the player with the playlist before opening the full player
         Bundle playbackBundle = BaseMediaBrowserService.createPlaybackBundle(audioPlaylist, -1L, false);
         playbackBundle.putInt("parentId", getIssueId());
         transportController.prepareFromMediaId("uniqueIdToPreparePlaylistWithoutPlayer", playbackBundle);
      }

      Intent intent = new Intent(this, RHPFullPlayerActivity.class);
      intent.putExtra("EXTRA_SHOW_PLAYLIST", true);
      intent.putExtra("EXTRA_HIDE_PLAYER", AudioPlayer.shouldHidePlayer(mediaController));
      startActivity(intent);
   }

   /**
    * Closes the current article adapter level. For an article, the reading time is sent and the
    * article's page index goes to the superclass; on a page adapter -1 is passed. After a
    * successful pop, a cancel event ends any touch the pager was tracking, and the overlay is
    * redrawn for the new adapter.
    */
   @Override
   public boolean popPagerAdapter()
   {
      HtmlPagerAdapter adap = getCurrentHtmlPagerAdapter();
      int pageToClose = -1;
      if (adap instanceof RHPArticleAdapter)
      {
         if (getCurrentHtmlPagerAdapter() instanceof RHPArticleAdapter) ((RHPArticleAdapter)getCurrentHtmlPagerAdapter()).sendTimeTrackingEvent();
         // Seite des geschlossenen Artikels speichern
         pageToClose = ((RHPArticleAdapter) adap).getPage().getPageIdx();
      }
      if (super.popPagerAdapter(pageToClose))
      {
         HtmlPagerAdapter adapNew = getCurrentHtmlPagerAdapter();
         // laufende Touch-Events abbrechen
         MotionEvent me = MotionEvent.obtain(0L, System.currentTimeMillis(), MotionEvent.ACTION_CANCEL, 100, 100, 0);
         mPager.dispatchTouchEvent(me);
         setupOverlay(adapNew, adapNew.getCurrPageIdx());
         return true;
      }
      return false;
   }

   /**
    * Posts the displayed-web-view event only when the view differs from the current one, so
    * showing the same view again causes no update.
    */
   public void postWebViewChanged(WebView webView)
   {
      if (webView != mCurrentWebView)
      {
         EV.post(EV_DISPLAYED_WEBVIEW_CHANGED, webView);
      }
   }

   /**
    * Called with a page index and a ready flag per page. On the UI thread it reloads the shown web
    * view if that view waits for this page. It then updates the progress bar and, once the count
    * reaches the flag array length, reloads the audio content. Errors in the reload step,
    * including a null current web view, are caught so the progress update still runs.
    */
   @Override
   public void ppdPagePdfReady(final int docIdx, final int pageIdx, final boolean[] readyForPages)
   {
      super.ppdPagePdfReady(docIdx, pageIdx, readyForPages);

      runOnUiThread(new Runnable()
      {
         @Override
         public void run()
         {
            try
            {
               final RHPHtmlPage pageNotReady = (RHPHtmlPage) mCurrentWebView.getTag(WEBVIEW_HTML_WAS_NOT_READY_TO_LOAD_TAG_ID);
               if (pageNotReady != null)
               {
                  if (pageIdx == pageNotReady.getPageIdx())
                  {
                     if (getCurrentHtmlPagerAdapter() instanceof RHPArticleAdapter)
                     {
                        RHPArticleAdapter articleAdapter = (RHPArticleAdapter) getCurrentHtmlPagerAdapter();
                        articleAdapter.requestReloadVisiblePages();
                     }
                     else if (getCurrentHtmlPagerAdapter() instanceof RHPPageAdapter)
                     {
                        RHPPageAdapter.PageViewHolder pageViewHolder = (RHPPageAdapter.PageViewHolder) mCurrentWebView.getTag();
                        pageViewHolder.loadUrl(pageNotReady.getUri());
                     }
                  }
               }
            }
            catch (Throwable t)
            {
            }
            // count the loaded pages
            int loadedPagesCount = 1;
            // The count starts at one and adds one per set flag. For example, four flags with two
            // set give three; with all four set the count is five and passes the length check.
            for (int idx = 0; idx < readyForPages.length; idx++)
            {
               if (readyForPages[idx])
               {
                  loadedPagesCount++;
               }
            }
            if (mPPDProgressController != null)
            {
               mPPDProgressController.updateProgress(readyForPages.length, loadedPagesCount);
            }

            if (loadedPagesCount >= readyForPages.length)
            {
               if (mHtmlInterface instanceof RHPHtmlInterface)
               {
                  ((RHPHtmlInterface) mHtmlInterface).reloadAudioContent();
               }
            }
         }
      });
   }

   /**
    * Redraws the overlay for the pushed adapter at its starting index.
    */
   @Override
   public void pushPagerAdapter(HtmlPagerAdapter parAdapter, int parPageIdx)
   {
      super.pushPagerAdapter(parAdapter, parPageIdx);
      setupOverlay(parAdapter, parPageIdx);
   }

   /**
    * Loads the header format on first use and fills in the hit count; the result is parsed as
    * HTML, so the format may contain markup.
    */
   protected void setSearchHitCount(int parHitsCount)
   {
      if (mSearchHitCountFormat == null)
      {
         mSearchHitCountFormat = getString(R.string.pdfSearchHeaderFormat);
      }
      mSearchHitCountText.setText(Html.fromHtml(String.format(mSearchHitCountFormat, parHitsCount)), TextView.BufferType.SPANNABLE);
   }

   /**
    * Starts a search once the text is longer than two characters: "ab" starts nothing, "abc" does.
    * Shorter text does not stop a search already running. A failure, such as a missing search
    * provider, is printed.
    */
   protected TextWatcher mSearchEditTextWatcher = new TextWatcher()
   {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {
      }

      @Override
      public void afterTextChanged(Editable s)
      {
         try
         {
            String value = s.toString();
            if (value.length() > 2)
            {
               getHtmlInterface().getSearchProvider().startSearch(value);
            }
         }
         catch (Throwable t)
         {
            t.printStackTrace();
         }
      }
   };

   /**
    * Builds the reader layout, wires every button to onClick and hides all overlay buttons,
    * leaving setupOverlay to show those that apply. The result starts as CANCELED, and the
    * returned pager goes to the superclass.
    */
   @Override
   protected ViewPager setupLayoutOnCreate()
   {
      setContentView(R.layout.html_reader_activity);
      setResult(RESULT_CANCELED);
      ViewPager pager = (ViewPager) findViewById(R.id.htmlViewPager);

      mLpInhaltFloat = (RelativeLayout.LayoutParams) pager.getLayoutParams();
      // The locked params copy the floating ones and add a left margin of the list width and a top
      // margin of the top bar height.
      mLpInhaltLocked = new RelativeLayout.LayoutParams((ViewGroup.LayoutParams) mLpInhaltFloat);
      mLpInhaltLocked.setMargins(getResources().getDimensionPixelSize(R.dimen.htmlInhaltWidth), getResources()
            .getDimensionPixelSize(R.dimen.pdfrTopBarHeight), 0, 0);

      mToolbarToggleBtn = findViewById(R.id.htmlArticleToolbarButton);
      mToolbarView = findViewById(R.id.htmlArticleToolbar);
      mToolbarEdgeView = findViewById(R.id.htmlArticleToolbarEdge);
      // The toolbar is used only when all three toolbar views exist in the layout.
      if ((mToolbarToggleBtn != null) && (mToolbarView != null) && (mToolbarEdgeView != null))
      {
         mToolbarToggleBtn.setOnClickListener(this);
         mToolbarToggleBtn.setActivated(false);
         mToolbarView.setVisibility(View.INVISIBLE);
         mToolbarToggleBtn.setVisibility(View.GONE);
         mToolbarEdgeView.setVisibility(View.INVISIBLE);
      }

      mInhaltList = (RecyclerView) findViewById(R.id.htmlInhaltRecyclerView);
      mInhaltList.setHasFixedSize(true);
      mInhaltLayoutManager = new LinearLayoutManager(this);
      mInhaltList.setLayoutManager(mInhaltLayoutManager);

      mArticleBackBtn = findViewById(R.id.htmlArticleBackButton);
      mArticleBackBtn.setOnClickListener(this);
      mArticleBackBtn.setVisibility(View.GONE);

      mInhaltToggleBtn = findViewById(R.id.htmlInhaltToggleBtn);
      mInhaltToggleBtn.setOnClickListener(this);

      mInhaltLockBtn = findViewById(R.id.htmlLockInhalt);
      if (mInhaltLockBtn != null)
      {
         mInhaltLockBtn.setVisibility(View.INVISIBLE);
         mInhaltLockBtn.setActivated(false);
         mInhaltLockBtn.setOnClickListener(this);
      }

      mInhaltView = findViewById(R.id.htmlReaderInhaltContainer);
      mInhaltView.setVisibility(View.INVISIBLE);

      mInhaltEdge = findViewById(R.id.htmlInhaltEdge);
      mInhaltEdgeLine = findViewById(R.id.htmlInhaltEdgeLine);

      mBackToKioskBtn = (TextView) findViewById(R.id.htmlBackToKioskButton);
      mBackToKioskBtn.setOnClickListener(this);

      mSearchBtn = findViewById(R.id.htmlOverlaySearchOptionBtn);
      mSearchBtn.setOnClickListener(this);

      mPlaylistBtn = (ImageView) findViewById(R.id.htmlOverlayPlaylistBtn);
      mPlaylistBtn.setOnClickListener(this);

      mTopSearchBtn = findViewById(R.id.htmlOverlayTopSearchOptionBtn);
      if (mTopSearchBtn != null)
      {
         mTopSearchBtn.setOnClickListener(this);
      }

      mShareBtn = findViewById(R.id.htmlOverlayShareBtn);
      mShareBtn.setOnClickListener(this);
      mPrintBtn = findViewById(R.id.htmlOverlayPrintOptionBtn);
      mPrintBtn.setOnClickListener(this);

      mBookmarkBtn = findViewById(R.id.htmlOverlayBookmarkBtn);
      mBookmarkBtn.setOnClickListener(this);

      mSpeechBtn = (ImageButton) findViewById(R.id.htmlOverlaySpeechOptionBtn);
      mSpeechBtn.setOnClickListener(this);

      mFontIncBtn = findViewById(R.id.htmlArticleFontMax);
      mFontIncBtn.setOnClickListener(this);
      mFontDecBtn = findViewById(R.id.htmlArticleFontMin);
      mFontDecBtn.setOnClickListener(this);
      mFontSizeIcon = findViewById(R.id.htmlArticleFont);
      mSearchView = findViewById(R.id.htmlSearchView);
      mSearchOuterLayout = findViewById(R.id.htmlOverlaySearchOuterLayout);
      mSearchOuterLayout.setOnClickListener(this);

      mSearchEdit = (EditText) findViewById(R.id.htmlSearchEditText);
      mSearchEdit.addTextChangedListener(mSearchEditTextWatcher);
      mSearchResultList = (ListView) findViewById(R.id.htmlSearchListView);
      mSearchHitCountText = (TextView) findViewById(R.id.htmlSearchHitCountText);
      // Sets the header to zero hits before any search runs.
      setSearchHitCount(0);
      mSearchAdapter = new SearchResultsAdapter();
      mSearchResultList.setAdapter(mSearchAdapter);
      mSearchResultList.setOnItemClickListener(mSearchAdapter);
      // Touching the result list hides the keyboard; returning false lets the list handle the
      // touch as usual.
      mSearchResultList.setOnTouchListener(new View.OnTouchListener()
      {
         @Override
         public boolean onTouch(View v, MotionEvent event)
         {
            hideKeyboard(mSearchEdit);
            return false;
         }
      });

      // Den Artikel-Overlay entsprechend unserer Konfiguration zusammenschnitzen
      mArticleBackBtn.setVisibility(View.GONE);
      // Overlay buttons start hidden; setupOverlay and the audio callbacks show the ones that
      // apply.
      mFontIncBtn.setVisibility(View.GONE);
      mFontDecBtn.setVisibility(View.GONE);
      mFontSizeIcon.setVisibility(View.GONE);
      mSpeechBtn.setVisibility(View.GONE);
      mBookmarkBtn.setVisibility(View.GONE);
      mShareBtn.setVisibility(View.GONE);
      mSearchBtn.setVisibility(View.GONE);
      mPlaylistBtn.setVisibility(View.GONE);

      mSearchView.setVisibility(View.GONE);
      mSearchOuterLayout.setVisibility(View.GONE);

      // The playlist button stays disabled and grey until onContentReceived gets a non-empty
      // playlist.
      mPlaylistBtn.setEnabled(false);
      mPlaylistBtn.setColorFilter(ContextCompat.getColor(this, R.color.grey));

      mPPDProgressController = initPPDProgressController();
      // Progress is hidden unless the reader runs in PPD mode.
      if (!isPPDMode()){
         mPPDProgressController.hideProgress();
      }

      mBottomBarView = findViewById(R.id.bottomBar);
      if (mBottomBarView != null)
      {
         mBottomBarView.setVisibility(View.GONE);
      }

      mWebViewBackBtn = findViewById(R.id.webViewBackBtn);
      if (mWebViewBackBtn != null)
      {
         mWebViewBackBtn.setOnClickListener(this);
      }
      return pager;
   }

   /**
    * Sets every overlay button for the adapter and page index. A non-empty pager history means
    * article level: the article back button and toolbar toggle appear, and the kiosk arrow, top
    * search and playlist buttons go away. At page level the reverse applies, with the playlist
    * button shown only for a non-empty playlist. Bookmark, share, print and font buttons follow
    * the adapter's answers for the index.
    */
   public void setupOverlay(HtmlPagerAdapter adapter, int parPageIdx)
   {
      try
      {
         if (mPagerHistory.size() > 0)
         {
            // Sind wir in einem Artikel, dann keinen Button
            mArticleBackBtn.setVisibility(View.VISIBLE);
            mBackToKioskBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            if ((mToolbarToggleBtn != null) && (mToolbarView != null) && (mToolbarEdgeView != null))
            {
               mToolbarToggleBtn.setVisibility(View.VISIBLE);
               mToolbarToggleBtn.setActivated(false);
               mToolbarView.setVisibility(View.INVISIBLE);
               mToolbarEdgeView.setVisibility(View.INVISIBLE);
            }
            if (mTopSearchBtn != null) mTopSearchBtn.setVisibility(View.GONE);
            mPlaylistBtn.setVisibility(View.GONE);
         }
         else
         {
            mArticleBackBtn.setVisibility(View.GONE);
            mBackToKioskBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrow_menu_back_grey, 0, 0, 0);
            if ((mToolbarToggleBtn != null) && (mToolbarView != null) && (mToolbarEdgeView != null))
            {
               mToolbarToggleBtn.setVisibility(View.INVISIBLE);
               mToolbarToggleBtn.setActivated(false);
               mToolbarView.setVisibility(View.INVISIBLE);
               mToolbarEdgeView.setVisibility(View.INVISIBLE);
            }
            if (mTopSearchBtn != null) mTopSearchBtn.setVisibility(View.VISIBLE);
            if (audioPlaylist != null && !audioPlaylist.isEmpty()) mPlaylistBtn.setVisibility(View.VISIBLE);
         }
         if (adapter.bookmarksEnabled(parPageIdx))
         {
            mBookmarkBtn.setVisibility(View.VISIBLE);
            mBookmarkBtn.setActivated(adapter.isBookmarked(parPageIdx));
         }
         else
         {
            mBookmarkBtn.setVisibility(View.GONE);
         }
         mShareBtn.setVisibility(adapter.sharePageEnabled(parPageIdx) ? View.VISIBLE : View.GONE);
         mPrintBtn.setVisibility(adapter.printPageEnabled(parPageIdx) ? View.VISIBLE : View.GONE);

         refreshSpeechButton();

         if (adapter.fontSizeAdjustEnabled(parPageIdx))
         {
            mFontSizeIcon.setVisibility(View.VISIBLE);
            mFontIncBtn.setVisibility(View.VISIBLE);
            mFontDecBtn.setVisibility(View.VISIBLE);
         }
         else
         {
            mFontSizeIcon.setVisibility(View.GONE);
            mFontIncBtn.setVisibility(View.GONE);
            mFontDecBtn.setVisibility(View.GONE);
         }

         if (mInhaltLockBtn != null)
         {
            // The lock button is shown only while the list is open.
            mInhaltLockBtn.setVisibility(mInhaltToggleBtn.isActivated() ? View.VISIBLE : View.INVISIBLE);
         }

         // Search is offered only when the interface has a search provider.
         mSearchBtn.setVisibility(getHtmlInterface().getSearchProvider() != null ? View.VISIBLE : View.GONE);
      }
      catch (Exception e)
      {
         // Adapter kann hier null sein
      }
   }

   /**
    * Shows the bottom back bar when the web view can go back and is not loading, and gives the web
    * view a bottom margin of the bar height. Otherwise the bar is hidden and the margin removed.
    * Views carrying the overview tag string are left untouched. Example: a view tagged as loading
    * hides the bar even when it has history.
    */
   protected void setupWebViewBackBtnVisibility(WebView webView)
   {
      boolean isProspektSupplement = WEBVIEW_HTML_PROSPEKTE_OVERVIEW_TAG.equalsIgnoreCase((String) (((webView.getTag(WEBVIEW_HTML_PROSPEKTE_OVERVIEW_TAG_ID) != null)
            && (webView.getTag(WEBVIEW_HTML_PROSPEKTE_OVERVIEW_TAG_ID) instanceof String)) ? webView
            .getTag(WEBVIEW_HTML_PROSPEKTE_OVERVIEW_TAG_ID) : ""));
      if (!isProspektSupplement)
      {
         // The hidden params are the first view's own params with zero margins, and the visible
         // params are a copy of them; both are reused for every later web view.
         if ((mLpBottomBarVisible == null) || (mLpBottomBarHidden == null))
         {
            mLpBottomBarHidden = (FrameLayout.LayoutParams) webView.getLayoutParams();
            mLpBottomBarHidden.setMargins(0, 0, 0, 0);
            mLpBottomBarVisible = new FrameLayout.LayoutParams((ViewGroup.LayoutParams) mLpBottomBarHidden);
            mLpBottomBarVisible.setMargins(0, 0, 0, getResources().getDimensionPixelOffset(R.dimen.htmlReaderBottomBarHeight));
         }

         // A missing loading tag counts as not loading.
         boolean isLoading = ((webView.getTag(WEBVIEW_ISLOADING_FLAG_TAG_ID) != null)) ? ((Boolean) webView.getTag(WEBVIEW_ISLOADING_FLAG_TAG_ID)).booleanValue() : false;

         if (webView.canGoBack() && !isLoading)
         {
            webView.setLayoutParams(mLpBottomBarVisible);
            mBottomBarView.setVisibility(View.VISIBLE);
         }
         else
         {
            webView.setLayoutParams(mLpBottomBarHidden);
            mBottomBarView.setVisibility(View.GONE);
         }
      }
   }
   
   
   /**
    * Opens the list. When a lock button exists, the pager takes the locked params only if the lock
    * is active.
    */
   public void showInhalt()
   {
      mInhaltView.setVisibility(View.VISIBLE);
      mInhaltToggleBtn.setActivated(true);
      
      if (mInhaltLockBtn != null)
      {
         mInhaltLockBtn.setVisibility(View.VISIBLE);

         if (mInhaltLockBtn.isActivated())
         {
            mPager.setLayoutParams(mLpInhaltLocked);
         }
      }
   }
   
   /**
    * Shows a URL in a full-screen web fragment on the back stack, so onBackPressed removes it
    * through the full-screen fragment check. A null URL does nothing.
    */
   public void showWeekliWidgetWebView(String parUrl, boolean enableWebHistory)
   {
      if (parUrl == null) return;
      WeekliWebViewFragment frag = new WeekliWebViewFragment();
      Bundle bundle = new Bundle();
      bundle.putString("argUrl", parUrl);
      bundle.putBoolean("fullScreen", true);
      bundle.putBoolean("webHistoryEnabled", enableWebHistory);
      frag.setArguments(bundle);
      getSupportFragmentManager().beginTransaction().replace(R.id.html_reader_full_screen_container, frag).addToBackStack(null).commit();
   }

   /**
    * Handles this activity's events only while resumed and returns false otherwise. Every other
    * event name returns true, whether or not it is handled.
    */
   @Override
   public boolean uiEvent(String evName, Object evPayload)
   {
      if (!isResumedAux())
      {
         return false;
      }
      else if (evName.equals(EV_DISPLAYED_WEBVIEW_CHANGED))
      {
         mCurrentWebView = (WebView) evPayload;
         setupWebViewBackBtnVisibility(mCurrentWebView);
         try
         {
            final HtmlPagerAdapter currPagerAdapter = getCurrentHtmlPagerAdapter();
            // A page tagged as not ready is reloaded once it becomes ready. The tag is cleared
            // first, so the reload happens once. It happens only if the adapter is still on that
            // page: article adapters reload their visible pages, and page adapters load the page
            // URI through the view holder.
            final RHPHtmlPage pageNotReady = (RHPHtmlPage) mCurrentWebView.getTag(WEBVIEW_HTML_WAS_NOT_READY_TO_LOAD_TAG_ID);
            if (pageNotReady != null)
            {
               if (pageNotReady.isReadyToLoad())
               {
                  mCurrentWebView.setTag(WEBVIEW_HTML_WAS_NOT_READY_TO_LOAD_TAG_ID, null);
                  if (currPagerAdapter.getCurrPageIdx() == pageNotReady.getPageIdx())
                  {
                     if (currPagerAdapter instanceof RHPArticleAdapter)
                     {
                        currPagerAdapter.requestReloadVisiblePages();
                     }
                     else if (currPagerAdapter instanceof RHPPageAdapter)
                     {
                        RHPPageAdapter.PageViewHolder pageViewHolder = (RHPPageAdapter.PageViewHolder) mCurrentWebView.getTag();
                        pageViewHolder.loadUrl(pageNotReady.getUri());
                     }
                  }
               }
            }
         }
         catch (Throwable t)
         {
         }
      }
      else if (evName.equals(EV_WEBVIEW_LOADING_STARTED) || evName.equals(EV_WEBVIEW_LOADING_FINISHED))
      {
         // Loading events for other web views are ignored.
         if (evPayload == mCurrentWebView)
         {
            setupWebViewBackBtnVisibility(mCurrentWebView);
         }
      }
      else if (EventRequestInAppWebView.EV_NAME.equalsIgnoreCase(evName))
      {
         // Payloads of this event are EventRequestInAppWebView; their URL opens in the full-screen
         // web fragment.
         EventRequestInAppWebView ev = (EventRequestInAppWebView) evPayload;
         showWeekliWidgetWebView(ev.getUrl(), ev.isEnableWebHistory());
      }
      return true;
   }

   /**
    * Row holder for the table of contents. The view type is a layout id; page rows bind only a
    * title, while article rows bind a kicker and a headline.
    */
   class InhaltViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
   {
      View itemView;
      TextView titleView;
      TextView kickerView;
      TextView headlineView;
      RHPHtmlPage page;
      RHPHtmlPage.RHPHtmlArticle article;

      public InhaltViewHolder(View parItemView, int parViewType)
      {
         super(parItemView);
         itemView = parItemView;
         itemView.setOnClickListener(this);
         if (parViewType == R.layout.html_inhalt_page_item)
         {
            titleView = (TextView) itemView.findViewById(R.id.htmlInhaltPageTitle);
         }
         else if (parViewType == R.layout.html_inhalt_article_item)
         {
            kickerView = (TextView) itemView.findViewById(R.id.htmlInhaltArticleKicker);
            headlineView = (TextView) itemView.findViewById(R.id.htmlInhaltArticleHeadline);
         }
      }

      /**
       * Article rows open the article and close the list unless it is pinned. Page rows open the
       * page and close the list first only when an article is shown or on smartphones.
       */
      @Override
      public void onClick(View parView)
      {
         if (article != null)
         {
            gotoArticle(article);
            closeInhaltIfNotLocked();
         }
         else if (page != null)
         {
            HtmlPagerAdapter htmlPagerAdapter = getCurrentHtmlPagerAdapter();
            if (htmlPagerAdapter instanceof RHPArticleAdapter || RHPApp.get().isSmartphone())
            {
               closeInhaltIfNotLocked();
            }

            gotoPage(page);
         }
      }
   }

   /**
    * Table of contents list. It starts with the pages alone and, on a selection event, expands the
    * page that holds the selected id.
    */
   class InhaltAdapter extends RecyclerView.Adapter implements EvReceiver
   {

      List<RHPHtmlPage> pages;
      List<HtmlInhaltItem> items;
      /**
       * Unique id of the selected page or article; -1 matches nothing until the first selection
       * event.
       */
      long selectedUniqueId = -1;

      public InhaltAdapter(List<RHPHtmlPage> parPages)
      {
         pages = parPages;
         items = new ArrayList<HtmlInhaltItem>();
         int pageIdx = 0;
         while (pageIdx < pages.size())
         {
            items.add(pages.get(pageIdx));
            pageIdx++;
         }
      }

      @Override
      public int getItemCount()
      {
         return items.size();
      }

      /**
       * Each item reports its layout resource id, which onCreateViewHolder inflates directly.
       */
      @Override
      public int getItemViewType(int position)
      {
         return items.get(position).getItemViewType();
      }

      @Override
      public void onBindViewHolder(RecyclerView.ViewHolder parHolder, int position)
      {
         InhaltViewHolder holder = (InhaltViewHolder) parHolder;
         if (position < items.size())
         {
            HtmlInhaltItem item = items.get(position);
            if (item instanceof RHPHtmlPage)
            {
               holder.page = (RHPHtmlPage) item;
               holder.article = null;
               holder.titleView.setText(holder.page.getTitle().toUpperCase());
               // A row is activated when it matches the selected id. The outer field
               // mInhaltAdapter is read, which onHtmlLoadingDone assigns to this adapter.
               holder.itemView.setActivated(mInhaltAdapter.selectedUniqueId == holder.page.getUniqueId());
            }
            else
            {
               RHPHtmlPage.RHPHtmlArticle article = (RHPHtmlPage.RHPHtmlArticle) item;
               holder.page = article.getPage();
               holder.article = article;
               holder.itemView.setActivated(mInhaltAdapter.selectedUniqueId == article.getUniqueId());
               // Without a kicker the headline gets two minimum lines, so the row keeps its
               // height.
               if (article.getKicker() != null && article.getKicker().length() > 0)
               {
                  holder.kickerView.setText(article.getKicker());
                  holder.kickerView.setVisibility(View.VISIBLE);
                  holder.headlineView.setMinLines(1);
               }
               else
               {
                  holder.kickerView.setText("");
                  holder.kickerView.setVisibility(View.GONE);
                  holder.headlineView.setMinLines(2);
               }
               if (article.getHeadline() != null && article.getHeadline().length() > 0)
               {
                  holder.headlineView.setText(article.getHeadline());
                  holder.headlineView.setVisibility(View.VISIBLE);
               }
               else
               {
                  // An empty headline is made INVISIBLE rather than GONE, so it still takes its
                  // space.
                  holder.headlineView.setText("");
                  holder.headlineView.setVisibility(View.INVISIBLE);
               }
            }
         }
      }

      @Override
      public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parParent, int parViewType)
      {
         View itemView = LayoutInflater.from(parParent.getContext()).inflate(parViewType, parParent, false);
         return new InhaltViewHolder(itemView, parViewType);
      }

      /**
       * Rebuilds the item list on a selection event: every page in order, each followed by all its
       * articles when the page or one of its articles has the selected id. Example: selecting the
       * second article of page 3 lists all pages, with page 3's articles right after it. Other
       * events return false.
       */
      @Override
      public boolean uiEvent(String evName, Object evPayload)
      {
         if (evName.equals("htmlReaderItemSelected"))
         {
            selectedUniqueId = ((Long) evPayload).longValue();
            ArrayList<HtmlInhaltItem> newItems = new ArrayList<HtmlInhaltItem>();
            int pageIdx = 0;
            while (pageIdx < pages.size())
            {
               RHPHtmlPage page = pages.get(pageIdx);
               newItems.add(page);
               boolean doOpen = false;
               if (page.getUniqueId() == selectedUniqueId)
               {
                  // Diese akzeptieren wir auf jeden Fall
                  doOpen = true;
               }
               else
               {
                  int idxB = 0;
                  while (idxB < page.mArticles.size())
                  {
                     if (page.mArticles.get(idxB).getUniqueId() == selectedUniqueId)
                     {
                        // Dieses Unterelement ist drin, die Geschichte ist öffnenswert
                        doOpen = true;
                        break;
                     }
                     idxB++;
                  }
               }
               if (doOpen)
               {
                  int idxB = 0;
                  while (idxB < page.mArticles.size())
                  {
                     newItems.add(page.mArticles.get(idxB));
                     idxB++;
                  }
               }
               pageIdx++;
            }
            items = newItems;
            notifyDataSetChanged();
            return true;
         }
         return false;
      }
   }

   /**
    * Search results list fed by search events. While a search runs, a placeholder row follows the
    * results, and clicks on it are ignored.
    */
   class SearchResultsAdapter extends BaseAdapter implements EvReceiver, AdapterView.OnItemClickListener
   {
      protected List<HtmlSearchProvider.HtmlSearchResultItem> results;
      protected boolean showingSearch = false;
      /**
       * Placeholder row: its id is Long.MAX_VALUE and its title reads "Suchen...".
       */
      protected HtmlSearchProvider.HtmlSearchResultItem searchingItem = new HtmlSearchProvider.HtmlSearchResultItem()
      {
         @Override
         public String getFoundTextPart()
         {
            return "";
         }

         @Override
         public String getPageTitle()
         {
            return "Suchen...";
         }

         @Override
         public String getSearchPhrase()
         {
            return "";
         }

         @Override
         public long getUniqueId()
         {
            return Long.MAX_VALUE;
         }
      };

      /**
       * Example: five results during a search give six rows, with the placeholder at position
       * five; no results and no search give zero rows.
       */
      @Override
      public int getCount()
      {
         if (results == null)
         {
            return showingSearch ? 1 : 0;
         }
         else
         {
            int res = results.size();
            return (showingSearch ? res + 1 : res);
         }
      }

      @Override
      public Object getItem(int position)
      {
         if (showingSearch)
         {
            if (results == null)
            {
               return searchingItem;
            }
            else
            {
               if (position == results.size())
               {
                  return searchingItem;
               }
               else
               {
                  return results.get(position);
               }
            }
         }
         else if (results == null)
         {
            return null;
         }
         else
         {
            return results.get(position);
         }
      }

      /**
       * A position equal to the result count is the placeholder; while results is null the id is
       * zero.
       */
      @Override
      public long getItemId(int position)
      {
         if (results == null)
         {
            return 0;
         }
         else if (results.size() == position)
         {
            return searchingItem.getUniqueId();
         }
         else
         {
            return results.get(position).getUniqueId();
         }
      }

      /**
       * Rows are recycled through their holder tag; positions at or past the end of the results
       * bind the placeholder.
       */
      @Override
      public View getView(int position, View convertView, ViewGroup parent)
      {
         if (convertView == null)
         {
            convertView = LayoutInflater.from(HtmlActivity.this).inflate(R.layout.html_search_result_item, parent, false);
            SearchResultHolder holder = new SearchResultHolder(convertView);
            convertView.setTag(holder);
         }
         SearchResultHolder holder = (SearchResultHolder) convertView.getTag();
         if ((results != null) && (position != results.size()))
         {
            holder.bind(results.get(position));
         }
         else
         {
            holder.bind(searchingItem);
         }
         return convertView;
      }

      /**
       * Jumps to the clicked result and closes the search overlay through its click handler.
       */
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
         final SearchResultHolder holder = (SearchResultHolder) view.getTag();
         if (holder.result == searchingItem) { return; }
         getHtmlInterface().getSearchProvider().jumpToResult(holder.result);
         if (mSearchOuterLayout.getVisibility() == View.VISIBLE)
         {
            mSearchOuterLayout.performClick();
         }
      }

      /**
       * While resumed: a search start clears the results and the hit count, a stop only removes
       * the placeholder, and new results replace the list in full. Every handled event refreshes
       * the list.
       */
      @Override
      public boolean uiEvent(String evName, Object evPayload)
      {
         if (!isResumedAux())
         {
            return false;
         }
         if (evName.equals("eventHtmlSearchStarted"))
         {
            showingSearch = true;
            results = null;
            setSearchHitCount(0);
         }
         else if (evName.equals("eventHtmlSearchStopped"))
         {
            showingSearch = false;
         }
         else if (evName.equals("eventHtmlSearchResults"))
         {
            List<HtmlSearchProvider.HtmlSearchResultItem> curr = (List<HtmlSearchProvider.HtmlSearchResultItem>) evPayload;
            if (results == null)
            {
               results = new ArrayList<HtmlSearchProvider.HtmlSearchResultItem>();
            }
            else
            {
               results.clear();
            }
            results.addAll(curr);
            setSearchHitCount(results.size());
         }
         notifyDataSetChanged();
         return true;
      }
   }

   /**
    * Holds a row's text views and the bound result, which onItemClick reads back from the row tag.
    */
   class SearchResultHolder
   {
      HtmlSearchProvider.HtmlSearchResultItem result;
      TextView titleView;
      TextView snippetView;

      SearchResultHolder(View parView)
      {
         titleView = (TextView) parView.findViewById(R.id.htmlSearchResultTitle);
         snippetView = (TextView) parView.findViewById(R.id.htmlSearchResultText);
      }

      void bind(HtmlSearchProvider.HtmlSearchResultItem parResult)
      {
         result = parResult;
         titleView.setText(parResult.getPageTitle());
         snippetView.setText(result.getFoundTextPart());
      }
   }

   /**
    * Shows PPD download progress in an overlay container that may be missing from the layout; then
    * the bar and text stay null.
    */
   public class PPDProgressController
   {
      private TextView progressText;
      private ProgressBar progressBar;
      private View container;
      private boolean visible = false;

      public PPDProgressController(final int progressContainerResId)
      {
         container = findViewById(progressContainerResId);
         if (container != null)
         {
            progressBar = (ProgressBar) container.findViewById(R.id.ppdProgressBar);
            progressText = (TextView) container.findViewById(R.id.ppdProgressTextView);
         }
      }

      public void hideProgress()
      {
         visible = false;
         if (container != null)
         {
            container.setVisibility(View.GONE);
         }
      }

      /**
       * Shows the container while progress is below the maximum and hides it once the maximum is
       * reached. For example, 4 of 10 reads "4 / 10" and stays visible; 10 of 10 hides it.
       */
      public void updateProgress(int maxProgress, int progress)
      {
         visible = progress < maxProgress;
         progressBar.setMax(maxProgress);
         progressBar.setProgress(progress);
         final String progressStr = progress + " / " + maxProgress;
         progressText.setText(progressStr);
         if (!visible)
         {
            container.setVisibility(View.GONE);
         }
         else
         {
            container.setVisibility(View.VISIBLE);
         }
      }
   }
}
