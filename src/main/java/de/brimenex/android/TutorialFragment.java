package de.brimenex.android;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PWebViewClient;
import com.obnomex.util.WebTextCache;

import de.brimenex.android.c1sdk.C1;
import de.brimenex.android.cmp.CMP;

public class TutorialFragment extends RHPFragment implements View.OnClickListener, WebTextCache.Callback {

    WebView webView;
    View progressBar;
    String tutorialUrl;
    /**
     * Chooses the onboarding buttons over the close button; read in onCreateView.
     */
    protected boolean mIsBoarding = false;
    protected View mCloseBtn;
    protected View mBoardingNextBtn;
    protected View mBoardingPrevBtn;
    /**
     * Last link URL with CMP data added; restored in onCreate and used by onCreateView in place of
     * tutorialUrl.
     */
    String loadedUrl = null;

    WebViewClient webViewClient = new P4PWebViewClient() {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.equalsIgnoreCase("close://")) {
                if (mIsBoarding) {
                    mBoardingNextBtn.performClick();
                } else {
                    mCloseBtn.performClick();
                }
                return true;
            } else {
                progressBar.setVisibility(View.VISIBLE);
                // The stored URL carries CMP data, while the cache request below uses the plain
                // URL.
                loadedUrl = url;
                loadedUrl = CMP.get().setupUrlWithCMPData(loadedUrl);
                WebTextCache.get().get(url, TutorialFragment.this);
                // Returning false lets the web view load the URL itself as well.
                return false;
            }
        }
    };

    /**
     * Returns this for chaining; a saved state restored in onCreate overrides the flag.
     */
    public TutorialFragment setBoardingMode(boolean isBoarding) {
        mIsBoarding = isBoarding;
        return this;
    }

    @Override
    public void onClick(View v) {
        if (v == mCloseBtn || v == mBoardingNextBtn) {
            // Close and next both hide the fullscreen fragment and clear the back stack, so the
            // tutorial does not remain on it.
            getMainActivity().hideFullscreenFragment();
            getMainActivity().clearBackStack();
            if (mIsBoarding) {
                GA.legacyTrackEvent("Tutorial überspringen", "Onboarding", null);
            } else {
                GA.legacyTrackEvent("Tutorial überspringen", "Einstellungen", null);
            }

            // Only the onboarding next button starts the trial subscription check and shows the
            // messages held back during the onboarding.
            if (v == mBoardingNextBtn) {
                RHPApp.get().trialAboCheck();
                App.get().getCurrActivity().layoutShowNewInappMessages(null);
                App.get().getCurrActivity().layoutShowNewHelloMessages(null);
            }
        } else if (v == mBoardingPrevBtn) {
            // Previous goes back to the push settings screen.
            getMainActivity().showPushSettings(true);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            mIsBoarding = savedInstanceState.getBoolean("mIsBoarding", false);
            loadedUrl = savedInstanceState.getString("mCurrentlyLoadedUrl");
        }

        // Start URL comes from the main JSON's TutorialUrl parameter, with CMP data added.
        tutorialUrl = RHPApp.get().getState().getMainJSON().getParameter("TutorialUrl");

        tutorialUrl = CMP.get().setupUrlWithCMPData(tutorialUrl);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tutorial_fragment, container, false);
        mCloseBtn = rootView.findViewById(R.id.closeBtn);
        mBoardingNextBtn = rootView.findViewById(R.id.tutorial_btn_next);
        mBoardingPrevBtn = rootView.findViewById(R.id.tutorial_btn_prev);
        // Onboarding shows next and previous and hides close, otherwise the reverse; only the
        // visible buttons get this listener.
        if (mIsBoarding) {
            mCloseBtn.setVisibility(View.INVISIBLE);
            mBoardingNextBtn.setVisibility(View.VISIBLE);
            mBoardingPrevBtn.setVisibility(View.VISIBLE);
            mBoardingNextBtn.setOnClickListener(this);
            mBoardingPrevBtn.setOnClickListener(this);
        } else {
            mCloseBtn.setOnClickListener(this);
            mCloseBtn.setVisibility(View.VISIBLE);
            mBoardingNextBtn.setVisibility(View.INVISIBLE);
            mBoardingPrevBtn.setVisibility(View.INVISIBLE);
        }
        progressBar = rootView.findViewById(R.id.webViewProgressBar);
        webView = ((WebView) rootView.findViewById(R.id.tutorialWebView));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.setWebViewClient(webViewClient);

        // Text returned at once is loaded here; the cache is also given this fragment as its
        // callback for onWebTextCacheLoaded.
        String text = WebTextCache.get().get(loadedUrl == null ? tutorialUrl : loadedUrl, this);
        if (text != null) {
            // Loaded as data with no base URL, so relative links in the text have no base to
            // resolve against.
            webView.loadDataWithBaseURL(null, text, "text/html; charset=utf-8", "utf-8", null);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mIsBoarding) {
            GA.trackScreen("OB_Tutorial", getActivity());
            C1.get().trackEvent("OB_Tutorial", C1.C1DocType.Settings, null);
        } else {
            GA.trackScreen("NA_Einstellungen_Tutorial", getActivity());
            C1.get().trackEvent("NA_Einstellungen_Tutorial", C1.C1DocType.Settings, null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("mIsBoarding", mIsBoarding);
        // Saved so that a recreated fragment reopens the last link instead of the start page.
        outState.putString("mCurrentlyLoadedUrl", loadedUrl);
    }

    @Override
    public void onWebTextCacheLoaded(String url, final String html) {
        // runOnUiThread keeps the web view calls on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (html != null) {
                    html.replace('\n', ' ').replace('\t', ' ').replace('\r', ' ');
                    webView.loadDataWithBaseURL(null, html, "text/html; charset=utf-8", "utf-8", null);
                    // Schedules a redraw of the web view one second later.
                    webView.postInvalidateDelayed(1000L);
                }
            }
        });
    }
}
