/*
 * Pages through the articles of one RHPHtmlPage, one WebView per article page.
 * createAndConfigureView builds each page's WebView with its own ArticleWebViewClient, and
 * loadContentToView loads the article URI once the page is ready, then tags the view with its
 * position. The client reads that tag back when loading finishes, to clear history and reapply the
 * stored font level. Font changes are persisted under "htmlAvFontDelta" and pushed to visible
 * views as injected script. Selecting a page sends the previous article's reading-time event and
 * starts timing the new one, while bookmark, print and share actions call their helpers and then
 * send a tracking event built from the article and the group and document names looked up in the
 * constructor.
 */
package de.brimenex.android;


import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.obnomex.analytics.P4PLifeTracker;
import com.obnomex.audio.content.P4PAudioItem;
import com.obnomex.audio.gui.PlaylistOverlayWebViewClient;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.html.HtmlInterface;
import com.obnomex.html.HtmlReaderActivity;
import com.obnomex.html.WebViewBasePagerAdapter;
import com.obnomex.p4p.App;
import com.obnomex.p4p.cloud.CloudBookmark;
import com.obnomex.p4p.cloud.CloudBookmarksManager;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.util.ShareUtil;
import com.obnomex.util.TextUtils;
import com.obnomex.util.print.PrintUtils;

import de.brimenex.android.RHPHtmlPage.RHPHtmlArticle;
import de.brimenex.android.tracking.GA_CONSTS;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class RHPArticleAdapter extends WebViewBasePagerAdapter implements EvReceiver {
	
	/**
	 * WebView client for each article page: it flags loading state in a view tag, posts start and
	 * finish events, reapplies the font level after load, lets the hosting activity intercept
	 * links and shows an offline dialog.
	 */
	class ArticleWebViewClient extends PlaylistOverlayWebViewClient {
	    
	    /**
	     * Built on the first disconnected error and reused afterwards, so repeated failures show
	     * the same dialog rather than building a new one each time.
	     */
	    AlertDialog errorDialog;
	    
	    public ArticleWebViewClient(FragmentActivity activity, WebView wv) {
            super(activity, wv);
        }

        @Override
	    public void onPageFinished(WebView view, String url){
	        
            // Cleared before the script runs so listeners of the finish event see the view as
            // loaded; onPageStarted sets it back to true.
            view.setTag(R.id.htmlIsLoadingTagId, false);
            // The script relies on a $ function in the loaded page. It reads the html element's
            // font size, splits off the last two characters as the unit, adds deltaF, clamps to
            // MIN_FONT_SIZE..MAX_FONT_SIZE and animates with duration 0, so the change is instant.
            // The delta passed is twice the stored level: with level 2 and a 16px base, 16 + 4
            // gives 20px.
            String js = "javascript:" + 
                String.format("function showElementAndUpdateFontSize(element, deltaF, min, max)\n"+
                      "{\n"+
                      "var fsize = $(\"html\").css(\"fontSize\");\n"+
                      "var unit = fsize.substring(fsize.length-2);\n" +
                      "fsize = fsize.substring(0,fsize.length-2);\n" +
                      "fsize = parseInt(fsize) + deltaF;\n" +
                      "fsize = Math.min(fsize,max);\n" +
                      "fsize = Math.max(fsize,min);\n" +
                      "fsize = fsize + unit;\n" +
                      "console.log('new size: '+fsize);\n" +
                          "$(element).animate({fontSize: fsize}, %d);\n" +
                      "}\n"+
                      "showElementAndUpdateFontSize('html', %d, %d, %d);", 0, (mFontSizeDelta * 2), MIN_FONT_SIZE, MAX_FONT_SIZE);
            
            view.loadUrl(js);
            
            try {
                // The default tag holds the position set by loadContentToView; if it was never
                // set, the cast or unboxing throws and the catch skips this block.
                int pageIdx = (Integer)view.getTag();
                RHPHtmlArticle article = mHtmlPage.getArticles().get(pageIdx);
                // When the finished URL is the article's own URI, the view's back history is
                // cleared so it starts at this article.
                if (article.getUri().equals(url)) {
                    view.clearHistory();
                }
                
                // If the activity reports an active audio item for this article, its guid goes to
                // the inherited onCurrentArticleChanged.
                P4PAudioItem activeAudioArticleItem = getHtmlActivity().getActiveAudioArticleItem(article);
                if (activeAudioArticleItem != null) {
                    this.onCurrentArticleChanged(activeAudioArticleItem.getGuid());
                }
            }catch (Throwable e){
                
            }
	        // Reached whether or not the try block failed; the finish event is posted after the
	        // inherited handling.
	        super.onPageFinished(view, url);
	        EV.post("eventWebViewLoadingFinished", view);
    	}
	    
	    @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            
            super.onPageStarted(view, url, favicon);
            // Set after the superclass call; onPageFinished resets it to false.
            view.setTag(R.id.htmlIsLoadingTagId, true);
            EV.post("eventWebViewLoadingStarted", view);
        }
	    
	    @Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    // The activity sees every link first; returning true stops the WebView from loading
		    // it, otherwise the inherited handling decides.
		    if (((HtmlActivity)getHtmlInterface().getHtmlReaderActivity()).handleUrl(url)){
		        return true;
		    }
			return super.shouldOverrideUrlLoading(view, url);
		}
	    
	    @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Only this error text, compared ignoring case, shows a dialog; other errors are left
            // to the superclass.
            if ("net::ERR_INTERNET_DISCONNECTED".equalsIgnoreCase(description)) {
                if (errorDialog == null) {
                    //show dialog
                    AlertDialog.Builder b = new AlertDialog.Builder(view.getContext());
                    b.setTitle(R.string.articleNoInternetTitle);
                    b.setMessage(R.string.articleNoInternetMessage);
                    b.setPositiveButton(R.string.OK, null);
                    errorDialog = b.create();
                }
                errorDialog.show();
            }
        }
	    
	}
	
	/**
	 * Upper clamp, in the page's own CSS unit, for the injected font script; MIN_FONT_SIZE below
	 * is the lower one.
	 */
	public static final int MAX_FONT_SIZE = 30;

    public static final int MIN_FONT_SIZE = 7;

    /**
     * Formats the issue date as day.month.year in sharePage's mail body.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

    protected String mDocName;

    /**
     * Stored step level, kept within -2..2 by incFontSize and decFontSize and persisted under
     * "htmlAvFontDelta"; the page-load script applies twice this value.
     */
    protected int mFontSizeDelta = 0; // [-2..2];

    protected String mGroupName;

    /**
     * Holds the group's full name; buildTrackingParams uses it as the second half of screen_class.
     */
    protected String mGroupTrackingCode;
    
    /**
     * Epoch millis when the current article was selected; Long.MIN_VALUE until the first
     * onPageSelected.
     */
    protected long mStartArticleReadDate;
	
	protected RHPHtmlPage mHtmlPage;

    /**
     * Copy of the page's articles taken in the constructor; getCurrArticle reads this copy, while
     * most other methods read mHtmlPage.getArticles() directly.
     */
    protected List<RHPHtmlArticle> mArticles;
    
    /**
     * Article whose reading time is being measured; onPageSelected sends its event before
     * replacing it.
     */
    protected RHPHtmlArticle timeTrackedEventArticle = null;

    /**
     * Static cache of "text_article" bookmarks shared by all adapter instances; isBookmarked fills
     * it on demand and setBookmark drops it so the next check reloads.
     */
    protected static List<CloudBookmark> mBookmarks;
	
	/**
	 * Names start as empty strings so that a missing group or document leaves "" rather than null
	 * in tracking. The group is found by the activity's group id, and the document by the
	 * activity's issue id within that group.
	 */
	public RHPArticleAdapter(HtmlInterface htmlInterface, RHPHtmlPage htmlPage) {
		super(htmlInterface, true);
		this.mStartArticleReadDate = Long.MIN_VALUE;
		this.mGroupTrackingCode = "";
		this.mDocName = "";
		this.mGroupName = "";
		this.mHtmlPage = htmlPage;
		mArticles = new ArrayList<RHPHtmlArticle>();
        mArticles.addAll(this.mHtmlPage.getArticles());
		// Restores the saved level, or 0 if none was stored.
		mFontSizeDelta = App.getPreferences().getInt("htmlAvFontDelta", 0);
		
		PdfGroup group = App.get().getState().getPdfPlaces().findGroupById(getHtmlInterface().getHtmlReaderActivity().getGroupId());
         mGroupTrackingCode = group != null ? group.getFullName() : "";
         mGroupName = group != null ? group.getName() : "";
        PdfDocument doc = group != null ? group.getDocumentById(getHtmlInterface().getHtmlReaderActivity().getIssueId()) : null;
        mDocName = doc != null ? doc.getName() : "";
	}
	
	/**
	 * screen_name prefers the kicker text and falls back to the title when the kicker is empty
	 * after stripping markup; screen_class joins the page title and group full name as "title :
	 * name". Returns null only for a null entry at pageIdx, and an index out of range throws.
	 */
	private Map<String, String> buildTrackingParams(int pageIdx) {
        RHPHtmlArticle article = mHtmlPage.getArticles().get(pageIdx);
        if (article == null)
            return null;

        // Html.fromHtml turns markup and entities into plain text before trimming.
        String ch = Html.fromHtml(article.getArticleTitle()).toString().trim();
        String sh = article.getPage().getTitle();
        String narrativecontent = Html.fromHtml(article.getKicker()).toString().trim();
        String paper_number = String.valueOf(article.getPage().mPageIdx);
        String id_item = "" + article.getUniqueId();
        String uc = mGroupTrackingCode;
        String publicationdate = GA_CONSTS.SDF.format(getHtmlActivity().getIssueReleaseDate());

        Map<String, String> trackParams = new HashMap<String, String>();
        trackParams.put("screen_name", narrativecontent.isEmpty() ? ch : narrativecontent);
        trackParams.put("screen_class", sh + " : " + uc);
        trackParams.put("contentGroup", ch);
        trackParams.put("contentId", id_item);
        trackParams.put("publishDate", publicationdate);
        trackParams.put("paper_number", paper_number);
        trackParams.put("paper_edition", mGroupName);
        trackParams.put("paper_name", mDocName);
        trackParams.put("paper_version", "html");
        return trackParams;
    }
	
	/**
	 * Inflates the article layout and sets up its WebView with JavaScript for the font script,
	 * pinch zoom without on-screen buttons, file access and a client bound to the hosting
	 * activity.
	 */
	@SuppressLint("SetJavaScriptEnabled")
    @Override
    protected View createAndConfigureView(ViewGroup container) {
        LayoutInflater layoutInflater = LayoutInflater.from(container.getContext());
        View view = layoutInflater.inflate(R.layout.html_reader_article_page, container, false);
        WebView webView = findWebView(view);
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setBuiltInZoomControls(true);
        ws.setDisplayZoomControls(false);
        ws.setAllowFileAccess(true);
        webView.setWebViewClient(new ArticleWebViewClient(getHtmlActivity(), webView));
        return view;
    }
	
	@Override
	public boolean decFontSize() {
	    // At level -2 nothing changes and false is returned. Otherwise the level drops by one and
	    // is committed, and every visible view runs the script with a fixed deltaF of -2 over 100
	    // ms, shifting the rendered size, e.g. 16px to 14px, within the bounds.
	    if (mFontSizeDelta <= -2)
	        return false;
		mFontSizeDelta -= 1;
		// commit() writes synchronously, so the new level is stored before the script runs.
		App.editPreferences().putInt("htmlAvFontDelta", mFontSizeDelta).commit();
        final String js =
                String.format("function showElementAndUpdateFontSize(element, deltaF, min, max)\n"+
                "{\n"+
                    "var fsize = $(\"html\").css(\"fontSize\");\n"+
                    "var unit = fsize.substring(fsize.length-2);\n" +
                    "fsize = fsize.substring(0,fsize.length-2);\n" +
                    "fsize = parseInt(fsize) + deltaF;\n" +
                    "fsize = Math.min(fsize,max);\n" +
                    "fsize = Math.max(fsize,min);\n" +
                    "fsize = fsize + unit;\n" +
                    "console.log('new size: '+fsize);\n" +
                        "$(element).animate({fontSize: fsize}, %d);\n" +
                "}\n"+
                "showElementAndUpdateFontSize('html', %d, %d, %d);", 100, -2, MIN_FONT_SIZE, MAX_FONT_SIZE);
        // Each visible page's view receives the script; pages loaded later apply the stored level
        // in onPageFinished instead.
        requestOpForVisibleViews(new ViewOp() {

            @Override
            public void doFor(VisibleView visibleView, boolean wasHiddenViewRestored) {
                WebView wv = findWebView(visibleView.getView());
                wv.loadUrl("javascript:" + js);
            }
        });
		return true;
	}
	
	// Removes the last path segment
    public String getArticleEventCleanPath(String url) {
        if (url == null) return "";
        Matcher m = Pattern.compile(".+?(?=\\/([^\\/]*?)$)").matcher(url);
        if (m.find())
            return m.group(0);
        else
            return "";
    }
    
    /**
     * Reads the copied list; any failure, such as an index out of range, yields null.
     */
    public RHPHtmlArticle getCurrArticle() {
        try {
            return mArticles.get(getCurrPageIdx());
        } catch (Throwable e) {
            return null;
        }  
    }
    
    public HtmlActivity getHtmlActivity() {
        // Assumes the reader activity is an HtmlActivity; any other type throws
        // ClassCastException.
        HtmlActivity activity = (HtmlActivity)getHtmlInterface().getHtmlReaderActivity();
        return activity;
    }
    
    public RHPHtmlPage getPage() {
        return mHtmlPage;
    }

    @Override
    public int getPageCount() {
        // Counts the page's live list, not the copy.
        return mHtmlPage.getArticles().size();
    }
    
    @Override
    public String getSpeechTextData(int pageIdx) {
        return mHtmlPage.getArticles().get(pageIdx).getSpeechTextData();
    }
    
    public RHPHtmlArticle getTimeTrackedEventArticle() {
        return timeTrackedEventArticle;
    }

    @Override
    public boolean incFontSize() {
        // Mirror of decFontSize: refuses at level 2, otherwise raises the level, commits it, and
        // runs the script with a fixed deltaF of +2, e.g. 16px to 18px.
        if (mFontSizeDelta >= 2)
            return false;
        mFontSizeDelta += 1;
        App.editPreferences().putInt("htmlAvFontDelta", mFontSizeDelta).commit();
        final String js =
                String.format("function showElementAndUpdateFontSize(element, deltaF, min, max)\n"+
                "{\n"+
                    "var fsize = $(\"html\").css(\"fontSize\");\n"+
                    "var unit = fsize.substring(fsize.length-2);\n" +
                    "fsize = fsize.substring(0,fsize.length-2);\n" +
                    "fsize = parseInt(fsize) + deltaF;\n" +
                    "fsize = Math.min(fsize,max);\n" +
                    "fsize = Math.max(fsize,min);\n" +
                    "fsize = fsize + unit;\n" +
                    "console.log('new size: '+fsize);\n" +
                        "$(element).animate({fontSize: fsize}, %d);\n" +
                "}\n"+
                "showElementAndUpdateFontSize('html', %d, %d, %d);", 100, 2, MIN_FONT_SIZE, MAX_FONT_SIZE);
        // Same visible-view dispatch as decFontSize.
        requestOpForVisibleViews(new ViewOp() {
            
            @Override
            public void doFor(VisibleView visibleView, boolean wasHiddenViewRestored) {
                WebView wv = findWebView(visibleView.getView());
                wv.loadUrl("javascript:" + js);
            }
        });
        return true;
    }

    @Override
    public boolean isBookmarked(int pageIdx) {
        HtmlReaderActivity htmlReaderActivity = getHtmlInterface().getHtmlReaderActivity();
        // On first use, loads the issue's bookmarks and removes every one whose type is not
        // "text_article".
        if (mBookmarks == null) {
            mBookmarks = CloudBookmarksManager.get().getBookmarksForPdf(htmlReaderActivity.getIssueId());
            for (Iterator<CloudBookmark> itBookmark = mBookmarks.iterator(); itBookmark.hasNext();) {
                CloudBookmark bookmark = itBookmark.next();
                if (!bookmark.getType().equals("text_article")) {
                    itBookmark.remove();
                }
            }
        }
        if (mBookmarks == null)
            return false;
        
        RHPHtmlArticle article = mHtmlPage.getArticles().get(pageIdx);
        // A page counts as bookmarked when any cached bookmark's article id equals this article's
        // id.
        for (int i = 0; i < mBookmarks.size(); i++) {
            CloudBookmark bookmark = mBookmarks.get(i);
            if (article.getId().equals(bookmark.getArticleId()))
                return true;
        }
        return false;
    }
    
    @Override
    protected void loadContentToView(View view, int position) {
        WebView webView = findWebView(view);
        // When the page isn't ready, the page object is stored in a tag as a marker and nothing
        // loads; a reload, such as the one ppdPagePdfReady requests, must call this again.
        if (mHtmlPage.isReadyToLoad()) {
            webView.setTag(R.id.htmlWasNotReadyToLoadTagId, null);
        } else {
            webView.setTag(R.id.htmlWasNotReadyToLoadTagId, mHtmlPage);
            return;
        }
        RHPHtmlArticle article = mHtmlPage.getArticles().get(position);
        // Adds the font style to the article's HTML file before the WebView loads it.
        HtmlActivity.addDroidFontsStyle(article.getHtmlFile());
        webView.loadUrl(article.getUri());
        // The position tag lets onPageFinished find the article for this view.
        webView.setTag(position);
    }

    @Override
    public void onLoopBack(boolean wasLoopingOn) {
        // At either end of the pager the reader is closed via onBackPressed unless looping was on.
        if (!wasLoopingOn) {
            getHtmlInterface().getHtmlReaderActivity().onBackPressed();
        }
    }

    @Override
    public void onLoopForward(boolean wasLoopingOn) {
        if (!wasLoopingOn) {
            getHtmlInterface().getHtmlReaderActivity().onBackPressed();
        }
    }
    
    @Override
    public void onPageSelected(int position) {
        // The previous article's time event is sent before timeTrackedEventArticle and the start
        // time are replaced. The current article is captured before the superclass call, and the
        // start time is reset last.
        if (this.timeTrackedEventArticle != null) {
            this.sendTimeTrackingEvent();
        }
        this.timeTrackedEventArticle = this.getCurrArticle();
        super.onPageSelected(position);
        // Posts the unique id of the article at the current index.
        EV.post("htmlReaderItemSelected", mHtmlPage.getArticles().get(getCurrPageIdx()).getUniqueId());
        mStartArticleReadDate = System.currentTimeMillis();
    }
    
    @Override
    public void ppdPagePdfReady(int groupId, int docId, boolean[] readyFlags) {
        // Reloads only when the ready document id equals this page's index.
        if (docId == mHtmlPage.getPageIdx()) {
            requestReloadVisiblePages();
        }
    }
    
    @Override
    public boolean printPage(int pageIdx) {
        try {
            // The printed content is the currently shown view, while pageIdx picks the file name
            // and the tracking event.
            WebView currWebView = WebViewBasePagerAdapter.findWebView(getCurrentView());
            RHPHtmlArticle article = this.mHtmlPage.getArticles().get(pageIdx);
            String pdfFileName = article.getArticleTitle();
            // The name is the title, then the vorspann, then a fixed fallback. It is cut to 50
            // characters, stripped of newlines and has spaces turned into underscores, e.g.
            // "Council votes\n" becomes "Council_votes".
            if (pdfFileName == null || pdfFileName.length() == 0) {
                pdfFileName = article.getArticleVorspann();
            }
            if (pdfFileName == null || pdfFileName.length() == 0) {
                pdfFileName = "DAILY_GAZETTE_article";
            } else {
                pdfFileName = pdfFileName.substring(0, Math.min(pdfFileName.length(), 50));
            }
            pdfFileName = pdfFileName.replace("\n", "").trim().replace(" ", "_").trim();
            PrintUtils.printHTMLContent(pdfFileName, getHtmlInterface().getHtmlReaderActivity(), currWebView);
            
            // Tracking runs only after printing returns; any exception returns false and skips it.
            trackPrint(pageIdx);
            return true;
        } catch (Throwable e) {
        }
        return false;
    }

    @Override
    public boolean printPageEnabled(int pageIdx) {
        return PrintUtils.isPrintingAvailable();
    }
    
    public void sendTimeTrackingEvent() {

        // Falls back to the current article when none is being timed.
        RHPHtmlArticle article =  this.getTimeTrackedEventArticle();
        if ( null == article ) {
            article = this.getCurrArticle();
        }
        try {
            String title = article.getHeadline();
            // Articles without a headline send no event.
            if (null == title || title.isEmpty())
                return;
            String pdfId = "" + this.getHtmlActivity().getIssueId();
            String pageId = article.getId();
            String path = article.getPath();
            String cleanPath = this.getArticleEventCleanPath(path);
            // The title becomes "headline;path" with the last path segment dropped.
            title +=";"+cleanPath;
            String sh = this.getPage().getTitle().toUpperCase();
            // dtg is the start time in seconds and ts the elapsed millis: started at 1,000,000 ms
            // and sent at 1,045,000 ms gives "1000" and "45000". Any exception below is swallowed.
            String dtg  = String.valueOf((new Date(this.mStartArticleReadDate).getTime()) / 1000);
            
            Long tsLong = System.currentTimeMillis();
            long timeSpent = tsLong - this.mStartArticleReadDate;
            String ts = timeSpent + "";
            String np = "1";
            P4PLifeTracker.get().trackEvent("open_article", pageId, Integer.valueOf(pdfId), sh, title, Long.valueOf(dtg), ts, Integer.valueOf(np));
        }catch (Throwable e){}
    }
    
    @Override
    public void setBookmark(int pageIdx, boolean put) {
        // Drops the cache so the next isBookmarked call reloads from the manager.
        mBookmarks = null;
        HtmlReaderActivity htmlReaderActivity = getHtmlInterface().getHtmlReaderActivity();
        int issueId = htmlReaderActivity.getIssueId();
        int pdfId = htmlReaderActivity.getGroupId();
        Date gmtReleaseDate = htmlReaderActivity.getIssueReleaseDate();
        
        RHPHtmlArticle article = mHtmlPage.getArticles().get(pageIdx);
        // Stores title and text as JSON with the issue id, the group id held in pdfId, the release
        // date, the page index and the article id; tracking follows only if the save doesn't
        // throw.
        if (put) {
            try {
                JSONObject content = new JSONObject();
                content.put("title", article.getArticleTitle());
                content.put("text", article.getArticleText());
                CloudBookmarksManager.get().setArticleBookmark(issueId, pdfId, gmtReleaseDate, mHtmlPage.getPageIdx(), article.getId(), content.toString());
                trackBookmark(pageIdx);
            } catch (Throwable e) {
            }
            
        } else {
            CloudBookmarksManager.get().unsetArticleBookmark(issueId, article.getId());
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // After the pager settles the primary item, the activity is told which WebView is current.
        super.setPrimaryItem(container, position, object);
        WebView webView = findWebView(getCurrentView());
        ((HtmlActivity)(getHtmlInterface().getHtmlReaderActivity())).postWebViewChanged(webView);
    }

    @Override
    public boolean sharePage(int pageIdx) {
        try {
            // The body joins title, two <br/> breaks, vorspann and text, skipping null parts.
            RHPHtmlArticle article = mHtmlPage.getArticles().get(pageIdx);
            String title = TextUtils.removeHtmlTags(article.getArticleTitle());
            String vorspann = TextUtils.removeHtmlTags(article.getArticleVorspann());
            String text = TextUtils.removeHtmlTagsReplacingSpanTagsWithLinebreak(article.getArticleText());
            String shareText = "";
            if (title != null)
                shareText += title + "<br/><br/>";
            if (vorspann != null)
                shareText += vorspann;
            if (text != null)
                shareText += text;
            // add some additional information:
            String groupName = App.get().getState().getPdfPlaces().findGroupById(getHtmlInterface().getHtmlReaderActivity().getGroupId()).getName();
            String date = dateFormat.format(getHtmlInterface().getHtmlReaderActivity().getIssueReleaseDate());
            String groupDesc = getHtmlInterface().getHtmlReaderActivity().getString(R.string.avShareMailBodyPdfGroupTemplate, groupName, date);
            String mailSubject = getHtmlInterface().getHtmlReaderActivity().getString(R.string.avShareSubjectFormat, title);
            String mailBody2 = getHtmlInterface().getHtmlReaderActivity().getString(R.string.avShareMailBodyTemplate2, groupDesc, shareText);
            ShareUtil.sharePlainTextViaMail(getHtmlInterface().getHtmlReaderActivity(), mailSubject, mailBody2, mailBody2);
            trackShare(pageIdx);
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }
    
    public void trackAudioStartStop(int pageIdx) {
        // Each track method sends one named event with the parameters built for pageIdx; the names
        // are article_play_start, favorit, print and share.
        GA.trackEvent("article_play_start", buildTrackingParams(pageIdx));
    }

    public void trackBookmark(int pageIdx) {
        GA.trackEvent("favorit", buildTrackingParams(pageIdx));
    }

    public void trackPrint(int pageIdx) {
        GA.trackEvent("print", buildTrackingParams(pageIdx));
    }

    public void trackShare(int pageIdx) {
        GA.trackEvent("share", buildTrackingParams(pageIdx));
    }
	
	

    @Override
    public boolean uiEvent(String evId, Object sender) {
        return false;
    }

    @Override
    public boolean bookmarksEnabled(int pageIdx) {
        return true;
    }

    @Override
    public boolean fontSizeAdjustEnabled(int pageIdx) {
        return true;
    }

    @Override
    public int getFontSizeAdjustCurrLvl() {
        return 0;
    }

    @Override
    public int getFontSizeAdjustLvlCount() {
        return 0;
    }

    @Override
    public boolean sharePageEnabled(int pageIdx) {
        return true;
    }

    @Override
    public boolean speechEnabled(int pageIdx) {
        return true;
    }
}
