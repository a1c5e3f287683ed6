/*
 * Shows one URL from the fragment arguments in an in-app web view dialog with zoom, JavaScript and
 * a JavaScript bridge named WeekliWebInterface. onCreateView reads the URL and the history flag
 * and finds the views. onStart loads the URL when there is network and nothing has been loaded
 * yet. PageClient toggles the progress bar and the back-navigation bar as pages start and finish.
 * Back presses step through page history unless the page asked to close or the current URL is on
 * the widget host.
 */
package de.brimenex.android;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

import com.obnomex.p4p.Settings;

public class WeekliWebViewFragment extends InappWebViewDialogFragment {

    public static final String TAG = WeekliWebViewFragment.class.getSimpleName();

    protected PageClient mWeekliWebViewClient;
    protected WebInterface mWeekliWebViewInterface;
    /**
     * Set by the JavaScript bridge so that the next back press closes the dialog instead of going
     * back in page history.
     */
    protected boolean mForceClose = false;

    /**
     * Its methods are callable from page JavaScript under the bridge name. They run off the UI
     * thread, hence runOnUiThread.
     */
    class WebInterface {
        @JavascriptInterface
        public void closeDocumentViewer() {
            // mForceClose is set before back is triggered, so handleBackPressed skips the history
            // step and falls through to the parent.
            getActivity().runOnUiThread(() -> {
                mForceClose = true;
                getActivity().onBackPressed();
            });
        }
    }

    @Override
    public boolean handleBackPressed() {
        // Steps back in page history only when the dialog is not forced to close, a URL is loaded
        // and it is not on the widget host. Otherwise, or when there is no history, the parent
        // handles back.
        if (!mForceClose && webView != null && webView.getUrl() != null && !webView.getUrl().contains("app-widget.example")) {
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }
        return super.handleBackPressed();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // getArguments is dereferenced directly, so the fragment needs arguments. argUrl defaults
        // to empty and webHistoryEnabled defaults to true.
        View contentView = inflater.inflate(R.layout.weekli_webview_fragment, container, false);

        //region get url
        currentUrl = getArguments().getString("argUrl", "");
        //endregion

        //region get web history enabled
        webHistoryEnabled = getArguments().getBoolean("webHistoryEnabled", true);
        //endregion

        //region views
        bottomBar = contentView.findViewById(R.id.bottomBar);
        // The bottom bar starts hidden; PageClient shows it once there is back history.
        bottomBar.setVisibility(View.GONE);
        webViewBackButton = contentView.findViewById(R.id.webViewBackBtn);
        webViewBackButton.setOnClickListener(this);
        errorText = contentView.findViewById(R.id.errorText);
        // Both error texts start invisible; onStart reveals the no-network one.
        errorText.setVisibility(View.INVISIBLE);
        errorNoNetworkText = contentView.findViewById(R.id.errorNoNetworkText);
        errorNoNetworkText.setVisibility(View.INVISIBLE);
        closeButton = contentView.findViewById(R.id.closeBtn);
        closeButton.setOnClickListener(this);

        progressBar = contentView.findViewById(R.id.webViewProgressBar);

        webView = contentView.findViewById(R.id.webView);
        // Calls the override below, which installs PageClient and the bridge.
        setupWebView(webView);
        //endregion

        return contentView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Without network only the message is shown and nothing loads. The URL is loaded only
        // while the WebView has none, so a restart does not reload the current page.
        if (!Settings.hasNetwork()) {
            errorNoNetworkText.setVisibility(View.VISIBLE);
        } else if (webView.getUrl() == null) {
            //load url
            webView.post(() -> webView.loadUrl(
                    currentUrl
            ));
        }
    }

    /**
     * Zoom works by pinch with no on-screen controls. The bridge object is created first and
     * registered after the client is set.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void setupWebView(WebView webView) {
        mWeekliWebViewInterface = new WebInterface();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setAllowFileAccess(true);

        mWeekliWebViewClient = new PageClient();
        webView.setWebViewClient(mWeekliWebViewClient);
        webView.addJavascriptInterface(mWeekliWebViewInterface, "WeekliWebInterface");
    }


    /**
     * Both callbacks use the same rule for the bottom bar: it is visible only when there is back
     * history, history is enabled and the current URL is not the tutorial URL.
     */
    class PageClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.INVISIBLE);

            if (view.canGoBack() && !currentUrl.equals(tutorialUrl) && webHistoryEnabled) {
                bottomBar.setVisibility(View.VISIBLE);
            } else {
                bottomBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            progressBar.setVisibility(View.VISIBLE);

            if (view.canGoBack() && !currentUrl.equals(tutorialUrl) && webHistoryEnabled) {
                bottomBar.setVisibility(View.VISIBLE);
            } else {
                bottomBar.setVisibility(View.GONE);
            }
        }

        /**
         * mailto links open an email app via ACTION_SENDTO instead of loading, and a message
         * dialog appears if none is installed. Every other URL returns false, so the WebView loads
         * it itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("mailto:")) {
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse(url));
                try {
                    startActivity(emailIntent);
                } catch (ActivityNotFoundException e) {
                    //region show error message
                    getMainActivity().showMsgOkDialog(0, R.string.noEmailAppFound, R.string.OK, null);
                    //endregion
                }

                return true;
            } else {
                return false;
            }
        }
    }
}
