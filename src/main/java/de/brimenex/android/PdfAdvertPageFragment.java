/*
 * Shows one full-page advert inside a paged PDF reader as a WebView page loaded from the "pageUrl"
 * argument. onCreate finds the cached ad whose path is contained in that URL, and its tracking
 * data is sent when the page is selected and on each link tap. Links may be claimed by the reader
 * activity. Once the user has navigated inside the ad, a bottom bar with a back button appears and
 * the WebView gets a bottom margin equal to the bar height.
 */
package de.brimenex.android;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.obnomex.pdf.engine.PageFragment;

import de.brimenex.android.c1sdk.C1;

import java.util.ArrayList;

public class PdfAdvertPageFragment extends PageFragment implements View.OnClickListener {

    public static final String ARG_URL = "pageUrl";

    protected int mPosition;
    protected PdfActivity.Ad mAd;
    protected String mUrl;
    protected WebView mWebView;
    protected View mWebViewBackBtn;
    protected View mBottomBarView;
    /**
     * The inflated params with no bar, and a copy of them with a bottom margin equal to the bar
     * height.
     */
    protected FrameLayout.LayoutParams mLpBottomBarHidden;
    protected FrameLayout.LayoutParams mLpBottomBarVisible;

    protected WebViewClient mWebViewlient = new WebViewClient() {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            setupBackBtnVisibility();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            setupBackBtnVisibility();
        }

        // Each link tap is tracked first; returning false lets the WebView load the URL itself
        // unless the reader activity handles it.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            if (mAd != null && mAd.getTrackingData() != null)
                GA.trackEvent("Fullpage_ad_click", mAd.getTrackingData());

            if (PdfActivity.get().handleUrl(url))
                return true;

            return false;
        }
    };


    @Override
    public void onClick(View v) {
        if (v == mWebViewBackBtn) {
            if (mWebView.canGoBack())
                mWebView.goBack();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPosition = getArguments().getInt("pageFragmentIdx");
        mUrl = getArguments().getString(ARG_URL);
        if (mUrl != null && PdfActivity.get() != null && PdfActivity.get().getAds() != null) {

            PdfActivity.AdCache ads = PdfActivity.get().getAds();
            // Iterates a snapshot of the ad list, skipping null entries; the first ad whose path
            // is a substring of the URL wins, and with no match mAd stays null.
            for (PdfActivity.Ad ad : new ArrayList<>(ads.list)) {
                if(ad == null) continue;
                if (mUrl.contains(ad.getPath())) {
                    mAd = ad;
                    break;
                }
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.pdf_advert_page, container, false);

        // Web view
        mWebView = (WebView) v.findViewById(R.id.pdfReaderAdPageWebView);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.setWebViewClient(mWebViewlient);
        // Clearing the history makes canGoBack start false, so the bar stays hidden on the first
        // page.
        mWebView.clearHistory();

        // Bottom bar
        mBottomBarView = v.findViewById(R.id.bottomBar);
        if (mBottomBarView != null)
            mBottomBarView.setVisibility(View.GONE);
        mWebViewBackBtn = v.findViewById(R.id.webViewBackBtn);
        if (mWebViewBackBtn != null)
            mWebViewBackBtn.setOnClickListener(this);

        // Layout
        mLpBottomBarHidden = (FrameLayout.LayoutParams) mWebView.getLayoutParams();
        mLpBottomBarVisible = new FrameLayout.LayoutParams((ViewGroup.LayoutParams) mLpBottomBarHidden);
        mLpBottomBarVisible.setMargins(0,
                0,
                0,
                getResources().getDimensionPixelOffset(R.dimen.htmlReaderBottomBarHeight));

        // Open url
        mWebView.post(() -> mWebView.loadUrl(mUrl));

        return v;
    }

    /**
     * Runs on every page start and finish; canGoBack alone decides both the bar's visibility and
     * which layout params the WebView uses.
     */
    protected void setupBackBtnVisibility() {
        if (mWebView.canGoBack()) {
            mBottomBarView.setVisibility(View.VISIBLE);
            mWebView.setLayoutParams(mLpBottomBarVisible);
        } else {
            mBottomBarView.setVisibility(View.GONE);
            mWebView.setLayoutParams(mLpBottomBarHidden);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // C1
        try {
            C1.get().trackEvent("RE_Anzeige PDF",
                    C1.C1DocType.Ad,
                    null,
                    PdfActivity.get().isFreeIssue,
                    null,
                    null,
                    null);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onSelected(PageFragment prevPage) {
        super.onSelected(prevPage);
        if (mAd != null && mAd.getTrackingData() != null)
            GA.trackEvent("Fullpage_ad", mAd.getTrackingData());
    }
}
