/*
 * Pager adapter that shows each page of a list in its own WebView, with one holder per page view
 * and one WebViewClient shared by all of them. createAndConfigureView builds the view and tags
 * both the layout and the WebView with the holder. loadContentToView fills the view either with a
 * supplements overview page or with a regular page, and a regular page loads only once it reports
 * it is ready. The client reads the holder back from the view tag to toggle the loading indicator,
 * to turn taps on article links into a pushed article adapter, and to record failed loads under
 * the same not-ready tag. ppdPagePdfReady reloads the current view when its page becomes ready.
 */
package de.brimenex.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.obnomex.events.EV;
import com.obnomex.html.HtmlInterface;
import com.obnomex.html.WebViewBasePagerAdapter;

import de.brimenex.android.events.EventRequestInAppWebView;

import java.util.List;
import java.util.Map;

public class RHPPageAdapter extends WebViewBasePagerAdapter {

    protected PageWebViewClient mWebViewClient;
    protected List<RHPHtmlPage> mPages;

    /**
     * Per-view state: goBackPending and pendingUrl decide when onPageFinished clears history, so
     * back navigation stays within one page's own link trail.
     */
    public class PageViewHolder
    {
        WebView webView;
        View loadingView;
        RHPHtmlPage page;
        boolean goBackPending = false;
        String pendingUrl;

        public boolean canGoBack()
        {
            return webView.canGoBack();
        }

        /**
         * Stops the current load before stepping back, then shows the WebView again a second
         * later, because onReceivedError may have hidden it.
         */
        public void goBack()
        {
            if(canGoBack())
            {
                webView.stopLoading();

                webView.goBack();

                // The null check runs on the delayed callback because the field can change between
                // posting and running.
                webView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(webView!=null)
                        {
                            webView.setVisibility(View.VISIBLE);
                        }
                    }
                }, 1000);
            }
        }

        /**
         * Records the target before the load starts so onPageFinished can tell when it arrives;
         * the load itself is posted to the view's queue while visibility changes at once.
         */
        public void loadUrl(String url)
        {
            pendingUrl = url;

            webView.post(() -> {
                webView.loadUrl(url);
            });

            webView.setVisibility(View.VISIBLE);
        }

        /**
         * Once a fresh page has been requested, the next finished load, or any load that reaches
         * pendingUrl, clears history, so the loaded page becomes the first entry in the back
         * stack.
         */
        public void onPageFinished(String originalUrl, String url)
        {
            //if the url we intended to load was reached, we can reset
            if(goBackPending || url.equals(pendingUrl))
            {
                goBackPending = false;
                webView.clearHistory();
            }
        }

        /**
         * Arms the history reset for the next finished load and drops the previous page's entries
         * right away.
         */
        public void resetGoBack() //when loading a new page! not when going backwards
        {
            goBackPending = true;
            webView.clearHistory();
        }
    }

    /**
     * One instance serves every page's WebView; each callback finds its holder through
     * view.getTag(), which createAndConfigureView sets.
     */
    class PageWebViewClient extends WebViewClient
    {
        /**
         * Built lazily and kept, so repeated disconnect errors on any page reuse a single dialog.
         */
        AlertDialog noInternetDialog;

        @Override
        public void onPageFinished(WebView view, String url) {
            view.setTag(R.id.htmlIsLoadingTagId, false);
            PageViewHolder vh = (PageViewHolder)view.getTag();
            vh.onPageFinished(view.getOriginalUrl(), url);

            vh.loadingView.setVisibility(View.INVISIBLE);
            EV.post("eventWebViewLoadingFinished", view);

            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            view.setTag(R.id.htmlIsLoadingTagId, true);
            PageViewHolder vh = (PageViewHolder)view.getTag();
            vh.loadingView.setVisibility(View.VISIBLE);

            EV.post("eventWebViewLoadingStarted", view);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            // Only this exact description (compared ignoring case) hides the view and shows the
            // dialog; other errors fall through to the marking below.
            if ("net::ERR_INTERNET_DISCONNECTED".equalsIgnoreCase(description)) {
                view.setVisibility(View.INVISIBLE);
                if (noInternetDialog == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                    builder.setTitle(R.string.articleNoInternetTitle);
                    builder.setMessage(R.string.articleNoInternetMessage);
                    builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {}
                    });
                    // Not cancelable, so the user has to dismiss the dialog with its button.
                    builder.setCancelable(false);
                    noInternetDialog = builder.create();
                }
                noInternetDialog.show();
            }
            super.onReceivedError(view, errorCode, description, failingUrl);

            PageViewHolder pvh = (PageViewHolder)view.getTag();
            // Stores the failed page under the tag that loadContentToView sets for pages that were
            // not ready, so a failed load is marked the same way.
            view.setTag(R.id.htmlWasNotReadyToLoadTagId, pvh.page);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            PageViewHolder pvh = (PageViewHolder)view.getTag();

            // Empty means a regular page: loadContentToView clears the usage tag for regular pages
            // and sets it only for overview pages.
            String webViewUsage = "";

            if(pvh.webView.getTag(R.id.htmlSupplementsOverviewTagId)!=null && pvh.webView.getTag(R.id.htmlSupplementsOverviewTagId) instanceof String)
                webViewUsage = (String)pvh.webView.getTag(R.id.htmlSupplementsOverviewTagId);

            if(webViewUsage.isEmpty())
            {
                for (int i=0 ; i<pvh.page.getArticles().size() ; i++)
                {
                    // Matching is by suffix, so an absolute URL ending with an article's relative
                    // path opens that article; the first match in list order wins.
                    if(url.endsWith(((RHPHtmlPage.RHPHtmlArticle) pvh.page.getArticles().get(i)).getPath()))
                    {
                        RHPArticleAdapter mArticleAdapter = new RHPArticleAdapter(
                                RHPPageAdapter.this.getHtmlInterface(), pvh.page);
                        // Opens a new pager over this page's articles, positioned at the matched
                        // article index.
                        RHPPageAdapter.this.getHtmlInterface().getHtmlReaderActivity().pushPagerAdapter(mArticleAdapter, i);
                        ((HtmlActivity)RHPPageAdapter.this.getHtmlInterface().getHtmlReaderActivity()).closeInhaltIfNotLocked();
                        return true;
                    }
                }

                // A tap on a full-page ad that matched no article is tracked, then handled like
                // any other URL below.
                if(pvh.page instanceof RHPHtmlAdPage)
                {
                    //TRACK ANZEIGENCLICKS
                    Map<String, String> trackingData = ((RHPHtmlAdPage) pvh.page).getTrackingData();
                    GA.trackEvent("Fullpage_ad_click", trackingData);
                }
            }
            else if("prospekte_overview_tag".equalsIgnoreCase(webViewUsage))
            {
                // Overview links never navigate inside this WebView; they are posted as an in-app
                // web view request instead.
                EV.post(EventRequestInAppWebView.EV_NAME, new EventRequestInAppWebView(url, false));
                return true;
            }

            //let the activity handle the URL first
            boolean shouldOverride = ((HtmlActivity)RHPPageAdapter.this.getHtmlInterface().getHtmlReaderActivity()).handleUrl(url);
            if(shouldOverride)
                return true;

            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    public RHPPageAdapter(HtmlInterface aHtmlInterface, List<RHPHtmlPage> pages) {
        super(aHtmlInterface, false);

        mPages = pages;
        mWebViewClient = new PageWebViewClient();
    }

    /**
     * Inflates one page view and tags the holder on both the layout and the WebView, because the
     * adapter looks it up from the layout and the client looks it up from the WebView.
     */
    @Override
    protected View createAndConfigureView(ViewGroup container) {
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        View layout = inflater.inflate(R.layout.html_reader_page, container, false);

        PageViewHolder vh = new PageViewHolder();
        vh.webView = (WebView) layout.findViewById(R.id.htmlPageWebView);
        vh.webView.setWebViewClient(mWebViewClient);
        vh.webView.getSettings().setJavaScriptEnabled(true);
        vh.webView.getSettings().setBuiltInZoomControls(true);
        vh.webView.getSettings().setDisplayZoomControls(false);
        // File access is enabled because regular pages are loaded from local HTML files.
        vh.webView.getSettings().setAllowFileAccess(true);

        vh.loadingView = layout.findViewById(R.id.htmlPageLoading);
        vh.loadingView.setVisibility(View.VISIBLE);

        layout.setTag(vh);
        vh.webView.setTag(vh);

        return layout;
    }

    @Override
    public int getPageCount() {
        return mPages.size();
    }

    /**
     * Recycled views can arrive holding another page, so the regular branch resets margins, the
     * usage tag, the running load and history before loading.
     */
    @Override
    protected void loadContentToView(View view, int position) {
        RHPHtmlPage page = mPages.get(position);
        PageViewHolder vh = (PageViewHolder)view.getTag();

        if(page instanceof RHPHtmlProspekteOverviewPage)
        {
            RHPHtmlProspekteOverviewPage p = (RHPHtmlProspekteOverviewPage)page;
            //enables an interrupt for the not so very static subscriptions overview htmls
            vh.webView.setTag(R.id.htmlSupplementsOverviewTagId, "prospekte_overview_tag");
            // The overview branch loads directly, bypassing the holder, so pendingUrl, page and
            // history tracking are not updated.
            vh.webView.loadUrl(p.getUri());
        }
        else {
            //restore layout
            if (vh.webView.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)vh.webView.getLayoutParams();
                if (params.leftMargin != 0 || params.rightMargin != 0) {
                    params.leftMargin = 0;
                    params.rightMargin = 0;
                    vh.webView.setLayoutParams(params);
                }
            }
            HtmlActivity.addDroidFontsStyle(page.getHtmlFile());

            vh.loadingView.setVisibility(View.VISIBLE);

            vh.page = page;
            vh.webView.setTag(R.id.htmlSupplementsOverviewTagId, null);
            vh.webView.stopLoading();
            vh.resetGoBack();
            // A page that is not ready only gets marked; it is loaded when ppdPagePdfReady calls
            // this method again for the current position.
            if (page.isReadyToLoad()) {
                vh.webView.setTag(R.id.htmlWasNotReadyToLoadTagId, null);
                vh.loadUrl(page.getUri());
            } else {
                vh.webView.setTag(R.id.htmlWasNotReadyToLoadTagId, page);
            }
        }
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        EV.post("htmlReaderItemSelected", mPages.get(position).getUniqueId());
    }

    @Override
    public void ppdPagePdfReady(int aRepaintViewForPageIdx, int aPdfReadyForRawPageIdx, boolean[] pdfReadyForIndices) {
        if(aPdfReadyForRawPageIdx == getCurrPageIdx())
        {
            loadContentToView(getCurrentView(), getCurrPageIdx());
        }
    }

    /**
     * After the base class picks the primary item, the activity is given the WebView found in the
     * current view.
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        WebView wv = WebViewBasePagerAdapter.findWebView(getCurrentView());
        ((HtmlActivity)getHtmlInterface().getHtmlReaderActivity()).postWebViewChanged(wv);
    }
}
